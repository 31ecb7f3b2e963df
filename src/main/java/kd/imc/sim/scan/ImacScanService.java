/*
 * Builds one request that asks the IMAC web service for WeChat scan URLs for a batch of bills,
 * then sends it and returns the reply. Each bill becomes a JSON entry with its number, source and
 * total amount, the account and tenant from the current request context, the given system code,
 * and a QR key read from a scan-invoice setting. Any bill without a matching setting throws
 * MsgException, which stops the whole batch before anything is sent.
 */
package kd.imc.sim.scan;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgRequest;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.message.send.SendMsg2Imac;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MD5;

public class ImacScanService {

    private static final String IMAC_API_CREATE_WECHAT_URL = "createWeChatUrl";

    /**
     * 调用微信公众号接口 createWeChatUrl
     * 开始获取扫码信息
     *
     * @param dynamicBills       单据
     * @param businessSystemCode 业务系统代码
     * @return message
     */
    public static MsgResponse getWeChatScanUrl(DynamicObject[] dynamicBills, String businessSystemCode) {

        MsgRequest request = new MsgRequest();
        request.setIdentifytype("imacSciiFromImc");
        request.setMsgType(IMAC_API_CREATE_WECHAT_URL);

        // Entries keep the order of the input array, one per bill; an empty array yields an empty
        // list that is still sent.
        ArrayList<JSONObject> requestJsonArray = new ArrayList<>();
        for (DynamicObject billDO : dynamicBills) {
            JSONObject requestJson = new JSONObject();
            requestJson.put("billNo", billDO.get("billno"));// 单据编号
            requestJson.put("accountId", RequestContext.get().getAccountId());
            requestJson.put("tenantId", RequestContext.get().getTenantId());
            requestJson.put("systemCode", businessSystemCode);
            requestJson.put("billSource", billDO.get("billsource"));

            DynamicObject qrKeyDO;
            if (InvoiceUtils.isAllEInvoice(billDO.getString("invoicetype"))) {
                // 全电发票，按照纳税号和发票类型查找动态二维码
                QFilter qFilter = new QFilter("eqinfotaxno", "=", billDO.getString("salertaxno")).and("invoicetype", "like", '%' + billDO.getString("invoicetype") + '%');
                // Only the number field is loaded. The like pattern wraps the bill's type in % on
                // both sides, so a setting matches when its invoicetype text contains that type
                // anywhere.
                qrKeyDO = BusinessDataServiceHelper.loadSingle("bdm_scaninvoice_setting", "number", qFilter.toArray());
                if (qrKeyDO == null) {
                    throw new MsgException(String.format(ResManager.loadKDString("税号[%s]还未配置动态二维码配置",
                            "ImacScanService_0", "imc-sim-webapi"), billDO.getString("salertaxno")));
                }
            } else {
                // 其它发票类型，按照设备编号查找动态二维码
                if (StringUtils.isEmpty(billDO.getString("jqbh"))) {
                    // A blank jqbh fails here, before any setting is queried by device number.
                    throw new MsgException(ResManager.loadKDString("扫码开票，设备不存在，需要指定开票设备",
                            "ImacScanService_1", "imc-sim-webapi"));
                }
                qrKeyDO = BusinessDataServiceHelper.loadSingle("bdm_scaninvoice_setting", "number", new QFilter("eqinfono", "=", billDO.getString("jqbh")).toArray());
                if (qrKeyDO == null) {
                    throw new MsgException(String.format(ResManager.loadKDString("设备[%s]还未配置动态二维码配置",
                            "ImacScanService_2", "imc-sim-webapi"), billDO.getString("jqbh")));
                }
            }

            requestJson.put("qrKey", qrKeyDO.getString("number"));
            // The digest is taken over the key and bill number joined with no separator, so key K1
            // with bill B9 hashes the text K1B9; a null bill number joins as the text null.
            requestJson.put("md5", MD5.md5Hex(qrKeyDO.getString("number") + billDO.get("billno")));
            requestJson.put("billTotalAmount", billDO.get("totalamount"));
            requestJsonArray.add(requestJson);
        }
        request.setReqData(requestJsonArray);
        // The reply from SendMsg2Imac is passed back to the caller unchanged.
        return SendMsg2Imac.send(request, "/kapi/app/imasm/imacWebService".concat("?access_token="));
    }

}
