/*
 * Tests the bill push service, which takes whole bills with buyer, details and flags. Depending on
 * autoInvoice, it either issues invoices at once or hands back scan links. push wraps the bills in
 * one ERP service request, and billInvoices and invoice read the results back for the fixed seller
 * through the bill-invoice query and the invoice query. The first test logs the seller in on the
 * outside alle endpoint before any push. Bill numbers stay unique across both tests, because a
 * pushed number cannot be pushed again.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.launcher.Launcher;
import kd.imc.sim.formplugin.openapi.service.impl.invoice.InvoiceQueryServiceImpl;

class BillPushTest {

    private static final String SELLER = "91510100MA4FAKE07T";

    /**
     * bills is spliced in raw between brackets, so an empty string gives an empty array.
     */
    private static ApiResult push(String bills) throws Exception {
        return (ApiResult) Launcher.run(JSON.parseObject("{\"service\":\"" + BillPushServiceImpl.class.getName() + "\",\"businessSystemCode\":\"ERP\",\"data\":[" + bills + "]}"));
    }

    /**
     * more is inserted raw after invoiceType, so it must be empty or start with a comma. details
     * is joined into billDetail.
     */
    private static String bill(String billNo, String seller, String more, String details) {
        return "{\"billNo\":\"" + billNo + "\",\"sellerTaxpayerId\":\"" + seller + "\",\"buyerName\":\"示例买方\",\"invoiceType\":\"82\"" + more
                + ",\"billDetail\":[" + details + "]}";
    }

    /** The bills' invoices as the invoice-of-bill query lists them, a bill each. */
    private static JSONArray billInvoices(String serialNos) throws Exception {
        // Sent without businessSystemCode, unlike push. The result has one entry per serial
        // number, in the order given.
        return JSON.parseArray((String) ((ApiResult) Launcher.run(JSON.parseObject("{\"service\":\"" + BillInvoiceQueryImpl.class.getName()
                + "\",\"data\":{\"sellerTaxpayerId\":\"" + SELLER + "\",\"serialNo\":\"" + serialNos + "\"}}"))).getData());
    }

    /** The bill's invoice as the invoice query gives it. */
    private static JSONObject invoice(String serialNo) throws Exception {
        return JSON.parseArray((String) ((ApiResult) Launcher.run(JSON.parseObject("{\"service\":\"" + InvoiceQueryServiceImpl.class.getName()
                + "\",\"data\":{\"sellerTaxpayerId\":\"" + SELLER + "\",\"serialNo\":\"" + serialNo + "\"}}"))).getData()).getJSONObject(0);
    }

    /**
     * The line gives no tax rate or revenue code, yet BP-1's tax includes 390.00 for it, which
     * equals 3000×0.13.
     */
    private static final String GOODS = "{\"goodsName\":\"笔记本电脑\",\"goodsCode\":\"G001\",\"quantity\":\"1\",\"price\":\"3000\",\"amount\":3000}";

    /**
     * At 530 and 0.06, the tax is 31.80 when amounts exclude tax and 30.00 when includeTaxFlag is
     * 1.
     */
    private static final String SERVICE = "{\"goodsName\":\"开发\",\"revenueCode\":\"3040201000000000000\",\"amount\":530,\"taxRate\":\"0.06\"}";

    @Test
    void pushedBillsAreIssuedOrGetScanLinks() throws Exception {
        Launcher.run(JSON.parseObject("{\"outside\":\"alle\",\"path\":\"/login\",\"data\":{\"taxNo\":\"" + SELLER + "\",\"etaxAccountType\":1}}"));
        // BP-2 adds quantity 2 and price 265 to the service line and marks its amounts as
        // including tax.
        String bills = bill("BP-1", SELLER, ",\"autoInvoice\":1", GOODS + "," + SERVICE) + "," + bill("BP-2", SELLER, ",\"autoInvoice\":1,\"includeTaxFlag\":1", SERVICE.replace("\"amount\"", "\"quantity\":\"2\",\"price\":\"265\",\"amount\""));
        assertEquals("开票申请单推送成功", push(bills).getMessage());
        JSONArray invoices = billInvoices("BP-1,BP-2");
        // BP-1's tax is 3000×0.13 + 530×0.06 = 390 + 31.80 = 421.80.
        assertEquals("421.80", invoices.getJSONObject(0).getJSONArray("invoiceList").getJSONObject(0).getBigDecimal("totalTax").toPlainString());
        // BP-2 includes tax: 530 / 1.06 gives 500 net and 30.00 tax. The line then shows the net
        // price 500 / 2 = 250.
        assertEquals("30.00", invoices.getJSONObject(1).getJSONArray("invoiceList").getJSONObject(0).getBigDecimal("totalTax").toPlainString());
        JSONObject line = invoice("BP-2").getJSONArray("invoiceDetail").getJSONObject(0);
        assertEquals("250 500.00", line.getString("price") + " " + line.getString("amount"));
        // Pushing the same batch again is refused on its first bill, which has already been
        // applied for.
        assertEquals("单据编号[BP-1]已申请开票，不能重复推送", push(bills).getMessage());
        // BP-5 has autoMerge 1 and BP-6 has autoMerge 0. Each gets one invoice, and BP-6 keeps its
        // own drawer.
        push(bill("BP-5", SELLER, ",\"autoInvoice\":1,\"autoMerge\":1,\"drawer\":\"王五\"", SERVICE) + "," + bill("BP-6", SELLER, ",\"autoInvoice\":1,\"autoMerge\":0,\"drawer\":\"赵六\"", SERVICE));
        assertEquals("赵六", invoice("BP-6").getString("drawer"));
        invoices = billInvoices("BP-5,BP-6");
        assertEquals(1, invoices.getJSONObject(0).getJSONArray("invoiceList").size());
        assertEquals(1, invoices.getJSONObject(1).getJSONArray("invoiceList").size());
        // BP-7 and BP-8 both have autoMerge 1 and end up with identical invoice lists. BP-13 in
        // the same push has autoMerge 0.
        push(bill("BP-7", SELLER, ",\"autoInvoice\":1,\"autoMerge\":1", SERVICE) + "," + bill("BP-8", SELLER, ",\"autoInvoice\":1,\"autoMerge\":1", SERVICE)
                + "," + bill("BP-13", SELLER, ",\"autoInvoice\":1,\"autoMerge\":0", SERVICE));
        invoices = billInvoices("BP-7,BP-8");
        assertEquals(invoices.getJSONObject(0).getJSONArray("invoiceList"), invoices.getJSONObject(1).getJSONArray("invoiceList"));

        // Bills without autoInvoice return link strings in data, one per bill. The second link
        // carries its bill number and the key QRSH0001 as query parameters.
        JSONArray links = JSON.parseArray((String) push(bill("BP-3", "91310000MA1FAKE03Z", ",\"billSource\":\"5\"", SERVICE) + ","
                + bill("BP-4", "91310000MA1FAKE03Z", "", SERVICE)).getData());
        assertEquals(2, links.size());
        assertTrue(links.getString(1).contains("billNo=BP-4&qrKey=QRSH0001"));
    }

    @Test
    void pushRulesRejectTheBills() throws Exception {
        // An empty push carries no bills, and a bill without billDetail is refused on its details.
        assertEquals("单据数据未传入", push("").getMessage());
        assertEquals("传入明细为空或明细格式不是billDetail", push("{\"billNo\":\"BP-9\",\"sellerTaxpayerId\":\"" + SELLER + "\"}").getMessage());
        assertEquals("单据编号[BP-9]购方名称不能为空", push(bill("BP-9", SELLER, "", SERVICE).replace("示例买方", "")).getMessage());
        // A second push of BP-9, right after the push refused for its empty buyer name, is
        // expected to be refused as still being processed.
        assertEquals("单据正在处理中，请稍后再试", push(bill("BP-9", SELLER, "", SERVICE)).getMessage());
        // A rate of "6" is refused, and so is "0.07", although it is written as a fraction.
        assertEquals("单据编号[BP-10]第1行税率不合法", push(bill("BP-10", SELLER, "", SERVICE.replace("0.06", "6"))).getMessage());
        assertEquals("单据编号[BP-12]第1行税率不合法", push(bill("BP-12", SELLER, "", SERVICE.replace("0.06", "0.07"))).getMessage());
        // A negative amount with infoCode names a red confirmation bill, and that bill must exist.
        assertEquals("单据编号[BP-11]的红字确认单[BAD-1]不存在", push(bill("BP-11", SELLER, ",\"infoCode\":\"BAD-1\"", SERVICE.replace("530", "-530"))).getMessage());
        // The preemptive timeout fails the test rather than letting it hang if discount allocation
        // never ends. BP-14 has no line that can take the discount, so it is refused.
        assertEquals("单据编号 BP-14 整单折扣没有可分摊的被折扣行", assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> push(bill("BP-14", SELLER, ",\"billDiscountAmount\":10", SERVICE)).getMessage()));
        // BP-15 marks its line with lineProperty 2 and is accepted with a bill discount of 10.005.
        assertEquals("开票申请单推送成功", assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> push(bill("BP-15", SELLER, ",\"billDiscountAmount\":10.005", SERVICE.replace("}", ",\"lineProperty\":2}"))).getMessage()));
    }
}
