/*
 * Drives the bill-centre pop-up forms through Launcher. Bills are added to a business system,
 * pulled by number into invoicing applications, and their status is pushed back to the system as a
 * callback. run parses each request and returns the form's reply as JSON; getBillData builds a
 * click on the pull form's OK button with the given field values. The second test checks each
 * refusal the pull form gives.
 */
package kd.imc.sim.formplugin.billcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.launcher.Launcher;

class BillCentreFormsTest {

    /**
     * OrderedField keeps keys in their written order, and the result is turned into a JSONObject
     * so notifications, visible and enabled can be read from it.
     */
    private static JSONObject run(String request) throws Exception {
        return (JSONObject) JSON.toJSON(Launcher.run(JSON.parseObject(request, Feature.OrderedField)));
    }

    private static String getBillData(String values) {
        return "{\"form\":\"" + SimPopBoxGetBillDataPlugin.class.getName() + "\",\"values\":{" + values + "},\"click\":\"btnok\"}";
    }

    /**
     * This uses the same system code the bills are added under, which is what lets the pull find
     * them.
     */
    private static final String SYSTEM = "\"front_system\":{\"entity\":\"sim_front_system\",\"number\":\"CENTER_ELECTRONICS_9999\"}";

    @Test
    void pulledBillsBecomeBillsAndTheirStatusIsCalledBack() throws Exception {
        run("{\"outside\":\"bizsys\",\"path\":\"/bill/add\",\"data\":{\"systemCode\":\"CENTER_ELECTRONICS_9999\",\"bills\":["
                + "{\"billNo\":\"FB-1\",\"sellerTaxpayerId\":\"91510100MA4FAKE07T\",\"invoiceType\":\"82\",\"billDetail\":[{\"goodsName\":\"a\",\"amount\":10,\"taxRate\":\"0.13\"}]},"
                + "{\"billNo\":\"FB-2\",\"sellerTaxpayerId\":\"91510100MA4FAKE07T\",\"invoiceType\":\"82\",\"billDetail\":[{\"goodsName\":\"b\",\"amount\":20,\"taxRate\":\"0.13\"}]}]}}");
        // Both bill numbers go in one bill_no field, separated by a semicolon.
        JSONObject shown = run(getBillData(SYSTEM + ",\"bill_no\":\"FB-1;FB-2\""));
        assertEquals("[\"success: 生成开票申请单成功！\"]", shown.getJSONArray("notifications").toJSONString());
        // After a pull the bill_no field stays visible and the date field is hidden.
        assertEquals(true, shown.getJSONObject("visible").getBoolean("bill_no"));
        assertEquals(false, shown.getJSONObject("visible").getBoolean("date"));

        JSONObject pushed = run("{\"form\":\"" + SimPopBoxPushStatusPlugin.class.getName() + "\",\"values\":{\"bill_no\":\"FB-2\"},\"click\":\"btnok\"}");
        // Pushing the status disables the OK button.
        assertEquals(false, pushed.getJSONObject("enabled").getBoolean("btnok"));
        JSONArray callbacks = run("{\"outside\":\"bizsys\",\"path\":\"/callbacks\",\"data\":{}}").getJSONArray("data");
        // The newest callback is the one this push produced, so it must name FB-2 with
        // confirmState "0".
        JSONObject callback = callbacks.getJSONObject(callbacks.size() - 1);
        assertEquals("FB-2", callback.getString("billNo"));
        assertEquals("0", callback.getString("confirmState"));
        assertEquals(true, run("{\"form\":\"" + SimPopBoxPushStatusPlugin.class.getName() + "\",\"click\":\"btncancel\"}").getBoolean("closed"));
    }

    @Test
    void pullNeedsASystemAndItsBillNumbers() throws Exception {
        // With no values at all, the missing business system is reported as a parent error.
        assertEquals("[\"parent error: 当前业务系统不能为空！\"]", run(getBillData("")).getJSONArray("notifications").toJSONString());
        // A system without bill numbers is refused, and the message ends with CRLF.
        assertEquals("[\"error: 请输入账单编号集合！\\r\\n\"]", run(getBillData(SYSTEM)).getJSONArray("notifications").toJSONString());
        // A number the system does not know, FB-9, fails because the system returns no bill.
        assertEquals("[\"error: 生成开票申请单失败，原因是:业务系统未返回账单\"]", run(getBillData(SYSTEM + ",\"bill_no\":\"FB-9\"")).getJSONArray("notifications").toJSONString());
    }
}
