/*
 * Drives the bill centre services through Launcher.run. Bills are received, merged into invoices,
 * queried per bill and withdrawn, and then each service's request checks are probed. call wraps
 * the data in a service request with businessSystemCode ERP, while bill and create build the
 * receive and create payloads. The first test depends on its own order: the seller logs in on the
 * outside alle endpoint, bills are received before they are created, and withdrawal is tried after
 * issue.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.launcher.Launcher;

class BillCentreTest {

    private static final String SELLER = "91510100MA4FAKE07T";

    /**
     * Returns the ApiResult unchanged. Callers read getData on success and getMessage or the error
     * code on refusal.
     */
    private static ApiResult call(Class<?> service, String data) throws Exception {
        return (ApiResult) Launcher.run(JSON.parseObject("{\"service\":\"" + service.getName() + "\",\"businessSystemCode\":\"ERP\",\"data\":" + data + "}"));
    }

    /**
     * Joins the error code and message with a space, as in "1407 销方税号不能为空", so one assertion
     * checks both.
     */
    private static String error(ApiResult result) {
        return result.getErrorCode() + " " + result.getMessage();
    }

    /**
     * Gives two lines: a 0.13 line of the given amount and a fixed line of 100 at 0.06. With
     * amount 200, the taxes are 26 and 6.
     */
    private static String bill(String billNo, String amount) {
        return "{\"billNo\":\"" + billNo + "\",\"systemSource\":\"ERP\",\"sellerTaxpayerId\":\"" + SELLER + "\",\"invoiceType\":\"82\",\"billDetail\":["
                + "{\"goodsName\":\"*计算机*键盘\",\"revenueCode\":\"1090511030000000000\",\"amount\":" + amount + ",\"taxRate\":\"0.13\"},"
                + "{\"goodsName\":\"*信息技术服务*安装\",\"revenueCode\":\"3040201000000000000\",\"amount\":100,\"taxRate\":\"0.06\"}]}";
    }

    /**
     * billNos is spliced in raw, so callers pass numbers that are already quoted and comma-joined.
     */
    private static String create(String billNos) {
        return "{\"billNos\":[" + billNos + "],\"sysSource\":\"ERP\",\"buyerName\":\"示例买方\",\"invoiceType\":\"82\"}";
    }

    @Test
    void receivedBillsAreIssuedQueriedAndWithdrawn() throws Exception {
        Launcher.run(JSON.parseObject("{\"outside\":\"alle\",\"path\":\"/login\",\"data\":{\"taxNo\":\"" + SELLER + "\",\"etaxAccountType\":1}}"));
        assertEquals("成功", call(BillReceiveServiceImpl.class, "[" + bill("BC-1", "200") + "," + bill("BC-2", "300") + "," + bill("BC-3", "400") + "]").getData());
        assertEquals("提交成功", call(BillCreateServiceImpl.class, create("\"BC-1\",\"BC-2\"")).getData());
        JSONArray invoices = JSON.parseArray((String) call(BillInvoiceQueryImpl.class, "{\"sellerTaxpayerId\":\"" + SELLER + "\",\"serialNo\":\"BC-1,BC-2\"}").getData());
        JSONObject merged = invoices.getJSONObject(0).getJSONArray("invoiceList").getJSONObject(0);
        // BC-1 and BC-2 are merged into one invoice: 200×0.13 + 100×0.06 + 300×0.13 + 100×0.06 =
        // 26 + 6 + 39 + 6 = 77.00.
        assertEquals("77.00", merged.getBigDecimal("totalTax").toPlainString());
        assertEquals("0", merged.getString("issueStatus"));
        // Both bills list the same invoice object, which is how the merge shows in the per-bill
        // query.
        assertEquals(merged, invoices.getJSONObject(1).getJSONArray("invoiceList").getJSONObject(0));
        // BC-4 is moved to another seller, so creating it together with BC-5 must not merge them.
        // Its invoice carries only its own tax: 500×0.13 + 100×0.06 = 71.00.
        call(BillReceiveServiceImpl.class, "[" + bill("BC-4", "500").replace(SELLER, "91330100MA2FAKE05V") + "," + bill("BC-5", "600") + "]");
        call(BillCreateServiceImpl.class, create("\"BC-4\",\"BC-5\""));
        assertEquals("71.00", JSON.parseArray((String) call(BillInvoiceQueryImpl.class, "{\"sellerTaxpayerId\":\"91330100MA2FAKE05V\",\"serialNo\":\"BC-4\"}").getData())
                .getJSONObject(0).getJSONArray("invoiceList").getJSONObject(0).getBigDecimal("totalTax").toPlainString());

        // BC-1 already has an invoice, so the whole withdrawal of BC-3 and BC-1 is refused with
        // BC-1 named, and BC-3 stays withdrawable.
        assertEquals("单据编号BC-1单据不可撤回", call(BillWithdrawImpl.class, "{\"sellerTaxpayerId\":\"" + SELLER + "\",\"serialNos\":[\"BC-3\",\"BC-1\"]}").getMessage());
        // Withdrawal can also be addressed by orgCode instead of seller tax number. Each bill's
        // result comes back as an array entry with its own message.
        assertEquals("撤回成功", JSON.parseArray((String) call(BillWithdrawImpl.class,
                "{\"orgCode\":\"CD01\",\"serialNos\":[\"BC-3\"]}").getData()).getJSONObject(0).getString("message"));
        // The withdrawn BC-3 no longer exists, and BC-1, which has already been applied for,
        // cannot be used again.
        assertEquals("单据[BC-3]不存在", call(BillCreateServiceImpl.class, create("\"BC-3\"")).getMessage());
        assertEquals("单据[BC-1]状态非未申请状态", call(BillCreateServiceImpl.class, create("\"BC-1\"")).getMessage());
    }

    @Test
    void requestsAreChecked() throws Exception {
        assertEquals("请求的结构体内容为空！", call(BillReceiveServiceImpl.class, "\"\"").getMessage());
        // held makes sure the other thread owns the lock before the receive call. done lets that
        // thread release the lock only after the refusal has been asserted.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        new Thread(() -> {
            // While this thread holds the lock under this name, BillReceiveServiceImpl refuses new
            // bills as still being processed.
            DLock lock = DLock.create("BillDataReceiveThread", "BillDataReceiveThread");
            lock.tryLock();
            held.countDown();
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            lock.unlock();
        }).start();
        held.await();
        assertEquals("单据正在处理中，请稍后再试", call(BillReceiveServiceImpl.class, "[" + bill("BC-8", "100") + "]").getMessage());
        done.countDown();
        // A malformed seller tax number and a well-formed but unknown one both get "enterprise not
        // found" from withdrawal.
        assertEquals("未找到企业信息", call(BillWithdrawImpl.class, "{\"sellerTaxpayerId\":\"91-bad\",\"serialNos\":[\"X\"]}").getMessage());
        assertEquals("未找到企业信息", call(BillWithdrawImpl.class, "{\"sellerTaxpayerId\":\"91110000MA01FAKE2Y\",\"serialNos\":[\"X\"]}").getMessage());
        assertEquals("单据编号不能为空", call(BillWithdrawImpl.class, "{\"orgCode\":\"CD01\",\"serialNos\":[]}").getMessage());
        // Each query request breaks one rule: a blank seller (code 1407), a malformed seller (code
        // 1322), a missing serialNo, and a bill with no issued invoice.
        assertEquals("1407 销方税号不能为空", error(call(BillInvoiceQueryImpl.class, "{\"sellerTaxpayerId\":\" \",\"serialNo\":\"BC-9\"}")));
        assertEquals("1322 销方税号不合法", error(call(BillInvoiceQueryImpl.class, "{\"sellerTaxpayerId\":\"91-bad\",\"serialNo\":\"BC-9\"}")));
        assertEquals("单据编号不能为空", call(BillInvoiceQueryImpl.class, "{\"sellerTaxpayerId\":\"" + SELLER + "\"}").getMessage());
        assertEquals("单据编号BC-9无已开具发票", call(BillInvoiceQueryImpl.class, "{\"sellerTaxpayerId\":\"" + SELLER + "\",\"serialNo\":\"BC-9\"}").getMessage());
    }
}
