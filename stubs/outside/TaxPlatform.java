// Stand-in for the all-electronic tax platform: keeps each tax number's login state (and account) and the invoices issued through it, numbered in sequence.
package outside;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class TaxPlatform {
    /** The credit quota granted to every tax number, set by the system property alle.creditTotal. */
    private static final BigDecimal CREDIT_TOTAL = new BigDecimal(System.getProperty("alle.creditTotal", "1000000.00"));
    private static final Map<String, JSONObject> LOGINS = new HashMap<>();
    private static final Map<String, List<JSONObject>> ISSUED = new HashMap<>();
    /** The sequence the invoice numbers are allocated in. */
    private static long lastNumber;

    static synchronized JSONObject handle(String path, JSONObject body) {
        String taxNo = body.getString("taxNo");
        if (taxNo == null || taxNo.isBlank()) {
            return fail("税号不能为空");
        }
        switch (path) {
            case "/login": {
                JSONObject login = new JSONObject();
                login.put("taxNo", taxNo);
                login.put("companyName", body.getString("companyName"));
                login.put("account", body.getString("account"));
                login.put("etaxAccountType", body.getIntValue("etaxAccountType"));
                login.put("needAuth", body.getBooleanValue("needAuth"));
                login.put("loginType", body.getString("loginType") == null ? "2" : body.getString("loginType"));
                LOGINS.put(taxNo, login);
                return success(login);
            }
            case "/login/check": {
                JSONObject login = LOGINS.get(taxNo);
                JSONObject state = new JSONObject();
                state.put("taxNo", taxNo);
                state.put("etaxAccountType", login == null ? -1 : login.getIntValue("etaxAccountType"));
                state.put("loginType", login == null ? "2" : login.getString("loginType"));
                state.put("companyName", login == null ? null : login.getString("companyName"));
                state.put("needAuth", login != null && body.getBooleanValue("checkAuth") && login.getBooleanValue("needAuth"));
                state.put("loginWebUrl", login == null ? "/alle/login?taxNo=" + taxNo : null);
                return success(state);
            }
            case "/credit/quota": {
                BigDecimal used = BigDecimal.ZERO;
                for (JSONObject invoice : ISSUED.getOrDefault(taxNo, new ArrayList<>())) {
                    used = used.add(invoice.getBigDecimal("totalAmount"));
                }
                JSONObject quota = new JSONObject();
                quota.put("totalVolume", CREDIT_TOTAL);
                quota.put("availableVolume", CREDIT_TOTAL.subtract(used));
                return success(quota);
            }
            case "/account/check": {
                JSONObject login = LOGINS.get(taxNo);
                String account = body.getString("account");
                return login != null && account != null && account.equals(login.getString("account")) ? success(new JSONObject())
                        : fail("账号" + account + "未登录税号" + taxNo);
            }
            case "/invoice/issue": {
                JSONObject issued = find(taxNo, body.getString("orderNo"));
                if (issued != null) {
                    return success(issued);
                }
                if (!LOGINS.containsKey(taxNo)) {
                    return fail("税号" + taxNo + "未登录电子税局");
                }
                issued = new JSONObject(body);
                issued.remove("request_path");
                issued.put("invoiceNo", String.format("%tY%018d", new Date(), ++lastNumber).substring(2));
                issued.put("issueTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                ISSUED.computeIfAbsent(taxNo, k -> new ArrayList<>()).add(issued);
                return success(issued);
            }
            case "/invoice/query": {
                JSONObject issued = find(taxNo, body.getString("orderNo"));
                if (issued == null) {
                    JSONObject reply = fail("未查询到订单" + body.getString("orderNo") + "的发票");
                    reply.put("errorCode", "0010");
                    return reply;
                }
                return success(issued);
            }
            default:
                return fail("不支持的接口：" + path);
        }
    }

    private static JSONObject find(String taxNo, String orderNo) {
        for (JSONObject invoice : ISSUED.getOrDefault(taxNo, new ArrayList<>())) {
            if (invoice.getString("orderNo").equals(orderNo)) {
                return invoice;
            }
        }
        return null;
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
