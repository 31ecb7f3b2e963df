/*
 * Asks ImacScanService for WeChat scan links for sim_original_bill records built in memory, after
 * starting OutsideServer. The first test expects one link per bill, each carrying the qrKey set up
 * for the seller's tax number and an MD5 over that key and the bill number. The second test
 * expects the whole batch to fail with a MsgException when any one bill has no QR setting, or
 * names no device for invoice type "026".
 */
package kd.imc.sim.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.MD5;
import outside.OutsideServer;

class ImacScanServiceTest {

    /**
     * Every bill has the same billsource and total amount; only the bill number, seller tax number
     * and invoice type vary between tests.
     */
    private static DynamicObject bill(String billNo, String taxNo, String invoiceType) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        bill.set("billno", billNo);
        bill.set("salertaxno", taxNo);
        bill.set("invoicetype", invoiceType);
        bill.set("billsource", "2");
        bill.set("totalamount", 100);
        return bill;
    }

    @Test
    void eachBillGetsAScanLinkWithItsQrKey() throws Exception {
        OutsideServer.start();
        MsgResponse response = ImacScanService.getWeChatScanUrl(new DynamicObject[]{bill("SC-1", "91310000MA1FAKE03Z", "82"),
                bill("SC-2", "91310000MA1FAKE03Z", "81")}, "ERP");
        assertEquals("0000", response.getErrorCode());
        JSONArray links = JSON.parseObject(response.getRespData()).getJSONArray("url_link");
        assertEquals(2, links.size());
        // The hash is taken over the qrKey followed by the bill number, "QRSH0001" then "SC-2".
        // The key itself is not set here but comes from the setting held for that tax number.
        assertEquals(true, links.getString(1).endsWith("/scan?billNo=SC-2&qrKey=QRSH0001&md5=" + MD5.md5Hex("QRSH0001SC-2")));
    }

    @Test
    void aBillWithoutASettingIsRefusedBeforeSending() throws Exception {
        OutsideServer.start();
        // SC-3 alone would pass, but the second bill's tax number has no setting. So the whole
        // call throws, and the message names that tax number.
        assertEquals("税号[91330100MA2FAKE05V]还未配置动态二维码配置", assertThrows(MsgException.class, () -> ImacScanService.getWeChatScanUrl(
                new DynamicObject[]{bill("SC-3", "91310000MA1FAKE03Z", "82"), bill("SC-4", "91330100MA2FAKE05V", "82")}, "ERP")).getMessage());
        // One bill of type "026" with no device is enough to refuse the call.
        assertEquals("扫码开票，设备不存在，需要指定开票设备", assertThrows(MsgException.class, () -> ImacScanService.getWeChatScanUrl(
                new DynamicObject[]{bill("SC-5", "91310000MA1FAKE03Z", "026")}, "ERP")).getMessage());
    }
}
