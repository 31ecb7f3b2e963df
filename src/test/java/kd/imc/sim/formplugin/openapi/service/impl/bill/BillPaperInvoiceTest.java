/*
 * Covers the paper-invoice side of bill processing. A bill is received and issued under orgCode
 * CD01, and then it is voided, reded, reversed or reissued through the bill services. issuePaper
 * and invoice supply the invoice code and number that the reverse and reissue requests need. Each
 * action is repeated once to check that the second attempt is refused. invoice finds bills by
 * seller tax number although they were received by orgCode, so the two must stay tied.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.launcher.Launcher;

class BillPaperInvoiceTest {

    /**
     * Wraps the data in a service request with businessSystemCode ERP and returns the ApiResult
     * unchanged.
     */
    private static ApiResult call(Class<?> service, String data) throws Exception {
        return (ApiResult) Launcher.run(JSON.parseObject("{\"service\":\"" + service.getName() + "\",\"businessSystemCode\":\"ERP\",\"data\":" + data + "}"));
    }

    /** Receives the bill (two lines) and issues it as a paper normal invoice on the organisation's device; gives the invoice. */
    private static JSONObject issuePaper(String billNo) throws Exception {
        call(BillReceiveServiceImpl.class, "{\"billNo\":\"" + billNo + "\",\"systemSource\":\"ERP\",\"orgCode\":\"CD01\",\"invoiceType\":\"007\",\"billDetail\":["
                + "{\"goodsName\":\"a\",\"revenueCode\":\"1090511030000000000\",\"amount\":100,\"taxRate\":\"0.13\"},"
                + "{\"goodsName\":\"b\",\"revenueCode\":\"3040201000000000000\",\"amount\":200,\"taxRate\":\"0.06\"}]}");
        call(BillCreateServiceImpl.class, "{\"billNos\":[\"" + billNo + "\"],\"sysSource\":\"ERP\",\"buyerName\":\"买方\",\"invoiceType\":\"007\"}");
        return invoice(billNo);
    }

    /**
     * Takes the first invoice of the first bill entry, so it assumes the bill has already been
     * created and issued.
     */
    private static JSONObject invoice(String billNo) throws Exception {
        return JSON.parseArray((String) call(BillInvoiceQueryImpl.class, "{\"sellerTaxpayerId\":\"91510100MA4FAKE07T\",\"serialNo\":\"" + billNo + "\"}").getData())
                .getJSONObject(0).getJSONArray("invoiceList").getJSONObject(0);
    }

    /**
     * type is the kind of reverse bill. The tests pass "C" and "B", and "X" is refused.
     */
    private static String reverse(String type, JSONObject invoice, String billNo) {
        return "{\"type\":\"" + type + "\",\"invoiceCode\":\"" + invoice.getString("invoiceCode") + "\",\"invoiceNo\":\"" + invoice.getString("invoiceNo")
                + "\",\"reverseBill\":{\"reverseBillNo\":\"" + billNo + "\"}}";
    }

    @Test
    void paperInvoicesOfABillAreVoidedOrReded() throws Exception {
        issuePaper("PP-1");
        String cancel = "{\"billNo\":\"PP-1\",\"canceler\":\"张三\",\"abolishReason\":\"开票有误\"}";
        // Voiding is addressed by bill number, not by invoice. After one void, the bill has
        // nothing left to void.
        assertEquals("批量作废提交成功", call(BillCancelServiceImpl.class, cancel).getData());
        assertEquals("单据编号PP-1无可作废的发票", call(BillCancelServiceImpl.class, cancel).getMessage());

        issuePaper("PP-2");
        // Quick red works the same way: once it has been submitted, the bill has no invoice left
        // to red.
        assertEquals("单据批量红冲提交成功", call(BillQuickRedServiceImpl.class, "{\"billNo\":\"PP-2\"}").getData());
        assertEquals("单据编号PP-2无可红冲的发票", call(BillQuickRedServiceImpl.class, "{\"billNo\":\"PP-2\"}").getMessage());
    }

    @Test
    void aVoidedInvoiceIsReversedThenReissuedOnce() throws Exception {
        JSONObject invoice = issuePaper("PP-3");
        // Creating a reverse bill returns its number as JSON. A second reverse bill for the same
        // invoice is refused, even under a new number.
        assertEquals("{\"billNo\":\"NX-PP-3\"}", call(BillReverseCreateServiceImpl.class, reverse("C", invoice, "NX-PP-3")).getData());
        assertEquals("发票代码" + invoice.getString("invoiceCode") + ",发票号码" + invoice.getString("invoiceNo") + "存在对应的逆向单据",
                call(BillReverseCreateServiceImpl.class, reverse("C", invoice, "NX-PP-4")).getMessage());
        String reissue = "{\"invoiceCode\":\"" + invoice.getString("invoiceCode") + "\",\"invoiceNo\":\"" + invoice.getString("invoiceNo") + "\"}";
        // A reissue needs the invoice to be voided or reded, and the reverse bill created above
        // counts as neither.
        assertEquals("发票代码" + invoice.getString("invoiceCode") + ",发票号码" + invoice.getString("invoiceNo") + "未作废或红冲，无法创建重开单据",
                call(BillReIssueCreateServiceImpl.class, reissue).getMessage());
        // No abolishReason is given here. The reissue that succeeds next shows that the void went
        // through anyway.
        call(BillCancelServiceImpl.class, "{\"billNo\":\"PP-3\",\"canceler\":\"张三\"}");
        assertEquals(true, call(BillReIssueCreateServiceImpl.class, reissue).getSuccess());
        // A second reissue of the same invoice is refused because one already exists.
        assertEquals("该发票存在对应重开单", call(BillReIssueCreateServiceImpl.class, reissue).getMessage());
    }

    @Test
    void requestsAreChecked() throws Exception {
        // The 11-character canceler breaks the 10-byte limit, and PP-9 was never received, so the
        // length rule is checked before the bill is looked up.
        assertEquals("发票作废人[abcdefghijk]超过最大字符长度10字节", call(BillCancelServiceImpl.class, "{\"billNo\":\"PP-9\",\"canceler\":\"abcdefghijk\"}").getMessage());
        assertEquals("单据编号不能为空", call(BillQuickRedServiceImpl.class, "{}").getMessage());
        // An unknown type is refused outright. Type "B" with invoice code 1 and number 2 is
        // refused because no such invoice exists.
        assertEquals("逆向单类型错误", call(BillReverseCreateServiceImpl.class, "{\"type\":\"X\"}").getMessage());
        assertEquals("发票代码1,发票号码2不存在", call(BillReverseCreateServiceImpl.class, "{\"type\":\"B\",\"invoiceCode\":\"1\",\"invoiceNo\":\"2\"}").getMessage());
    }
}
