/*
 * Drives the invoice query, void and quick-red services on paper invoices made from bills.
 * issuePaper receives and creates a bill under orgCode CD01, then returns the invoice as
 * InvoiceQueryServiceImpl lists it by seller tax number. ref and the void request take the invoice
 * code and number from that object. The services name the number differently: invoiceNum in query
 * results and red requests, invoiceNumber in the void request.
 */
package kd.imc.sim.formplugin.openapi.service.impl.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.launcher.Launcher;
import kd.imc.sim.formplugin.openapi.service.impl.bill.BillCreateServiceImpl;
import kd.imc.sim.formplugin.openapi.service.impl.bill.BillReceiveServiceImpl;

class InvoiceServicesTest {

    private static final String SELLER = "91510100MA4FAKE07T";

    /**
     * Wraps the data in a service request with businessSystemCode ERP and returns the ApiResult
     * unchanged.
     */
    private static ApiResult call(Class<?> service, String data) throws Exception {
        return (ApiResult) Launcher.run(JSON.parseObject("{\"service\":\"" + service.getName() + "\",\"businessSystemCode\":\"ERP\",\"data\":" + data + "}"));
    }

    /** Issues a bill of two lines for a person as a paper normal invoice on the seller's device; gives it as the invoice query lists it. */
    private static JSONObject issuePaper(String billNo) throws Exception {
        call(BillReceiveServiceImpl.class, "{\"billNo\":\"" + billNo + "\",\"systemSource\":\"ERP\",\"orgCode\":\"CD01\",\"invoiceType\":\"007\",\"billDetail\":["
                + "{\"goodsName\":\"a\",\"revenueCode\":\"1090511030000000000\",\"quantity\":2,\"price\":50,\"amount\":100,\"taxRate\":\"0.13\"},"
                + "{\"goodsName\":\"b\",\"revenueCode\":\"3040201000000000000\",\"amount\":200,\"taxRate\":\"0.06\"}]}");
        call(BillCreateServiceImpl.class, "{\"billNos\":[\"" + billNo + "\"],\"sysSource\":\"ERP\",\"buyerName\":\"买方\",\"buyerProperty\":1,\"invoiceType\":\"007\"}");
        // The query returns one entry per matching invoice, and the first entry is taken as this
        // bill's invoice.
        return query("\"serialNo\":\"" + billNo + "\"").getJSONObject(0);
    }

    /**
     * more is spliced in after the seller tax number as raw JSON members, as in "serialNo":"IV-3".
     */
    private static JSONArray query(String more) throws Exception {
        return JSON.parseArray((String) call(InvoiceQueryServiceImpl.class, "{\"sellerTaxpayerId\":\"" + SELLER + "\"," + more + "}").getData());
    }

    private static String ref(JSONObject invoice) {
        return "{\"invoiceCode\":\"" + invoice.getString("invoiceCode") + "\",\"invoiceNum\":\"" + invoice.getString("invoiceNum") + "\"}";
    }

    @Test
    void issuedInvoicesAreQueriedVoidedAndReded() throws Exception {
        JSONObject first = issuePaper("IV-1");
        // Detail rows are numbered from 1, so the second line is "2". The first line's quantity 2
        // comes from the request.
        assertEquals("2", first.getJSONArray("invoiceDetail").getJSONObject(1).getString("detailRowNo"));
        assertEquals("2", first.getJSONArray("invoiceDetail").getJSONObject(0).getString("quantity"));
        // The buyerProperty 1 given at creation is carried into the invoice.
        assertEquals(1, first.getIntValue("buyerProperty"));
        String cancel = "{\"invoiceCode\":\"" + first.getString("invoiceCode") + "\",\"invoiceNumber\":\"" + first.getString("invoiceNum") + "\",\"canceler\":\"张三\"}";
        // A successful void returns JSON with the new status "6". Voiding again is refused as
        // already voided.
        assertEquals("6", JSON.parseObject((String) call(InvoiceCancelServiceImpl.class, cancel).getData()).getString("invoiceStatus"));
        assertEquals("发票" + first.getString("invoiceNum") + "已作废", call(InvoiceCancelServiceImpl.class, cancel).getMessage());

        JSONObject second = issuePaper("IV-2");
        JSONObject third = issuePaper("IV-3");
        // Two invoices are reded in one request. Reding one of them again is refused.
        assertEquals("提交红冲成功", call(QuickRedInvoiceServiceImpl.class, "[" + ref(second) + "," + ref(third) + "]").getData());
        assertEquals("蓝票已红冲", call(QuickRedInvoiceServiceImpl.class, "[" + ref(second) + "]").getMessage());
        // Filtering IV-3 by invoiceStatus "3" finds it, so the reded blue invoice now carries that
        // status.
        assertEquals("3", query("\"serialNo\":\"IV-3\",\"invoiceStatus\":\"3\"").getJSONObject(0).getString("invoiceStatus"));
        // The voided first invoice cannot be reded, because only issued invoices can be.
        assertEquals("只能红冲已开具的发票", call(QuickRedInvoiceServiceImpl.class, "[" + ref(first) + "]").getMessage());
    }

    @Test
    void requestsAreChecked() throws Exception {
        // Each request breaks one rule: a missing taxpayer id, only a start date, a missing
        // invoice number, an unknown code and number, and an unknown blue invoice.
        assertEquals("纳税人识别号未传入值", call(InvoiceQueryServiceImpl.class, "{}").getMessage());
        assertEquals("开票日期起止不能只填写一个", call(InvoiceQueryServiceImpl.class, "{\"sellerTaxpayerId\":\"" + SELLER + "\",\"invoiceDateS\":\"2026-12-01\"}").getMessage());
        assertEquals("发票号码未传入值", call(InvoiceCancelServiceImpl.class, "{\"invoiceCode\":\"1\"}").getMessage());
        assertEquals("无此发票信息[代码:1,号码:2]", call(InvoiceCancelServiceImpl.class, "{\"invoiceCode\":\"1\",\"invoiceNumber\":\"2\",\"canceler\":\"a\"}").getMessage());
        assertEquals("原蓝票不存在", call(QuickRedInvoiceServiceImpl.class, "[{\"invoiceCode\":\"1\",\"invoiceNum\":\"2\"}]").getMessage());
    }
}
