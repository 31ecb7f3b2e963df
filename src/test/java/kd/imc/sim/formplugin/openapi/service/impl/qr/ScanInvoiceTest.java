/*
 * Covers scan-to-invoice. A QR key or gift receipt, with a bill number and amount, is turned into
 * a bill by QRGetBillServiceImpl. A buyer is then saved or given, and QRInvoiceOpenServiceImpl
 * issues the invoice. Orders come either from the key's default goods or from ERP orders added on
 * the outside bizsys endpoint, and failures on an ERP order are reported back there as callbacks.
 * The tests share those endpoints and the issued invoices, so bill numbers stay unique across
 * tests.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.launcher.Launcher;
import kd.imc.sim.formplugin.openapi.service.impl.invoice.InvoiceQueryServiceImpl;

class ScanInvoiceTest {

    /**
     * Sends no businessSystemCode, unlike the other test classes' call helpers.
     */
    private static ApiResult call(Class<?> service, String data) throws Exception {
        return (ApiResult) Launcher.run(JSON.parseObject("{\"service\":\"" + service.getName() + "\",\"data\":" + data + "}"));
    }

    /**
     * Returns the raw result of the named outside endpoint and path. Callers cast it to JSONObject
     * and read data or respData.
     */
    private static Object outside(String server, String path, String data) throws Exception {
        return Launcher.run(JSON.parseObject("{\"outside\":\"" + server + "\",\"path\":\"" + path + "\",\"data\":" + data + "}"));
    }

    /**
     * Parses the bill that data returns as JSON text. Tests that expect a refusal use call
     * directly and read the message.
     */
    private static JSONObject getBill(String data) throws Exception {
        return JSON.parseObject((String) call(QRGetBillServiceImpl.class, data).getData());
    }

    private static JSONObject invoiceOf(String billNo) throws Exception {
        return JSON.parseArray((String) call(InvoiceQueryServiceImpl.class, "{\"sellerTaxpayerId\":\"91510100MA4FAKE07T\",\"serialNo\":\"" + billNo + "\"}").getData()).getJSONObject(0);
    }

    /**
     * All orders go in under system code ERP_CD, the same sysSource the bill list is later asked
     * for.
     */
    private static void addOrders(String orders) throws Exception {
        outside("bizsys", "/bill/add", "{\"systemCode\":\"ERP_CD\",\"bills\":[" + orders + "]}");
    }

    @Test
    void aDefaultGoodsBillIsSplitByTheKeysRateAndIssuedAsReturned() throws Exception {
        // No order SM-T1 exists, so the key's default goods line is used. 212 splits into 200 net
        // and 12 tax, which matches a 0.06 rate, with quantity 2.
        JSONObject bill = getBill("{\"qrKey\":\"QRCD0002\",\"billNo\":\"SM-T1\",\"amount\":212}");
        JSONObject line = bill.getJSONArray("billDetail").getJSONObject(0);
        assertEquals("200.00/12.00/2", line.getBigDecimal("amount") + "/" + line.getBigDecimal("taxAmount") + "/" + line.getBigDecimal("quantity").stripTrailingZeros());
        assertEquals("李开票", bill.getString("drawer"));
        // The bill from getBill is sent back with the invoice type and buyer filled in.
        bill.put("invoiceType", "026");
        bill.put("buyerName", "成都某某咨询有限公司");
        bill.put("buyerTaxpayerId", "91510100MA5FAKE08S");
        assertTrue(call(QRInvoiceOpenServiceImpl.class, "{\"qrKey\":\"QRCD0002\",\"billNo\":\"SM-T1\",\"userId\":\"wx\",\"bill\":" + bill + "}").getSuccess());
        JSONObject invoice = invoiceOf("SM-T1");
        // The invoice keeps the same split: 200.00 net and 12.00 tax.
        assertEquals("200.00/12.00", invoice.getBigDecimal("totalAmount") + "/" + invoice.getBigDecimal("totalTaxAmount"));
        // SM-T1 is now tied to amount 212, so a request with 200 is refused as not matching.
        assertEquals("二维码金额与订单金额不一致", call(QRGetBillServiceImpl.class, "{\"qrKey\":\"QRCD0002\",\"billNo\":\"SM-T1\",\"amount\":200}").getMessage());
    }

    @Test
    void erpOrdersAreSplitCancelledOnesRefusedAndCheckFailuresToldToTheErp() throws Exception {
        // ERP-T1 includes tax: 226 / 1.13 = 200 net with 26 tax, and 113 / 1.13 = 100 with 13,
        // giving 300 + 39 = 339.
        addOrders("{\"billNo\":\"ERP-T1\",\"includeTaxFlag\":1,\"totalAmount\":339,\"billDetail\":["
                + "{\"goodsName\":\"*计算机*鼠标\",\"quantity\":\"2\",\"price\":\"100\",\"amount\":226,\"taxRate\":\"0.13\"},{\"goodsName\":\"*计算机*键盘\",\"amount\":113,\"taxRate\":\"0.13\"}]},"
                + "{\"billNo\":\"ERP-T2\",\"cancalState\":1,\"billDetail\":[{\"goodsName\":\"a\",\"amount\":1,\"taxRate\":\"0.13\"}]},"
                + "{\"billNo\":\"ERP-T3\",\"billDetail\":[{\"goodsName\":\"a\",\"amount\":1,\"taxRate\":\"7\"}]}");
        JSONObject bill = getBill("{\"qrKey\":\"QRCD0001\",\"billNo\":\"ERP-T1\",\"amount\":339}");
        assertEquals("300.00/39.00/339.00", bill.getBigDecimal("totalAmount") + "/" + bill.getBigDecimal("totalTaxAmount") + "/" + bill.getBigDecimal("includeTaxAmount"));
        // The offered invoice types are compared by the printed order of the key set.
        assertEquals("[026, 007, 82]", bill.getJSONObject("invoiceTypes").keySet().toString());
        // ERP-T2 carries cancalState 1 and is refused as cancelled. ERP-T9 was never added.
        assertEquals("订单已取消", call(QRGetBillServiceImpl.class, "{\"qrKey\":\"QRCD0001\",\"billNo\":\"ERP-T2\",\"amount\":1}").getMessage());
        assertEquals("订单ERP-T9不存在", call(QRGetBillServiceImpl.class, "{\"qrKey\":\"QRCD0001\",\"billNo\":\"ERP-T9\",\"amount\":1}").getMessage());
        // ERP-T3 has rate "7" and fails the rate check. Because systemCode ERP_CD is given, the
        // failure is also told to that system, and the callbacks endpoint holds the same text as
        // msg.
        String message = call(QRGetBillServiceImpl.class, "{\"qrKey\":\"QRCD0001\",\"billNo\":\"ERP-T3\",\"amount\":1,\"systemCode\":\"ERP_CD\"}").getMessage();
        assertEquals("单据编号[ERP-T3]第1行税率不合法", message);
        JSONArray told = ((JSONObject) outside("bizsys", "/callbacks", "{}")).getJSONArray("data");
        assertTrue(told.toString().contains("\"msg\":\"" + message + "\""), told.toString());
    }

    @Test
    void listedBillsTakeTheSavedBuyerAndLeaveTheListOnceSubmitted() throws Exception {
        // Both orders share one recipient phone, and the bill list is looked up by that phone.
        addOrders("{\"billNo\":\"ERP-L1\",\"sellerTaxpayerId\":\"91510100MA4FAKE07T\",\"buyerName\":\"个人\",\"buyerRecipientPhone\":\"13900000099\",\"invoiceType\":\"026\","
                + "\"billDetail\":[{\"goodsName\":\"*信息技术服务*维保服务\",\"revenueCode\":\"3040201000000000000\",\"amount\":500,\"taxRate\":\"0.06\"}]},"
                + "{\"billNo\":\"ERP-L2\",\"sellerTaxpayerId\":\"91510100MA4FAKE07T\",\"buyerName\":\"个人\",\"buyerRecipientPhone\":\"13900000099\",\"invoiceType\":\"026\","
                + "\"billDetail\":[{\"goodsName\":\"*计算机*显示器\",\"revenueCode\":\"1090511030000000000\",\"amount\":800,\"taxRate\":\"0.13\"}]}");
        String list = "{\"sysSource\":\"ERP_CD\",\"userId\":\"wx\",\"phone\":\"13900000099\"}";
        assertEquals(2, JSON.parseArray((String) call(QRGetBillListServiceImpl.class, list).getData()).size());
        // The buyer saved for ERP-L2 is what the list shows for it later.
        assertTrue(call(QRSaveBuyerServiceImpl.class, "{\"qrKey\":\"QRCD0001\",\"billNo\":\"ERP-L2\",\"buyerName\":\"成都某某科技有限公司\",\"buyerTaxNo\":\"91510100MA6FAKE09R\"}").getSuccess());
        // The open request gives its own buyer, and the invoice takes that buyer.
        String open = "{\"qrKey\":\"QRCD0001\",\"billNo\":\"ERP-L1\",\"bill\":{\"buyerName\":\"某公司\",\"buyerTaxpayerId\":\"91510100MA5FAKE08S\"}}";
        assertEquals("提交开票成功", call(QRInvoiceOpenServiceImpl.class, open).getMessage());
        assertEquals("某公司", invoiceOf("ERP-L1").getString("buyerName"));
        // Opening again adds no second invoice, and the query below still finds one.
        call(QRInvoiceOpenServiceImpl.class, open);
        assertEquals(1, JSON.parseArray((String) call(InvoiceQueryServiceImpl.class, "{\"sellerTaxpayerId\":\"91510100MA4FAKE07T\",\"serialNo\":\"ERP-L1\"}").getData()).size());
        // ERP-L1 leaves the list once it has been submitted. ERP-L2 stays, with the saved buyer
        // name.
        JSONArray left = JSON.parseArray((String) call(QRGetBillListServiceImpl.class, list).getData());
        assertEquals("1 ERP-L2 成都某某科技有限公司", left.size() + " " + left.getJSONObject(0).getString("billNo") + " " + left.getJSONObject(0).getString("buyerName"));
        // An unknown phone finds no bills.
        assertEquals("未查到待开票对象数据！", call(QRGetBillListServiceImpl.class, "{\"sysSource\":\"ERP_CD\",\"phone\":\"1\"}").getMessage());
    }

    @Test
    void aGiftReceiptIsIssuedOnceAndItsInvoiceMailedAgain() throws Exception {
        // A gift receipt is named by billSource and billNo instead of by a QR key.
        String receipt = "{\"billSource\":\"giftReceipt\",\"billNo\":\"GR-20261225-01\",\"amount\":339}";
        JSONObject bill = getBill(receipt);
        // The receipt of 339 becomes 300 net and 39 tax over two lines. These totals come back
        // without decimals, unlike the QR bills.
        assertEquals("300/39/2", bill.getBigDecimal("totalAmount") + "/" + bill.getBigDecimal("totalTaxAmount") + "/" + bill.getJSONArray("billDetail").size());
        assertEquals("提交开票成功", call(QRInvoiceOpenServiceImpl.class, "{\"billSource\":\"giftReceipt\",\"billNo\":\"GR-20261225-01\",\"userId\":\"wx-3\","
                + "\"bill\":{\"buyerName\":\"个人\",\"invoiceType\":\"026\",\"buyerRecipientPhone\":\"13900000003\"}}").getMessage());
        // Asking again after issue shows validState "2" and the user who issued the invoice.
        bill = getBill(receipt);
        assertEquals("2 wx-3", bill.getString("validState") + " " + bill.getString("wxId"));
        // The other receipt is refused as disabled.
        assertEquals("小票码已禁用", call(QRGetBillServiceImpl.class, "{\"billSource\":\"giftReceipt\",\"billNo\":\"GR-20261225-02\",\"amount\":113}").getMessage());

        JSONObject invoice = invoiceOf("GR-20261225-01");
        // The resend names the invoice by invoicecode and invoiceno. The outside imac endpoint's
        // request log then contains the given email.
        assertTrue(call(IMacMsgResendServiceImpl.class, "{\"invoicecode\":\"" + invoice.getString("invoiceCode") + "\",\"invoiceno\":\"" + invoice.getString("invoiceNum")
                + "\",\"email\":\"gift@example.com\"}").getSuccess());
        assertTrue(((JSONObject) outside("imac", "/requests", "{}")).getString("respData").contains("gift@example.com"));
        // A request without an email is refused, and data that is not JSON fails.
        assertEquals("发票号码或邮箱不能为空", call(IMacMsgResendServiceImpl.class, "{\"invoiceno\":\"1\"}").getMessage());
        assertEquals(false, call(IMacMsgResendServiceImpl.class, "\"not json\"").getSuccess());
    }

    @Test
    void scanRequestsAreChecked() throws Exception {
        // Each request breaks one rule: a zero amount, QRCD0000 (a key that cannot query orders),
        // and the unknown key NONE.
        assertEquals("扫码开票金额不能为0", call(QRGetBillServiceImpl.class, "{\"qrKey\":\"QRCD0001\",\"billNo\":\"X\",\"amount\":0}").getMessage());
        assertEquals("扫码提交抬头的qrKey不支持查询订单", call(QRGetBillServiceImpl.class, "{\"qrKey\":\"QRCD0000\",\"billNo\":\"X\",\"amount\":1}").getMessage());
        assertEquals("二维码[NONE]不存在或已失效", call(QRGetBillServiceImpl.class, "{\"qrKey\":\"NONE\",\"billNo\":\"X\",\"amount\":1}").getMessage());
        // Without buyerProperty, a tax number is required. With buyerProperty 1, the request
        // reaches the bill lookup. Once invoiceType 026 is added, the missing contact is refused
        // before that lookup.
        assertEquals("购方税号不能为空", call(QRSaveBuyerServiceImpl.class, "{\"qrKey\":\"QRCD0001\",\"billNo\":\"X\",\"buyerName\":\"某公司\"}").getMessage());
        assertEquals("单据编号X不存在", call(QRSaveBuyerServiceImpl.class, "{\"qrKey\":\"QRCD0001\",\"billNo\":\"X\",\"buyerName\":\"个人\",\"buyerProperty\":1}").getMessage());
        assertEquals("邮箱或手机号不合法", call(QRSaveBuyerServiceImpl.class, "{\"qrKey\":\"QRCD0001\",\"billNo\":\"X\",\"buyerName\":\"个人\",\"buyerProperty\":1,\"invoiceType\":\"026\"}").getMessage());
        // Opening without bill data is refused.
        assertEquals("数据传入为空", call(QRInvoiceOpenServiceImpl.class, "{\"billNo\":\"X\"}").getMessage());
    }
}
