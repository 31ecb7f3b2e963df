/*
 * Checks the mail-and-SMS resend service from end to end. A blue invoice is issued through
 * AllEQuickRedTest.issueBlue, and resend requests go through AllEQuickRedTest.call, which returns
 * an outcome object keyed by an underscore followed by each invoice number. What was delivered is
 * then read from the outside mail endpoint's sent log, where the newest entry is last.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.imc.sim.formplugin.openapi.service.impl.invoice.EmailAndMsgResendServiceImpl;

class InvoiceResendTest {

    @Test
    void issuedInvoicesAreResentByMailAndSms() throws Exception {
        // Each test uses its own order number, so each test's blue invoice stays apart from the
        // invoices of the other tests.
        String invoiceNo = AllEQuickRedTest.issueBlue(AllEQuickRedTest.SELLER, "RS-SO-1");
        JSONObject outcome = (JSONObject) AllEQuickRedTest.call(EmailAndMsgResendServiceImpl.class, "{\"resendtype\":\"2\",\"params\":["
                + "{\"invoicecode\":\"\",\"invoiceno\":\"" + invoiceNo + "\",\"email\":\"a@example.com;b@example.com\",\"phone\":\"13800000004\"},"
                + "{\"invoicecode\":\"\",\"invoiceno\":\"26999999999999999999\"}]}").getData();
        assertEquals("短信邮件发送成功", outcome.getString("_" + invoiceNo));
        // The request's second entry names an invoice number that was never issued, so one request
        // gives one success outcome and one not-found outcome.
        assertEquals("未找到发票", outcome.getString("_26999999999999999999"));
        // Two semicolon-separated addresses and one phone make three sends. The phone is the
        // newest log entry and the second address sits just before it, so the SMS is logged after
        // both mails.
        JSONArray sent = ((JSONObject) JSON.toJSON(Launcher.run(JSON.parseObject("{\"outside\":\"mail\",\"path\":\"/sent\",\"data\":{}}")))).getJSONArray("data");
        assertEquals("13800000004", sent.getJSONObject(sent.size() - 1).getString("to"));
        assertEquals("b@example.com", sent.getJSONObject(sent.size() - 2).getString("to"));
    }

    @Test
    void requestsAndRecipientsAreChecked() throws Exception {
        String invoiceNo = AllEQuickRedTest.issueBlue(AllEQuickRedTest.SELLER, "RS-SO-2");
        // A request without params is refused as a whole, and the message comes back as data
        // rather than as a per-invoice object.
        assertEquals("请求参数'params'不能为空", AllEQuickRedTest.call(EmailAndMsgResendServiceImpl.class, "{\"resendtype\":\"0\"}").getData());
        JSONObject outcome = (JSONObject) AllEQuickRedTest.call(EmailAndMsgResendServiceImpl.class,
                "{\"resendtype\":\"1\",\"params\":[{\"invoicecode\":\"\",\"invoiceno\":\"" + invoiceNo + "\",\"email\":\"a@example.com\",\"phone\":\"12345\"}]}").getData();
        // The phone is checked per invoice. A five-digit number fails that invoice's entry even
        // though a valid email is given.
        assertEquals("手机号码不正确", outcome.getString("_" + invoiceNo));
        // This time there is no email and the phone has eleven digits, so the same invoice gets a
        // plain send-success outcome.
        outcome = (JSONObject) AllEQuickRedTest.call(EmailAndMsgResendServiceImpl.class,
                "{\"resendtype\":\"1\",\"params\":[{\"invoicecode\":\"\",\"invoiceno\":\"" + invoiceNo + "\",\"phone\":\"13900001111\"}]}").getData();
        assertEquals("发送成功", outcome.getString("_" + invoiceNo));
    }
}
