package kd.imc.bdm.common.message.send;

import com.alibaba.fastjson.JSON;

import kd.imc.bdm.common.helper.OutsideHttpHelper;
import kd.imc.bdm.common.message.model.MsgRequest;
import kd.imc.bdm.common.message.model.MsgResponse;

/**
 * Sends requests to the message centre (imac).
 */
public class SendMsg2Imac {

    /** Posts the request to the message centre's service path and reads its reply. */
    public static MsgResponse send(MsgRequest request, String path) {
        return JSON.parseObject(OutsideHttpHelper.post("imac", path, JSON.toJSONString(request)), MsgResponse.class);
    }
}
