/*
 * Drives the red-info sheet apply and download services end to end through Launcher.run, each
 * payload wrapped by call in one request envelope. The first test applies for a sheet, replays its
 * serial number, checks the stored sim_red_info record and then downloads it under several
 * filters. The second test first receives an original bill, issues an invoice from it and reads
 * that invoice back, so it can check a sheet against it. The last two tests hold the validation
 * messages of each service. Records written by one call are read by later ones, so the steps
 * inside each test must keep their order.
 */
package kd.imc.sim.formplugin.openapi.service.impl.redinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.sim.formplugin.openapi.service.impl.bill.BillCreateServiceImpl;
import kd.imc.sim.formplugin.openapi.service.impl.bill.BillReceiveServiceImpl;
import kd.imc.sim.formplugin.openapi.service.impl.invoice.InvoiceQueryServiceImpl;

class RedInfoBillTest {

    private static final String CD = "91510100MA4FAKE07T";
    private static final String SH = "91310000MA1FAKE03Z";
    /**
     * Two detail lines: the first gives quantity, price and a rate written as "13%", the second
     * only an amount with a rate written as "0.06". So both rate formats are accepted, and the
     * totals come to -3000 + -500 = -3500 and -3000 × 0.13 + -500 × 0.06 = -390 + -30 = -420.
     */
    private static final String LINES = "\"redInfoBillDetail\":[{\"goodsName\":\"笔记本电脑\",\"revenueCode\":\"1090511030000000000\",\"quantity\":\"-1\",\"price\":\"3000\",\"amount\":-3000,\"taxRate\":\"13%\"},"
            + "{\"goodsName\":\"*信息技术服务*安装\",\"revenueCode\":\"3040201000000000000\",\"amount\":-500,\"taxRate\":\"0.06\"}]";

    /**
     * The data text is spliced in raw, so it must already be valid JSON (an object or an array).
     * The result of Launcher.run is cast to ApiResult.
     */
    private static ApiResult call(Class<?> service, String data) throws Exception {
        return (ApiResult) Launcher.run(JSON.parseObject("{\"service\":\"" + service.getName() + "\",\"businessSystemCode\":\"ERP\",\"orgId\":2003,\"data\":" + data + "}"));
    }

    /** A sheet CD applies for as the buyer (deducted) of SH's invoice. */
    private static String buyerSheet(String serialNo, String lines) {
        // CD goes in as applyTaxpayerId on device 661100000002 and SH as the seller. The lines
        // text is spliced in as a raw member, so it must be a whole "key":value fragment. The
        // sheet is sent as a one-element array.
        return "[{\"serialNo\":\"" + serialNo + "\",\"applyTaxpayerId\":\"" + CD + "\",\"applyExplain\":\"1\",\"invoiceType\":\"004\",\"includeTaxFlag\":0,\"deviceNo\":\"661100000002\","
                + "\"sellerName\":\"上海示例服务有限公司\",\"sellerTaxpayerId\":\"" + SH + "\",\"sellerBankAndAccount\":\"招商银行 1219\"," + lines + "}]";
    }

    /**
     * Asks as SH, for both applicant and seller, on device 661100000001. The more text follows a
     * comma inside the object, so callers always pass at least one member.
     */
    private static JSONObject download(String more) throws Exception {
        return JSON.parseObject((String) call(RedInfoBillDownloadServiceImpl.class, "{\"applyTaxpayerId\":\"" + SH + "\",\"deviceNo\":\"661100000001\",\"sellerTaxpayerId\":\"" + SH
                + "\",\"invoiceType\":\"004\"," + more + "}").getData());
    }

    @Test
    void aBuyersSheetIsApprovedOnTheDeviceAndDownloadedByTheSeller() throws Exception {
        JSONObject applied = JSON.parseObject((String) call(RedInfoBillApplyServiceImpl.class, buyerSheet("HZ-T1", LINES)).getData());
        assertEquals("TZD0000 审核通过 16", applied.getString("infoStatus") + " " + applied.getString("statusDescribe") + " " + applied.getString("infoCode").length());
        // The repeat sends empty details, yet the result equals the first one. This shows a
        // repeated serial number is answered from the first application, not from the new lines.
        assertEquals(applied, JSON.parseObject((String) call(RedInfoBillApplyServiceImpl.class, buyerSheet("HZ-T1", "\"redInfoBillDetail\":[]")).getData()));
        // The serial number is stored as billno. The empty select text is passed as it stands.
        DynamicObject sheet = QueryServiceHelper.queryOne("sim_red_info", "", new QFilter("billno", "=", "HZ-T1").toArray());
        // The buyer name is not in the sent sheet, so the service fills it in for CD. The first
        // stored item name carries a prefix the sent goods name lacks.
        assertEquals("-3500.00/-420.00/3/成都示例信息有限公司/*计算机*笔记本电脑", sheet.getBigDecimal("invoiceamount") + "/" + sheet.getBigDecimal("totaltax") + "/" + sheet.getString("status")
                + "/" + sheet.getString("buyername") + "/" + sheet.getDynamicObjectCollection("items").get(0).getString("goodsname"));

        String code = "\"redInfoBillNo\":\"" + applied.getString("infoCode") + "\",";
        // With downloadScope 2 the sheet CD applied for is found; the check below shows scope 1
        // does not find it.
        JSONObject others = download(code + "\"downloadScope\":2");
        assertEquals(1, others.getIntValue("totals"));
        JSONObject bill = others.getJSONArray("redInfoBills").getJSONObject(0);
        // There are two detail lines, with rates of 13% and 6%, so multiTaxRateFlag is 1. The
        // total is -3500.00, as stored.
        assertEquals("2 1 -3500.00", bill.getJSONArray("redInfoBillDetail").size() + " " + bill.getString("multiTaxRateFlag") + " " + bill.getBigDecimal("totalAmount"));
        assertEquals(0, download(code + "\"downloadScope\":1").getIntValue("totals"));
        // Leaving sellerTaxpayerId out still gives no match for scope 1.
        assertEquals(0, JSON.parseObject((String) call(RedInfoBillDownloadServiceImpl.class, "{\"applyTaxpayerId\":\"" + SH
                + "\",\"deviceNo\":\"661100000001\",\"invoiceType\":\"004\"," + code + "\"downloadScope\":1}").getData()).getIntValue("totals"));
        // A range that ends today includes a sheet applied for today.
        assertEquals(1, download(code + "\"downloadScope\":5,\"applyDateS\":\"2026-01-01\",\"applyDateE\":\"" + LocalDate.now() + "\"").getIntValue("totals"));
        // A start date of tomorrow, with no scope given, excludes today's sheet.
        assertEquals(0, download(code + "\"applyDateS\":\"" + LocalDate.now().plusDays(1) + "\"").getIntValue("totals"));
    }

    @Test
    void aSellersSheetMustMatchItsBlueInvoice() throws Exception {
        // The blue side has two lines, 3000 at 0.13 and 1000 at 0.06, so its amounts come to 4000
        // before tax.
        call(BillReceiveServiceImpl.class, "{\"billNo\":\"HZ-T2\",\"systemSource\":\"ERP\",\"orgCode\":\"CD01\",\"invoiceType\":\"004\",\"billDetail\":["
                + "{\"goodsName\":\"a\",\"revenueCode\":\"1090511030000000000\",\"amount\":3000,\"taxRate\":\"0.13\"},{\"goodsName\":\"b\",\"revenueCode\":\"3040201000000000000\",\"amount\":1000,\"taxRate\":\"0.06\"}]}");
        call(BillCreateServiceImpl.class, "{\"billNos\":[\"HZ-T2\"],\"sysSource\":\"ERP\",\"invoiceType\":\"004\",\"buyerName\":\"买方\",\"buyerTaxpayerId\":\"91510100MA5FAKE08S\"}");
        // The invoice issued from HZ-T2 is found by seller CD and serial number. Its code and
        // number are what the sheets below point at.
        JSONObject blue = JSON.parseArray((String) call(InvoiceQueryServiceImpl.class, "{\"sellerTaxpayerId\":\"" + CD + "\",\"serialNo\":\"HZ-T2\"}").getData()).getJSONObject(0);
        // The three %s slots take the serial number, the original invoice date and the amount of
        // the single line. The sheet has no applyExplain and no deviceNo.
        String sheet = "[{\"serialNo\":\"%s\",\"applyTaxpayerId\":\"" + CD + "\",\"invoiceType\":\"004\",\"includeTaxFlag\":0,\"originalInvoiceCode\":\"" + blue.getString("invoiceCode")
                + "\",\"originalInvoiceNumber\":\"" + blue.getString("invoiceNum") + "\",\"originalInvoiceDate\":\"%s\",\"buyerName\":\"买方\",\"buyerTaxpayerId\":\"91510100MA5FAKE08S\","
                + "\"buyerBankAndAccount\":\"银行 1\",\"buyerAddressAndTel\":\"地址 1\",\"redInfoBillDetail\":[{\"goodsName\":\"a\",\"revenueCode\":\"1090511030000000000\",\"amount\":%s,\"taxRate\":\"0.13\"}]}]";
        String today = LocalDate.now().toString();
        // Reversing -3000 against the blue line of 3000 is accepted.
        assertTrue(call(RedInfoBillApplyServiceImpl.class, String.format(sheet, "HZ-T2", today, "-3000")).getSuccess());
        DynamicObject applied = QueryServiceHelper.queryOne("sim_red_info", "", new QFilter("billno", "=", "HZ-T2").toArray());
        // The applicant, device number, organisation and seller bank are none of them in the
        // sheet. The envelope's orgId is 2003, yet 2006 is stored, so the service fills these
        // values from its own data.
        assertEquals("0 661100000002 2006 成都银行高新支行 1001300000000001", applied.getString("applicant") + " " + applied.getString("jqbh") + " " + applied.getLong("org") + " " + applied.getString("salerbank"));
        // Sending yesterday's date is refused, and the message quotes the blue invoice's real
        // date, which is today.
        assertEquals("原发票日期与原蓝字发票日期不匹配,原蓝票日期是:" + today,
                call(RedInfoBillApplyServiceImpl.class, String.format(sheet, "HZ-T3", LocalDate.now().minusDays(1), "-3000")).getMessage());
        // -5000 is more than even the blue invoice's whole 4000, so the sheet is refused.
        ApiResult over = call(RedInfoBillApplyServiceImpl.class, String.format(sheet, "HZ-T4", today, "-5000"));
        assertEquals("红字信息表申请记录红冲金额不能大于原发票可红冲金额", over.getMessage());
        // A refusal must carry an error code that is neither empty nor "0".
        assertTrue(!over.getErrorCode().isEmpty() && !"0".equals(over.getErrorCode()), over.getErrorCode());
    }

    @Test
    void applicationsAreChecked() throws Exception {
        // Only one sheet is allowed per call.
        assertEquals("每次只能提交一个红字申请表", call(RedInfoBillApplyServiceImpl.class, "[{},{}]").getMessage());
        // Each payload adds just the field the one before lacked, so these lines also fix the
        // order in which the checks run.
        assertEquals("红字信息表申请编号不能为空", call(RedInfoBillApplyServiceImpl.class, "[{}]").getMessage());
        assertEquals("红字信息表申请方纳税人识别号不能为空", call(RedInfoBillApplyServiceImpl.class, "[{\"serialNo\":\"X\"}]").getMessage());
        assertEquals("红字信息表申请方不合法", call(RedInfoBillApplyServiceImpl.class, "[{\"serialNo\":\"X\",\"applyTaxpayerId\":\"" + CD + "\",\"applyExplain\":\"9\"}]").getMessage());
        // A quantity of 1 is refused, because detail quantities must be below zero. Rows are
        // counted from 1 in the message.
        assertEquals("红字信息表申请记录的第1行明细数量必须小于0", call(RedInfoBillApplyServiceImpl.class,
                buyerSheet("X", "\"redInfoBillDetail\":[{\"goodsName\":\"a\",\"revenueCode\":\"1090511030000000000\",\"quantity\":\"1\",\"amount\":-1,\"taxRate\":\"0.13\"}]")).getMessage());
        // Only invoiceType holds the quoted text "004", so the replace changes just that field.
        assertEquals("红字信息表申请记录发票类型不合法", call(RedInfoBillApplyServiceImpl.class, buyerSheet("X", LINES).replace("\"004\"", "\"007\"")).getMessage());
    }

    @Test
    void downloadsAreChecked() throws Exception {
        // These are the download checks in the order they fire: taxpayer ID, invoice type, date
        // order, then whether the device exists.
        assertEquals("申请方纳税人识别号[1]传入不合法", call(RedInfoBillDownloadServiceImpl.class, "{\"applyTaxpayerId\":\"1\"}").getMessage());
        assertEquals("不支持的发票种类[007],只支持纸质专票[004],电子专票[028]", call(RedInfoBillDownloadServiceImpl.class,
                "{\"applyTaxpayerId\":\"" + SH + "\",\"deviceNo\":\"661100000001\",\"invoiceType\":\"007\"}").getMessage());
        assertEquals("申请起始日期大于终止日期", call(RedInfoBillDownloadServiceImpl.class, "{\"applyTaxpayerId\":\"" + SH
                + "\",\"deviceNo\":\"661100000001\",\"invoiceType\":\"004\",\"applyDateS\":\"2026-12-02\",\"applyDateE\":\"2026-12-01\"}").getMessage());
        // The device used for CD's sheets is not found under SH.
        assertEquals("纳税人" + SH + "设备661100000002不存在", call(RedInfoBillDownloadServiceImpl.class,
                "{\"applyTaxpayerId\":\"" + SH + "\",\"deviceNo\":\"661100000002\",\"invoiceType\":\"004\"}").getMessage());
    }
}
