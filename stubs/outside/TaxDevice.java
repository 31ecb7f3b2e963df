// Stand-in for the tax-control devices paper invoices are issued on: numbers each invoice under the device's invoice code, in sequence, and keeps cancellations.
package outside;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class TaxDevice {
    /** Issued invoices by order number. */
    private static final Map<String, JSONObject> ISSUED = new LinkedHashMap<>();
    private static long lastNumber;

    static synchronized JSONObject handle(String path, JSONObject body) {
        String jqbh = body.getString("jqbh");
        if (jqbh == null || jqbh.isBlank()) {
            return fail("设备编号不能为空");
        }
        switch (path) {
            case "/issue": {
                JSONObject issued = ISSUED.get(body.getString("orderNo"));
                if (issued == null) {
                    issued = new JSONObject(body);
                    issued.remove("request_path");
                    issued.put("invoiceCode", ("0" + jqbh + "00000000000").substring(0, 12));
                    issued.put("invoiceNo", String.format("%08d", ++lastNumber));
                    issued.put("issueTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    ISSUED.put(body.getString("orderNo"), issued);
                }
                return success(issued);
            }
            case "/cancel": {
                for (JSONObject issued : ISSUED.values()) {
                    if (issued.getString("invoiceCode").equals(body.getString("invoiceCode")) && issued.getString("invoiceNo").equals(body.getString("invoiceNo"))) {
                        if (issued.getBooleanValue("cancelled")) {
                            return fail("发票" + body.getString("invoiceNo") + "已作废");
                        }
                        issued.put("cancelled", true);
                        issued.put("cancelTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                        return success(issued);
                    }
                }
                return fail("设备" + jqbh + "未开具发票" + body.getString("invoiceCode") + "-" + body.getString("invoiceNo"));
            }
            default:
                return fail("不支持的接口：" + path);
        }
    }

    private static JSONObject success(JSONObject data) {
        JSONObject reply = new JSONObject();
        reply.put("success", true);
        reply.put("errorCode", "0");
        reply.put("data", data);
        return reply;
    }

    private static JSONObject fail(String description) {
        JSONObject reply = new JSONObject();
        reply.put("success", false);
        reply.put("errorCode", "1");
        reply.put("description", description);
        return reply;
    }
}
