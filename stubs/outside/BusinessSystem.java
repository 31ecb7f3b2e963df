// Stand-in for the business (ERP) systems bills come from: keeps the bills added to each system, serves those a pull or a GET.ORDER call asks for, and records each status callback.
package outside;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class BusinessSystem {
    private static final Map<String, List<JSONObject>> BILLS = new HashMap<>();
    private static final List<JSONObject> CALLBACKS = new ArrayList<>();

    static synchronized JSONObject handle(String path, JSONObject body) {
        JSONObject reply = new JSONObject();
        reply.put("success", true);
        switch (path) {
            case "/bill/add":
                body.getJSONArray("bills").forEach(bill -> BILLS.computeIfAbsent(body.getString("systemCode"), k -> new ArrayList<>()).add((JSONObject) bill));
                return reply;
            case "/bill/query": {
                List<String> asked = new ArrayList<>();
                collect(body.get("paramContent"), asked);
                JSONArray found = new JSONArray();
                for (JSONObject bill : BILLS.getOrDefault(body.getString("systemCode"), new ArrayList<>())) {
                    if (asked.contains(bill.getString("billNo")) || asked.contains(bill.getString("buyerRecipientPhone"))) {
                        found.add(bill);
                    }
                }
                reply.put("data", found);
                return reply;
            }
            case "/callback":
                CALLBACKS.add(body);
                return reply;
            case "/erp":
                return erp(body);
            case "/callbacks":
                reply.put("data", CALLBACKS);
                return reply;
            default:
                reply.put("success", false);
                reply.put("description", "不支持的接口：" + path);
                return reply;
        }
    }

    /** An ERP call: GET.ORDER answers the order added under the number, ORDER.STATUS is recorded as a callback. */
    private static JSONObject erp(JSONObject body) {
        JSONObject reply = new JSONObject();
        reply.put("code", "0");
        if ("ORDER.STATUS".equals(body.getString("method"))) {
            CALLBACKS.add(body);
            return reply;
        }
        for (JSONObject bill : BILLS.getOrDefault(body.getString("systemCode"), new ArrayList<>())) {
            if (bill.getString("billNo").equals(body.getString("data"))) {
                reply.put("data", bill.toJSONString());
                return reply;
            }
        }
        reply.put("code", "1");
        reply.put("message", "订单" + body.getString("data") + "不存在");
        return reply;
    }

    /** Every text of the pull's parameters (bill numbers, phone numbers ...), nested lists included. */
    private static void collect(Object value, List<String> texts) {
        if (value instanceof JSONObject) {
            ((JSONObject) value).values().forEach(v -> collect(v, texts));
        } else if (value instanceof JSONArray) {
            ((JSONArray) value).forEach(v -> collect(v, texts));
        } else if (value != null) {
            texts.add(value.toString());
        }
    }
}
