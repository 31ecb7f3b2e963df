package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OutsideHttpHelper;
import kd.imc.bdm.common.message.exception.MsgException;

/**
 * Voids invoices on the tax-control device they were issued on.
 */
public class InvoiceCancelHelper {

    /**
     * Voids the invoice on its device: done, it is marked voided (invoice status 6) with who voided it,
     * why and when; refused, it keeps its state and the device's reason as its result, and the refusal
     * is thrown with the device's code and description.
     */
    public static void cancelInvoice(DynamicObject invoice, String canceler, String reason) {
        JSONObject request = new JSONObject();
        request.put("jqbh", invoice.getString("jqbh"));
        request.put("invoiceCode", invoice.getString("invoicecode"));
        request.put("invoiceNo", invoice.getString("invoiceno"));
        request.put("canceler", canceler);
        request.put("reason", reason);
        JSONObject reply = JSON.parseObject(OutsideHttpHelper.post("device", "/cancel", request.toJSONString()));
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        if (reply.getBooleanValue("success")) {
            invoice.set("invoicestatus", "6");
            invoice.set("invalider", canceler);
            invoice.set("abolishreason", reason);
            invoice.set("invaliddate", new Date());
        } else {
            invoice.set("result", reply.getString("description"));
        }
        ImcSaveServiceHelper.save(invoice);
        if (!reply.getBooleanValue("success")) {
            throw new MsgException(reply.getString("errorCode"), reply.getString("description"));
        }
    }
}
