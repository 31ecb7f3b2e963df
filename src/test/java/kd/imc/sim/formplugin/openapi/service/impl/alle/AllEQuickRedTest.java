/*
 * Walks the quick red-invoice service through a simulated platform. Each test first issues a blue
 * invoice worth 6000 plus 2000 net, under its own serial number, then reds it in whole or in part.
 * Some reds go through a red-confirmation bill that the other party must confirm first. call adds
 * business system ERP to every service request. red builds a request against a blue number with
 * extra fields appended, and confirm builds a confirmation sent as a given party.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.launcher.Launcher;
import kd.imc.sim.formplugin.openapi.service.impl.redconfirm.RedConfirmBillApplyServiceImpl;
import kd.imc.sim.formplugin.openapi.service.impl.redconfirm.RedConfirmBillConfirmServiceImpl;

class AllEQuickRedTest {

    static final String SELLER = "91510100MA4FAKE07T";

    static final String BUYER = "91440101MA9FAKE04W";

    /**
     * Reds one of the two laptops, -1 × 3000 = -3000; tests derive other lines by replacing "-1\""
     * and "-3000".
     */
    static final String LINE_1 = "{\"goodsName\":\"笔记本电脑\",\"revenueCode\":\"1090511030000000000\",\"quantity\":\"-1\",\"price\":\"3000\",\"amount\":-3000,\"taxRate\":\"0.13\"}";

    /**
     * Reds half of the 2000 service line.
     */
    static final String LINE_2 = "{\"goodsName\":\"系统定制开发\",\"revenueCode\":\"3040201000000000000\",\"amount\":-1000,\"taxRate\":\"0.06\"}";

    static ApiResult call(Class<?> service, String data) throws Exception {
        return (ApiResult) Launcher.run(JSON.parseObject("{\"service\":\"" + service.getName() + "\",\"businessSystemCode\":\"ERP\",\"data\":" + data + "}"));
    }

    /** Logs the seller in and issues a blue invoice of 6000 (2 x 3000) and 2000 to the buyer; gives its number. */
    static String issueBlue(String seller, String serialNo) throws Exception {
        // The seller logs in first, so the blue invoice can be issued.
        Launcher.run(JSON.parseObject("{\"outside\":\"alle\",\"path\":\"/login\",\"data\":{\"taxNo\":\"" + seller + "\",\"etaxAccountType\":1}}"));
        call(InvoiceOpenAllEServiceImpl.class, "{\"serialNo\":\"" + serialNo + "\",\"sellerTaxpayerId\":\"" + seller + "\",\"sellerName\":\"示例销方\",\"sellerBankAccount\":\"银行 1\","
                + "\"drawer\":\"张三\",\"buyerName\":\"广州示例商贸有限公司\",\"buyerTaxpayerId\":\"" + BUYER + "\",\"invoiceType\":\"02\",\"invoiceProperty\":\"0\",\"invoiceDetail\":["
                + "{\"goodsName\":\"笔记本电脑\",\"revenueCode\":\"1090511030000000000\",\"quantity\":\"2\",\"price\":\"3000\",\"amount\":6000,\"taxRate\":\"0.13\"},"
                + "{\"goodsName\":\"系统定制开发\",\"revenueCode\":\"3040201000000000000\",\"amount\":2000,\"taxRate\":\"0.06\"}]}");
        // The blue invoice number is read back by its serial number.
        return query(seller, serialNo).getString("invoiceNo");
    }

    static JSONObject query(String seller, String serialNo) throws Exception {
        return JSON.parseObject((String) call(AllEInvoiceQueryServiceImpl.class, "{\"serialNo\":\"" + serialNo + "\",\"sellerTaxpayerId\":\"" + seller + "\"}").getData());
    }

    /**
     * more is appended after a fixed field, so it must begin with a comma; the seller is always
     * SELLER unless a test replaces it.
     */
    static String red(String serialNo, String blueNo, String more) {
        return "{\"serialNo\":\"" + serialNo + "\",\"sellerTaxpayerId\":\"" + SELLER + "\",\"invoiceType\":\"02\",\"invoiceNo\":\"" + blueNo + "\","
                + "\"originalIssueTime\":\"2026-12-25 10:00:00\"" + more + "}";
    }

    /**
     * enteridentity "0" marks the seller as the party that entered the bill.
     */
    static String confirm(String number, String qrlx, String taxNo) {
        return "{\"number\":\"" + number + "\",\"qrlx\":\"" + qrlx + "\",\"enteridentity\":\"0\",\"taxNo\":\"" + taxNo + "\"}";
    }

    @Test
    void partRedWaitsForTheBuyerThenIssuesOnTheConfirmedBill() throws Exception {
        String blueNo = issueBlue(SELLER, "QR-SO-1");
        // A part red: -3000 + -1000 = -4000, reason 02, naming the buyer.
        String part = red("QR-HC-1", blueNo, ",\"buyerTaxpayerId\":\"" + BUYER + "\",\"redReason\":\"02\",\"totalAmount\":-4000,\"invoiceDetail\":[" + LINE_1 + "," + LINE_2 + "]");
        // A part red that names the buyer is not issued yet; the 20-digit bill number is taken
        // from the waiting message.
        Matcher waiting = Pattern.compile("红字确认单(\\d{20})状态为02，确认后方可开具红票").matcher(call(AllEQuickRedInvoiceServiceImpl.class, part).getMessage());
        assertTrue(waiting.matches());
        String number = waiting.group(1);

        // The seller entered the bill, so its own confirm is refused; only the buyer's confirm
        // succeeds.
        assertEquals("等待对方确认/拒绝", call(RedConfirmBillConfirmServiceImpl.class, confirm(number, "Y", SELLER)).getMessage());
        assertEquals("确认成功", call(RedConfirmBillConfirmServiceImpl.class, confirm(number, "Y", BUYER)).getData());
        // The same serial number is resent, now carrying the confirmed bill's number and no lines.
        assertEquals("提交红冲成功", call(AllEQuickRedInvoiceServiceImpl.class, red("QR-HC-1", blueNo, ",\"redReason\":\"02\",\"redInfoBillNo\":\"" + number + "\"")).getData());
        JSONObject redInvoice = query(SELLER, "QR-HC-1");
        assertEquals("0", redInvoice.getString("issueStatus"));
        assertEquals("-4000", redInvoice.getBigDecimal("totalAmount").toPlainString());
        // Resending the first request is refused because its serial number is now in use.
        assertEquals("全电发票流水号已存在", call(AllEQuickRedInvoiceServiceImpl.class, part).getMessage());

        // 8000 − 4000 = 4000.00 is left, so a whole red (01) is refused.
        assertEquals("原蓝票已被部分红冲，不可进行全额红冲，剩余可红冲金额（不含税）为:4000.00",
                call(AllEQuickRedInvoiceServiceImpl.class, red("QR-HC-2", blueNo, ",\"redReason\":\"01\"")).getMessage());
        // -5 × 3000 = -15000 exceeds the 4000 left; the next request, without totalAmount, gets
        // the same refusal.
        assertEquals("超过可红冲限额，剩余可红冲金额（不含税）为:4000.00", call(AllEQuickRedInvoiceServiceImpl.class,
                red("QR-HC-2", blueNo, ",\"redReason\":\"02\",\"totalAmount\":-5000,\"invoiceDetail\":[" + LINE_1.replace("-1\"", "-5\"").replace("-3000", "-15000") + "]")).getMessage());
        assertEquals("超过可红冲限额，剩余可红冲金额（不含税）为:4000.00", call(AllEQuickRedInvoiceServiceImpl.class,
                red("QR-HC-2", blueNo, ",\"redReason\":\"02\",\"invoiceDetail\":[" + LINE_1.replace("-1\"", "-5\"").replace("-3000", "-15000") + "]")).getMessage());
    }

    @Test
    void wholeRedByLinesWithoutABuyerIsIssuedAtOnce() throws Exception {
        String blueNo = issueBlue(SELLER, "QR-SO-2");
        // A whole red: -2 × 3000 = -6000 with tax -780, and -2000 with tax -120, totalling -8000.
        String whole = red("QR-HC-3", blueNo, ",\"redReason\":\"01\",\"totalAmount\":-8000,\"invoiceDetail\":[" + LINE_1.replace("-1\"", "-2\"").replace("-3000", "-6000,\"taxAmount\":-780")
                + "," + LINE_2.replace("-1000", "-2000,\"taxAmount\":-120") + "]");
        assertEquals("提交红冲成功", call(AllEQuickRedInvoiceServiceImpl.class, whole).getData());
        JSONObject redInvoice = query(SELLER, "QR-HC-3");
        // -780 + -120 = -900.
        assertEquals("-900", redInvoice.getBigDecimal("totalTaxAmount").toPlainString());
        assertEquals("*计算机*笔记本电脑", redInvoice.getJSONArray("invoiceDetail").getJSONObject(0).getString("goodsName"));
        // A second whole red of the same blue invoice is refused.
        assertEquals("该蓝票已被红冲，请检查数据", call(AllEQuickRedInvoiceServiceImpl.class, red("QR-HC-4", blueNo, ",\"redReason\":\"01\"")).getMessage());
        // A blue number not stored locally is looked up on the platform, and that lookup fails
        // here.
        assertEquals("蓝票不存在，从税局查询同步蓝票失败", call(AllEQuickRedInvoiceServiceImpl.class, red("QR-HC-4", "26999999999999999999", ",\"redReason\":\"01\"")).getMessage());
    }

    @Test
    void redLinesMustMatchTheBlueLines() throws Exception {
        String blueNo = issueBlue(SELLER, "QR-SO-3");
        String head = ",\"redReason\":\"02\",\"totalAmount\":-4000,\"invoiceDetail\":[";
        assertEquals("第1行明细，单价不为空时，数量不能为0", call(AllEQuickRedInvoiceServiceImpl.class,
                red("QR-HC-5", blueNo, head + LINE_1.replace("\"-1\"", "\"\"") + "," + LINE_2 + "]")).getMessage());
        assertEquals("第2行明细，未找到可匹配的蓝票明细", call(AllEQuickRedInvoiceServiceImpl.class,
                red("QR-HC-5", blueNo, head + LINE_1 + "," + LINE_2.replace("0.06", "0.13") + "]")).getMessage());
        // A positive amount on a red line is refused.
        assertEquals("第2行明细，红票明细金额不能大于0", call(AllEQuickRedInvoiceServiceImpl.class,
                red("QR-HC-5", blueNo, head + LINE_1 + "," + LINE_2.replace("-1000", "1000") + "]")).getMessage());
        // -3000 − 3000 − 1500 = -7500 asks for 2.5 laptops against the 2 issued, so the third line
        // finds no blue line to match.
        assertEquals("第3行明细，未找到可匹配的蓝票明细", call(AllEQuickRedInvoiceServiceImpl.class, red("QR-HC-5", blueNo, head.replace("-4000", "-7500")
                + LINE_1 + "," + LINE_1 + "," + LINE_1.replace("-1\"", "-0.5\"").replace("-3000", "-1500") + "]")).getMessage());
        // Reason 01 together with lines that do not cover the whole invoice is refused.
        assertEquals("红冲原因为开票有误时，不能部分红冲", call(AllEQuickRedInvoiceServiceImpl.class,
                red("QR-HC-5", blueNo, head.replace("02", "01") + LINE_1 + "," + LINE_2 + "]")).getMessage());
    }

    @Test
    void directChannelSellerRedsOnTheBillItDownloads() throws Exception {
        // A separate seller keeps this invoice and its bill apart from the other tests.
        String seller = "91320100MA3FAKE06U";
        String blueNo = issueBlue(seller, "QR-SO-4");
        // Applying by blue number with reason "2" creates a bill that is in status 02.
        JSONObject bill = JSON.parseObject((String) call(RedConfirmBillApplyServiceImpl.class,
                "{\"orderNo\":\"QRSQ2026122500000004\",\"invoiceNo\":\"" + blueNo + "\",\"redReason\":\"2\"}").getData());
        assertEquals("02", bill.getString("confirmStatus"));
        // The red request is reused with SELLER replaced by this test's seller and the bill number
        // added.
        String request = red("QR-HC-6", blueNo, ",\"redReason\":\"01\",\"redInfoBillNo\":\"" + bill.getString("number") + "\"").replace(SELLER, seller);
        // Before the buyer confirms, the red is refused with the bill's status.
        assertEquals("红字确认单" + bill.getString("number") + "状态为02，确认后方可开具红票", call(AllEQuickRedInvoiceServiceImpl.class, request).getMessage());
        call(RedConfirmBillConfirmServiceImpl.class, confirm(bill.getString("number"), "Y", BUYER));
        assertEquals("提交红冲成功", call(AllEQuickRedInvoiceServiceImpl.class, request).getData());
        // The confirmed bill reds the whole 8000.
        assertEquals("-8000", query(seller, "QR-HC-6").getBigDecimal("totalAmount").toPlainString());
    }
}
