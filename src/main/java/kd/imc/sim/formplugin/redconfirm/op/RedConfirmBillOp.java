package kd.imc.sim.formplugin.redconfirm.op;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;

/**
 * Confirms a red-confirmation bill on the tax platform, as the party that did not enter it.
 */
public class RedConfirmBillOp {

    /** The bill with the state the platform gave, or unchanged with the platform's refusal as failreason. */
    public static DynamicObject redConfirmBillConfirmMethod(DynamicObject redConfirmBill) {
        return operate(redConfirmBill, "/redconfirm/confirm", "Y", otherParty(redConfirmBill));
    }

    /** The tax number of the party that did not enter the bill (enteridentity 0 is the seller). */
    static String otherParty(DynamicObject redConfirmBill) {
        return "0".equals(redConfirmBill.getString("enteridentity")) ? redConfirmBill.getString("buyertaxno") : redConfirmBill.getString("salertaxno");
    }

    /** Sends the bill's uuid and the business type (qrlx) to the platform path as the party with the tax number. */
    static DynamicObject operate(DynamicObject redConfirmBill, String path, String qrlx, String taxNo) {
        JSONObject request = new JSONObject();
        request.put("request_path", path);
        request.put("uuid", redConfirmBill.getString("govuuid"));
        request.put("qrlx", qrlx);
        AllEleResponseDTO<JSONObject> response = AllEleServiceHelper.doPost(taxNo, request, JSONObject.class);
        if (Boolean.TRUE.equals(response.getSuccess())) {
            redConfirmBill.set("confirmstatus", response.getData().getString("hzqrxxztDm"));
            redConfirmBill.set("confirmdate", new Date());
        } else {
            redConfirmBill.set("failreason", response.getDescription());
        }
        return redConfirmBill;
    }
}
