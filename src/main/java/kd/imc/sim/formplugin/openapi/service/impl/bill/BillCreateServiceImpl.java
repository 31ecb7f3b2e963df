/*
 * Handles an open-API request that starts invoicing for original bills identified by billNos and
 * sysSource. Every requested bill must exist for that source and have confirm state "0". The full
 * bills are then loaded, and the buyer, invoice type, remark and user fields from the request are
 * written onto each one. For non all-electronic invoice types, a missing device number is filled
 * from the organization's default device, which is looked up once per organization and cached for
 * the request. All bills are then passed to IssueInvoiceControlHelper in a single call; any
 * failing check returns before that call.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据开票申请接口
 */
public class BillCreateServiceImpl implements OpenApiService {

    // 组织无默认设备时的缓存占位值
    private static final String emptyJqbh = "~~~~~~";
    /**
     * Logs the raw request parameters of each call.
     */
    private static final Log LOG = LogFactory.getLog(BillCreateServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "BillCreateServiceImpl_0", "imc-sim-webapi"));
        }

        JSONObject param = JSONObject.parseObject(requestVo.getData());
        LOG.info("单据开票请求参数:" + param);
        JSONArray billNos = param.getJSONArray("billNos");
        if (billNos == null || billNos.isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "BillCreateServiceImpl_0", "imc-sim-webapi"));
        }

        // Keeps the request order, so the first missing or wrongly stated bill in that order is
        // the one reported.
        List<String> billList = new ArrayList<>(billNos.size());
        for (int i = 0; i < billNos.size(); i++) {
            billList.add(billNos.getString(i));
        }
        String systemCode = param.getString("sysSource");
        // Bills are matched by number and source system together, so a bill number that exists
        // only under another source is reported as not existing.
        QFilter filter1 = new QFilter("billno", "in", billNos);
        QFilter filter2 = new QFilter("systemsource", "=", systemCode);
        DynamicObjectCollection collect = QueryServiceHelper.query("sim_original_bill", "id,confirmstate,billno", new QFilter[]{filter1, filter2});
        List<Long> billIdList = new ArrayList<>(collect.size());
        // Keyed by bill number; if two rows share a number, the last one read wins.
        Map<String, String> statusMap = new HashMap<>(collect.size());
        for (DynamicObject billObj : collect) {
            billIdList.add(billObj.getLong("id"));
            statusMap.put(billObj.getString("billno"), billObj.getString("confirmstate"));
        }
        // 校验未完成审核发起开票
        for (String billNo : billList) {
            // For billNos ["A","B"], where A has confirm state "1" and B is absent, the loop fails
            // on A with the status message and never reaches B.
            String status = statusMap.get(billNo);
            if (status == null) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("单据[%1$s]不存在", "BillCreateServiceImpl_1", "imc-sim-webapi"), billNo));
            } else if (!status.equals("0")) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("单据[%1$s]状态非未申请状态", "BillCreateServiceImpl_2", "imc-sim-webapi"), billNo));
            }
        }
        // Loads the full entities by id, because the query above only fetched id, state and
        // number.
        DynamicObject[] objs = BusinessDataServiceHelper.load(billIdList.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
        //根据组织给定默认设备信息
        Map<Long, String> orgJqbhs = new HashMap<>();
        // The same request-level buyer and invoice values are written onto every bill, overwriting
        // what the bill held before.
        for (DynamicObject obj : objs) {
            obj.set("buyertaxno", param.getString("buyerTaxpayerId"));
            obj.set("buyername", param.getString("buyerName"));
            obj.set("buyerphone", param.getString("buyerRecipientPhone"));
            obj.set("buyeremail", param.getString("buyerRecipientMail"));
            obj.set("buyerproperty", param.getString("buyerProperty"));
            obj.set("buyeraddr", param.getString("buyerAddressAndTel"));
            obj.set("buyerbank", param.getString("buyerBankAndAccount"));
            // 增补发票种类字段
            String invoiceType = param.getString("invoiceType");
            obj.set("invoicetype", invoiceType);
            obj.set("invoiceremark", param.getString("remark"));
            obj.set("wxid", param.getString("userId"));
            // 电子发票不处理机器编号
            if (!InvoiceUtils.isAllEInvoice(invoiceType)) {
                // 纸质防伪票未传入机器编号时进行处理
                if (StringUtils.isBlank(obj.getString("jqbh"))) {
                    Object orgDefaultJqbh = getOrgDefaultJqbh(obj, orgJqbhs);
                    if (kd.bos.dataentity.utils.StringUtils.isBlank(orgDefaultJqbh)) {
                        // Returns on the first bill without a device. Bills already changed in
                        // memory are not saved here, and nothing is issued.
                        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("单据[%1$s]的销方信息未维护设备信息", "BillCreateServiceImpl_1", "imc-sim-webapi"), obj.getString("billno")));
                    } else {
                        obj.set("jqbh", orgDefaultJqbh);
                    }
                }
            }
        }
        IssueInvoiceControlHelper.issueInvoice(objs, 1, true, true);
        return ResponseVo.success(ResManager.loadKDString("提交成功", "BillCreateServiceImpl_3", "imc-sim-webapi"));
    }

    /**
     * Returns the cached or looked-up default device number for the bill's organization, or ""
     * when the organization has none. A missing device is cached as the emptyJqbh marker, which is
     * not blank, so later bills of that organization skip the lookup. For example, with two bills
     * from one organization that has no device, the first call queries and caches the marker, and
     * the second call reads the cache; both return "".
     */
    private Object getOrgDefaultJqbh(DynamicObject obj, Map<Long, String> orgJqbhs) {
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("orgid"));
        String jqbh = orgJqbhs.get(orgId);
        if (StringUtils.isBlank(jqbh)) {
            DynamicObject defaultDev = EquipmentUtil.getDefaultDev(orgId);
            if (defaultDev != null) {
                jqbh = defaultDev.getString("equipmentno");
            } else {
                jqbh = emptyJqbh;
            }
        }
        orgJqbhs.put(orgId, jqbh);
        // Turns the marker back into "", so the caller's blank check reports the missing device.
        return emptyJqbh.equals(jqbh) ? "" : jqbh;
    }

}
