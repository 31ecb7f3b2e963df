// Stand-in for the all-electronic tax platform: keeps each tax number's login state and the invoices issued through it.
package outside;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class TaxPlatform {
    /** The credit quota granted to every tax number, set by the system property alle.creditTotal. */
    private static final BigDecimal CREDIT_TOTAL = new BigDecimal(System.getProperty("alle.creditTotal", "1000000.00"));
    private static final Map<String, JSONObject> LOGINS = new HashMap<>();
    private static final Map<String, List<JSONObject>> ISSUED = new HashMap<>();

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
