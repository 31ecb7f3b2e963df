/*
 * Exercises the red confirmation bill services: applying against an issued blue invoice, revoking,
 * and confirming or refusing. Requests are built by apply and revoke here, and by confirm in
 * AllEQuickRedTest, and all of them go through AllEQuickRedTest.call. Accepted results come back
 * as JSON text in getData, and refusals come back in getMessage. The first application is revoked
 * before a second, partial application is made against the same blue invoice, so the steps must
 * keep their order.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import static kd.imc.sim.formplugin.openapi.service.impl.alle.AllEQuickRedTest.BUYER;
import static kd.imc.sim.formplugin.openapi.service.impl.alle.AllEQuickRedTest.LINE_1;
import static kd.imc.sim.formplugin.openapi.service.impl.alle.AllEQuickRedTest.LINE_2;
import static kd.imc.sim.formplugin.openapi.service.impl.alle.AllEQuickRedTest.call;
import static kd.imc.sim.formplugin.openapi.service.impl.alle.AllEQuickRedTest.confirm;
import static kd.imc.sim.formplugin.openapi.service.impl.alle.AllEQuickRedTest.issueBlue;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.imc.sim.formplugin.openapi.service.impl.redconfirm.RedConfirmBillApplyServiceImpl;
import kd.imc.sim.formplugin.openapi.service.impl.redconfirm.RedConfirmBillConfirmServiceImpl;
import kd.imc.sim.formplugin.openapi.service.impl.redconfirm.RedConfirmBillRevokeServiceImpl;

class RedConfirmBillTest {

    private static final String SELLER = AllEQuickRedTest.SELLER;

    /**
     * Builds an application for the given order number and blue invoice number with redReason "1".
     * lines is spliced in as raw array items, so callers pass them already comma-joined.
     */
    private static String apply(String orderNo, String blueNo, String lines) {
        return "{\"orderNo\":\"" + orderNo + "\",\"invoiceNo\":\"" + blueNo + "\",\"redReason\":\"1\",\"invoiceDetail\":[" + lines + "]}";
    }

    /**
     * Builds a revocation of the bill number with the given enteridentity. The tax number decides
     * which party is asking.
     */
    private static String revoke(String number, String enteridentity, String taxNo) {
        return "{\"number\":\"" + number + "\",\"qrlx\":\"C\",\"enteridentity\":\"" + enteridentity + "\",\"taxNo\":\"" + taxNo + "\"}";
    }

    @Test
    void appliedBillsAreRevokedOrRefusedOnce() throws Exception {
        String blueNo = issueBlue(SELLER, "RC-SO-1");
        JSONObject first = JSON.parseObject((String) call(RedConfirmBillApplyServiceImpl.class, apply("RCSQ2026122500000001", blueNo, LINE_1 + "," + LINE_2)).getData());
        assertEquals("02", first.getString("confirmStatus"));
        // Sending the same order number again returns an identical result object, so a repeated
        // application gives back the existing bill.
        assertEquals(first, JSON.parseObject((String) call(RedConfirmBillApplyServiceImpl.class, apply("RCSQ2026122500000001", blueNo, LINE_1 + "," + LINE_2)).getData()));
        String number = first.getString("number");
        // The buyer's tax number has no right to revoke, while the seller's revoke succeeds. A
        // second seller revoke then fails because the bill is no longer in a revocable status.
        assertEquals("无撤销红字确认单权限，请联系对方撤销", call(RedConfirmBillRevokeServiceImpl.class, revoke(number, "0", BUYER)).getMessage());
        assertEquals("撤销成功", call(RedConfirmBillRevokeServiceImpl.class, revoke(number, "0", SELLER)).getData());
        assertEquals("该红字确认单状态不符合撤销条件，不允许撤销", call(RedConfirmBillRevokeServiceImpl.class, revoke(number, "0", SELLER)).getMessage());
        // With enteridentity "1", the same number and seller match no bill at all.
        assertEquals("未找到符合条件的红字确认单", call(RedConfirmBillRevokeServiceImpl.class, revoke(number, "1", SELLER)).getMessage());

        // A new order number with only LINE_1 is accepted once the first application has been
        // revoked.
        String second = JSON.parseObject((String) call(RedConfirmBillApplyServiceImpl.class, apply("RCSQ2026122500000002", blueNo, LINE_1)).getData()).getString("number");
        assertEquals("拒绝成功", call(RedConfirmBillConfirmServiceImpl.class, confirm(second, "N", BUYER)).getData());
        // After the buyer's refusal, any further confirm is rejected on status.
        assertEquals("此单据状态不符合确认/拒绝条件", call(RedConfirmBillConfirmServiceImpl.class, confirm(second, "Y", BUYER)).getMessage());
        // An unrelated tax number is reported as not matching the bill even on this refused bill,
        // so the tax-number check comes before the status check.
        assertEquals("税号与红字确认单不匹配", call(RedConfirmBillConfirmServiceImpl.class, confirm(second, "Y", "91110000MA01FAKE2Y")).getMessage());
    }

    @Test
    void applyRulesRejectTheRequest() throws Exception {
        String blueNo = issueBlue(SELLER, "RC-SO-2");
        // "RCSQ-1" breaks the rule of exactly 20 letters and digits. "123" breaks the blue number
        // length of 20. A well-formed number that was never issued fails the existence check.
        assertEquals("流水号只能包含数字与字母且为20位", call(RedConfirmBillApplyServiceImpl.class, apply("RCSQ-1", blueNo, LINE_1)).getMessage());
        assertEquals("原发票号码错误，长度应为20", call(RedConfirmBillApplyServiceImpl.class, apply("RCSQ2026122500000003", "123", LINE_1)).getMessage());
        assertEquals("原蓝票不存在！", call(RedConfirmBillApplyServiceImpl.class, apply("RCSQ2026122500000003", "26999999999999999999", LINE_1)).getMessage());
        // The replace turns every quoted "1" value, redReason included, into "2". With that
        // reason, a single-line partial red is refused.
        assertEquals("开票有误不能部分红冲", call(RedConfirmBillApplyServiceImpl.class, apply("RCSQ2026122500000003", blueNo, LINE_1).replace("\"1\"", "\"2\"")).getMessage());
        // The business type "C" is rejected, whereas the other tests pass "Y" or "N".
        assertEquals("业务类型传入不合法", call(RedConfirmBillConfirmServiceImpl.class, confirm("1", "C", BUYER)).getMessage());
    }
}
