// Stand-in for the outside servers the project calls (the all-electronic tax platform, the business systems, the message centre, the tax-control devices, mail and SMS): one local HTTP server.
package outside;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OutsideServer {
    private static HttpServer server;
    private static String alleUrl;

    /** The tax platform's URL, under which it serves the files of the invoices it issues. */
    static String alleUrl() {
        return alleUrl;
    }

    /** Starts the server once, on the port of the URLs in outside-servers.properties. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        Properties settings = new Properties();
        try (InputStream in = OutsideServer.class.getClassLoader().getResourceAsStream("outside-servers.properties")) {
            settings.load(in);
        }
        URI alle = URI.create(settings.getProperty("alle.url"));
        alleUrl = alle.toString();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", alle.getPort()), 0);
        server.createContext(alle.getPath(), exchange -> reply(exchange, TaxPlatform.handle(
                exchange.getRequestURI().getPath().substring(alle.getPath().length()), body(exchange))));
        URI bizsys = URI.create(settings.getProperty("bizsys.url"));
        server.createContext(bizsys.getPath(), exchange -> reply(exchange, BusinessSystem.handle(
                exchange.getRequestURI().getPath().substring(bizsys.getPath().length()), body(exchange))));
        URI imac = URI.create(settings.getProperty("imac.url"));
        server.createContext(imac.getPath(), exchange -> reply(exchange, MessageCentre.handle(
                exchange.getRequestURI().getPath().substring(imac.getPath().length()), body(exchange), imac.toString())));
        URI device = URI.create(settings.getProperty("device.url"));
        server.createContext(device.getPath(), exchange -> reply(exchange, TaxDevice.handle(
                exchange.getRequestURI().getPath().substring(device.getPath().length()), body(exchange))));
        URI mail = URI.create(settings.getProperty("mail.url"));
        server.createContext(mail.getPath(), exchange -> reply(exchange, MailService.handle(
                exchange.getRequestURI().getPath().substring(mail.getPath().length()), body(exchange))));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static JSONObject body(HttpExchange exchange) throws IOException {
        JSONObject body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        return body == null ? new JSONObject() : body;
    }

    private static void reply(HttpExchange exchange, JSONObject reply) throws IOException {
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
