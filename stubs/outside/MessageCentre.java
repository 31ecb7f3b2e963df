// Stand-in for the message centre (imac): builds a WeChat scan link for each bill of a createWeChatUrl request, accepts the invoice mails of a sendInvoiceEmail request, and records every request it receives.
package outside;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class MessageCentre {
    private static final List<JSONObject> REQUESTS = new ArrayList<>();

    static synchronized JSONObject handle(String path, JSONObject body, String baseUrl) {
        JSONObject reply = new JSONObject();
        if ("/requests".equals(path)) {
            reply.put("errorCode", "0000");
            reply.put("respData", REQUESTS.toString());
            return reply;
        }
        REQUESTS.add(body);
        if ("sendInvoiceEmail".equals(body.getString("msgType"))) {
            reply.put("errorCode", "0000");
            reply.put("respData", body.getJSONArray("reqData").toJSONString());
            return reply;
        }
        if (!"createWeChatUrl".equals(body.getString("msgType"))) {
            reply.put("errorCode", "9999");
            reply.put("description", "不支持的消息类型：" + body.getString("msgType"));
            return reply;
        }
        JSONArray links = new JSONArray();
        for (Object item : body.getJSONArray("reqData")) {
            JSONObject bill = (JSONObject) item;
            links.add(baseUrl + "/scan?billNo=" + bill.getString("billNo") + "&qrKey=" + bill.getString("qrKey") + "&md5=" + bill.getString("md5"));
        }
        JSONObject data = new JSONObject();
        data.put("url_link", links);
        reply.put("errorCode", "0000");
        reply.put("respData", data.toJSONString());
        return reply;
    }
}
