/*
 * Checks the EAS callback configuration init through Launcher.run with businessSystemCode EAS.
 * Valid JSON is stored and can be read back from EasCallBackConfigInitService.getConfig. A
 * non-JSON string is refused as invalid parameters, and an empty string gets the
 * empty-configuration message.
 */
package kd.imc.sim.formplugin.openapi.service.impl.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.api.ApiResult;
import kd.bos.launcher.Launcher;
import kd.imc.invsm.EasCallBackConfigInitService;

class EasCallBackConfigInitImplTest {

    private static ApiResult call(String data) throws Exception {
        return (ApiResult) Launcher.run(JSON.parseObject("{\"service\":\"" + EasCallBackConfigInitImpl.class.getName()
                + "\",\"businessSystemCode\":\"EAS\",\"data\":" + data + "}"));
    }

    @Test
    void validConfigurationIsKept() throws Exception {
        ApiResult result = call("{\"callBackUrl\":\"http://127.0.0.1:9/eas\",\"userName\":\"u1\",\"password\":\"p1\"}");
        assertTrue(result.getSuccess());
        assertEquals("eas搁置/恢复回调配置初始化成功", result.getData());
        // The stored user name is read back through a static accessor on the service class, so the
        // configuration outlives the call.
        assertEquals("u1", EasCallBackConfigInitService.getConfig().getUserName());
    }

    @Test
    void dataThatIsNotJsonIsRejected() throws Exception {
        ApiResult result = call("\"not json\"");
        assertFalse(result.getSuccess());
        assertEquals("传入回调鉴权初始化参数不合法", result.getMessage());
    }

    @Test
    void emptyDataGivesTheDispatchError() throws Exception {
        // An empty string and a non-JSON string get different messages, so the service tells the
        // two apart.
        ApiResult result = call("\"\"");
        assertFalse(result.getSuccess());
        assertEquals("回调配置为空，无法初始化", result.getMessage());
    }
}
