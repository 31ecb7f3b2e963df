package kd.imc.bdm.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.helper.OutsideHttpHelper;
import kd.imc.bdm.common.openapi.CallbackResponseVo;

/**
 * Calls a business (ERP) system by method name: GET.ORDER fetches an order, ORDER.STATUS tells it an order's state.
 */
public class SendMsg2Erp {

    /** Calls the method of the system with the data (an order number, a message) and gives back its answer. */
    public static CallbackResponseVo send(String systemCode, String method, Object data) {
        JSONObject request = new JSONObject();
        request.put("systemCode", systemCode);
        request.put("method", method);
        request.put("data", data);
        return JSON.parseObject(OutsideHttpHelper.post("bizsys", "/erp", request.toJSONString()), CallbackResponseVo.class);
    }

    public static CallbackResponseVo callBackMsg(String systemCode, String method, Object msg) {
        return send(systemCode, method, msg);
    }
}
