// Stand-in for the mail and SMS service: records each mail and message it receives and answers each recipient as delivered.
package outside;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class MailService {
    private static final List<JSONObject> SENT = new ArrayList<>();

    static synchronized JSONObject handle(String path, JSONObject body) {
        JSONObject reply = new JSONObject();
        if ("/sent".equals(path)) {
            reply.put("data", SENT);
            return reply;
        }
        JSONArray results = new JSONArray();
        for (Object to : body.getJSONArray("to")) {
            JSONObject message = (JSONObject) body.clone();
            message.put("channel", path.substring(1));
            message.put("to", to);
            SENT.add(message);
            JSONObject result = new JSONObject();
            result.put("to", to);
            result.put("success", true);
            results.add(result);
        }
        reply.put("results", results);
        return reply;
    }
}
