package kd.imc.bdm.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import kd.imc.bdm.common.message.send.SendMsg2Imac;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.message.model.MsgRequest;
import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.MultiSendResponseDTO;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.helper.OutsideHttpHelper;
import kd.imc.bdm.common.message.exception.MsgException;

/**
 * Sends an issued invoice (its number, amount and file) to the buyer by mail or SMS through the
 * mail/SMS service.
 */
public class SendMsgEmailService {

    /** Mails the invoice to each address (separated by ;), with the subject given or the invoice's own. */
    public static MultiSendResponseDTO sendMultiEmail(DynamicObject invoice, String subject, String emails) {
        return send("/mail", invoice, subject, emails);
    }

    /** Texts the invoice to the phone number. */
    public static MultiSendResponseDTO sendMultiPhone(DynamicObject invoice, String phone) {
        return send("/sms", invoice, "", phone);
    }

    /** Failed when a sending failed, delivered when one succeeded, else not sent. */
    public static String getPushStatus(MultiSendResponseDTO phoneResponse, MultiSendResponseDTO emailResponse) {
        if ("0".equals(phoneResponse.getFlag()) || "0".equals(emailResponse.getFlag())) {
            return PushStatusEnum.failed.getCode();
        }
        return "1".equals(phoneResponse.getFlag()) || "1".equals(emailResponse.getFlag()) ? PushStatusEnum.success.getCode() : PushStatusEnum.none.getCode();
    }

    private static MultiSendResponseDTO send(String path, DynamicObject invoice, String subject, String recipients) {
        if (recipients == null || recipients.trim().isEmpty()) {
            throw new MsgException("收件人为空");
        }
        JSONObject request = new JSONObject();
        request.put("to", Arrays.asList(recipients.split(";")));
        request.put("subject", subject == null || subject.isEmpty() ? "发票" + invoice.getString("invoiceno") : subject);
        request.put("content", String.format("%s开具的发票%s，价税合计%s，下载：%s", invoice.getString("salername"), invoice.getString("invoiceno"),
                invoice.getBigDecimal("totalamount"), invoice.getString("fileurl")));
        JSONObject reply = JSON.parseObject(OutsideHttpHelper.post("mail", path, request.toJSONString()));
        MultiSendResponseDTO response = new MultiSendResponseDTO();
        boolean all = reply.getJSONArray("results").stream().allMatch(r -> ((JSONObject) r).getBooleanValue("success"));
        response.setFlag(all ? "1" : "0");
        return response;
    }

    /** Has the message centre mail the invoice and its file to the address given, else to the buyer's own. */
    public static MsgResponse emailOneDefaultOrBySelf(DynamicObject invoice, String email) {
        JSONObject mail = new JSONObject();
        mail.put("invoiceCode", invoice.getString("invoicecode"));
        mail.put("invoiceNo", invoice.getString("invoiceno"));
        mail.put("salerName", invoice.getString("salername"));
        mail.put("fileUrl", invoice.getString("fileurl"));
        mail.put("email", email == null || email.isEmpty() ? invoice.getString("buyeremail") : email);
        MsgRequest request = new MsgRequest();
        request.setIdentifytype("imacSciiFromImc");
        request.setMsgType("sendInvoiceEmail");
        request.setReqData(Arrays.asList(mail));
        return SendMsg2Imac.send(request, "/kapi/app/imasm/imacWebService");
    }
}
