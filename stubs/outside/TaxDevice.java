// Stand-in for the tax-control devices paper invoices are issued on: numbers each invoice under the device's invoice code, in sequence, and keeps cancellations;
// takes red information sheets (numbered in sequence and approved at once, as the tax authority would) and serves them to downloads by scope, party, type and apply dates.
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
    /** Red information sheets, as uploaded and approved. */
    private static final java.util.List<JSONObject> SHEETS = new java.util.ArrayList<>();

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
            case "/redinfo/upload": {
                JSONObject sheet = body.getJSONObject("sheet");
                sheet.put("xxbbh", "6611" + new SimpleDateFormat("yyMMdd").format(new Date()) + String.format("%06d", SHEETS.size() + 1));
                sheet.put("xxbzt", "TZD0000");
                sheet.put("ztms", "审核通过");
                sheet.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                SHEETS.add(sheet);
                return success(sheet);
            }
            case "/redinfo/download": {
                java.util.List<JSONObject> found = new java.util.ArrayList<>();
                String party = none(body.getString("kjf_nsrsbh")) ? null : body.getString("kjf_nsrsbh");
                for (JSONObject sheet : SHEETS) {
                    boolean own = party == null || party.equals(sheet.getString("sqfsh"));
                    boolean other = party == null || !own && (party.equals(sheet.getString("xfsh")) || party.equals(sheet.getString("gfsh")));
                    String day = sheet.getString("date").substring(0, 10);
                    if (("1".equals(body.getString("xzfw")) ? own : "2".equals(body.getString("xzfw")) ? other : own || other)
                            && matches(body.getString("xhf_nsrsbh"), sheet.getString("xfsh")) && matches(body.getString("ghf_nsrsbh"), sheet.getString("gfsh"))
                            && matches(body.getString("xxbbh"), sheet.getString("xxbbh")) && matches(body.getString("fpzl"), sheet.getString("invoicetype"))
                            && (none(body.getString("qstkrq")) || day.compareTo(body.getString("qstkrq")) >= 0)
                            && (none(body.getString("jstkrq")) || day.compareTo(body.getString("jstkrq")) <= 0)) {
                        found.add(sheet);
                    }
                }
                JSONObject data = new JSONObject();
                data.put("zjls", found.size());
                data.put("hzxxb", found);
                return success(data);
            }
            default:
                return fail("不支持的接口：" + path);
        }
    }

    /** Whether the sheet's value is the one asked for; nothing asked matches all. */
    private static boolean matches(String asked, String value) {
        return none(asked) || asked.equals(value);
    }

    private static boolean none(String asked) {
        return asked == null || asked.isEmpty();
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
