/*
 * Sends a JSON body by HTTP POST to a named outside server and returns the reply text. The base
 * URL is read from a properties file loaded once when the class is initialised, under the key
 * "<server>.url", and the path is appended to it as plain text. One HTTP client is shared by all
 * calls. Non-200 replies, connection failures and interruption all reach the caller as
 * MsgException.
 */
package kd.imc.bdm.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.message.exception.MsgException;

/**
 * Posts JSON to an outside server whose URL is read from outside-servers.properties.
 */
public class OutsideHttpHelper {

    /**
     * Filled once by the static block and only read after that.
     */
    private static final Properties SETTINGS = new Properties();

    /**
     * Shared by every call; the 10 second limit covers only opening the connection.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    static {
        try (InputStream in = OutsideHttpHelper.class.getClassLoader().getResourceAsStream("outside-servers.properties")) {
            SETTINGS.load(in);
        } catch (IOException e) {
            // A failed read stops class initialisation, so every later use of the class fails as
            // well.
            throw new IllegalStateException(e);
        }
    }

    public static String getUrl(String server) {
        return SETTINGS.getProperty(server + ".url");
    }

    /** Posts the body to the server's URL followed by path and returns the reply body. */
    public static String post(String server, String path, String body) {
        try {
            // Only IOException and InterruptedException are turned into MsgException here; an
            // error while building the URI propagates as it is.
            HttpRequest request = HttpRequest.newBuilder(URI.create(getUrl(server) + path))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json;charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any other status, 201 or 204 included, is an error: a 500 reply throws MsgException
            // with code "500" and the reply body as its message.
            if (response.statusCode() != 200) {
                throw new MsgException(String.valueOf(response.statusCode()), response.body());
            }
            return response.body();
        } catch (IOException e) {
            throw new MsgException(String.format(ResManager.loadKDString("服务连接失败：%s", "OutsideHttpHelper_0", "imc-bdm-common"), e.getMessage()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new MsgException(e.getMessage());
        }
    }
}
