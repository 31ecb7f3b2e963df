/*
 * Exercises the login-check and credit-quota services against a simulated platform reached through
 * Launcher. A post to the alle /login path records a login for a tax number, and the services
 * report what was recorded. call wraps a service class and its data and casts the reply to
 * ApiResult, whose data is a JSON string.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.launcher.Launcher;

class AllELoginAndCreditQuotaTest {

    private static Object run(String json) throws Exception {
        return Launcher.run(JSON.parseObject(json));
    }

    private static ApiResult call(Class<?> service, String data) throws Exception {
        return (ApiResult) run("{\"service\":\"" + service.getName() + "\",\"data\":" + data + "}");
    }

    /**
     * Records a login with account type 1 and the given needAuth flag.
     */
    private static void login(String taxNo, boolean needAuth) throws Exception {
        run("{\"outside\":\"alle\",\"path\":\"/login\",\"data\":{\"taxNo\":\"" + taxNo + "\",\"etaxAccountType\":1,\"needAuth\":" + needAuth + "}}");
    }

    @Test
    void loginCheckReportsWhatThePlatformKeeps() throws Exception {
        JSONObject before = JSON.parseObject((String) call(AllELoginCheckServiceImpl.class, "{\"taxpayerId\":\"91500000FAKE0001\"}").getData());
        // Before any login the account type comes back as -1.
        assertEquals(-1, before.getIntValue("etaxAccountType"));
        login("91500000FAKE0001", true);
        // After the login, with checkAuth set, the check returns the recorded type 1 and needAuth
        // true.
        JSONObject after = JSON.parseObject((String) call(AllELoginCheckServiceImpl.class, "{\"taxpayerId\":\"91500000FAKE0001\",\"checkAuth\":true}").getData());
        assertEquals(1, after.getIntValue("etaxAccountType"));
        assertTrue(after.getBooleanValue("needAuth"));
        // An empty taxpayer id is refused before any lookup.
        assertEquals("开票企业税号为空", call(AllELoginCheckServiceImpl.class, "{\"taxpayerId\":\"\"}").getMessage());
    }

    @Test
    void creditQuotaOfALoggedInEnterprise() throws Exception {
        // The quota call succeeds only after a login, as the last test shows.
        login("91440300MA5FAKE01X", true);
        ApiResult result = call(AllEQueryCreditQuotaServiceImpl.class, "{\"taxpayerId\":\"91440300MA5FAKE01X\"}");
        assertTrue(result.getSuccess());
        JSONObject quota = JSON.parseObject((String) result.getData());
        // compareTo ignores scale, so 1000000 matches whatever scale the reply uses.
        assertEquals(0, new BigDecimal("1000000").compareTo(quota.getBigDecimal("totalVolume")));
        // For this enterprise the available volume equals the total.
        assertEquals(0, quota.getBigDecimal("totalVolume").compareTo(quota.getBigDecimal("availableVolume")));
    }

    @Test
    void creditQuotaIsRefusedWithoutPermissionOrLogin() throws Exception {
        // A missing taxpayerId gives the same message as an empty one.
        assertEquals("开票企业税号为空", call(AllEQueryCreditQuotaServiceImpl.class, "{}").getMessage());
        // A tax number without digital-invoicing permission is refused with a permission message,
        // not a login message.
        assertEquals("税号91110000MA01FAKE2Y未开通数电开票权限，请检查企业信息",
                call(AllEQueryCreditQuotaServiceImpl.class, "{\"taxpayerId\":\"91110000MA01FAKE2Y\"}").getMessage());
        // A tax number that was never logged in is refused with a login message.
        ApiResult notLoggedIn = call(AllEQueryCreditQuotaServiceImpl.class, "{\"taxpayerId\":\"91310000MA1FAKE03Z\"}");
        assertFalse(notLoggedIn.getSuccess());
        assertEquals("税号91310000MA1FAKE03Z未登录电子税局，请先登录", notLoggedIn.getMessage());
    }
}
