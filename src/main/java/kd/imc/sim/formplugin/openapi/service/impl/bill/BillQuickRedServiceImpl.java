/*
 * Red-reverses the ordinary tax-control invoices issued under one bill number in a single open-API
 * call. Every invoice returned by BillHelper is checked first; any disallowed invoice rejects the
 * whole request before anything is built or saved. putRedInvoiceData turns each eligible blue
 * invoice into a pending red invoice and records the org id of each invoice it records, and these
 * org ids drive the multi-org check. The red invoices are saved inside a transaction and, once
 * that block has closed, are pushed to the issuing message queue.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.vo.BillQuickRedVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;
import kd.imc.sim.formplugin.openapi.helper.BillHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

public class BillQuickRedServiceImpl implements OpenApiService {

    private static final Log LOG = LogFactory.getLog(BillQuickRedServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        BillQuickRedVo billQuickRedVo;
        // Malformed JSON is logged and reported with a generic error code instead of propagating
        // the parser exception.
        try {
            billQuickRedVo = JSON.parseObject(requestVo.getData(), BillQuickRedVo.class);
        } catch (Exception e) {
            LOG.error("传入参数不合法", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入业务数据不合法", "BillQuickRedServiceImpl_1", "imc-sim-webapi", new Object[0]));
        }
        if (StringUtils.isEmpty(billQuickRedVo.getBillNo())) {
            return ResponseVo.fail("100301", ResManager.loadKDString("单据编号不能为空", "BillQuickRedServiceImpl_2", "imc-sim-webapi", new Object[0]));
        }
        List<DynamicObject> invObjList;
        try {
            // The orgCode may be empty here. A MsgException from the lookup is passed back to the
            // caller as its own error message under code 100401.
            invObjList = BillHelper.getInvoiceListByBillNo(billQuickRedVo.getBillNo(), billQuickRedVo.getOrgCode());
        } catch (MsgException msgException) {
            return ResponseVo.fail("100401", msgException.getErrorMsg());
        }
        // redList collects the red invoices to save, and hashSet collects org ids so that bills
        // spanning several orgs can be detected after the loop.
        List<DynamicObject> redList = new ArrayList<>();
        HashSet<Long> hashSet = new HashSet<>();
        // The checks run per invoice in a fixed order, and the first failing invoice ends the
        // request. Red invoices are built only for invoices that passed every check up to that
        // point.
        for (DynamicObject invoiceDynamicObject : invObjList) {
            //仅支持税控普通发票
            String invoiceType = invoiceDynamicObject.getString("invoicetype");
            if (InvoiceUtils.isSpecialInvoice(invoiceType) || InvoiceUtils.isAllEInvoice(invoiceType)) {
                return ResponseVo.fail("100401", ResManager.loadKDString("单据快速红冲仅支持税控普通发票", "BillQuickRedServiceImpl_3", "imc-sim-webapi", new Object[0]));
            }
            //判断是否是数电纸质
            if (AllEleAuthHelper.isElePaper(invoiceDynamicObject.getString("iselepaper"))) {
                return ResponseVo.fail("100406", ResManager.loadKDString("暂不支持快速红冲数电纸票", "BillQuickRedServiceImpl_4", "imc-sim-webapi", new Object[0]));
            }
            //判断是否是纸质专用发票
            if (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceDynamicObject.getString("invoicetype"))) {
                return ResponseVo.fail("100401", ResManager.loadKDString("快速红冲专用发票，需要指定原蓝票代码号码并填写红字信息表编号，请使用发票快速红冲接口", "BillQuickRedServiceImpl_5", "imc-sim-webapi", new Object[0]));
            }
            //传入的销方纳税人识别号和单据下的发票纳税号不一致
            if (!StringUtils.isBlank(billQuickRedVo.getSellerTaxpayerId()) && !invoiceDynamicObject.getString("salertaxno").equals(billQuickRedVo.getSellerTaxpayerId())) {
                return ResponseVo.fail("100402", ResManager.loadKDString("销方税号和单据下的发票税号不一致", "BillQuickRedServiceImpl_6", "imc-sim-webapi", new Object[0]));
            }
            //判断是否是红票
            if (IssueType.RED_INVOICE.getTypeCode().equals(invoiceDynamicObject.getString("issuetype"))) {
                return ResponseVo.fail("100404", String.format(ResManager.loadKDString("单据编号%s下的发票是红票，无法进行红冲", "BillQuickRedServiceImpl_7", "imc-sim-webapi", new Object[0]), billQuickRedVo.getBillNo()));
            }
            // 判断设备是否可用
            String jqbh = invoiceDynamicObject.getString("jqbh");
            String sellerTaxNo = invoiceDynamicObject.getString("salertaxno");
            // The device is looked up by the invoice's seller tax number plus its jqbh value.
            if (EquipmentHelper.isDisableJQBH(sellerTaxNo, jqbh)) {
                return ResponseVo.fail("100405", String.format(ResManager.loadKDString("单据编号%s下的发票所关联的发票的设备已经禁用，无法进行红冲", "BillQuickRedServiceImpl_8", "imc-sim-webapi", new Object[0]), billQuickRedVo.getBillNo()));
            }
            putRedInvoiceData(billQuickRedVo, redList, hashSet, invoiceDynamicObject);
        }
        //组织超过1个
        if (hashSet.size() > 1 && StringUtils.isBlank(billQuickRedVo.getOrgCode())) {
            // This fails only when the invoices span more than one org id and the caller gave no
            // orgCode to narrow the lookup.
            return ResponseVo.fail("100402", String.format(ResManager.loadKDString("单据编号%s存在不同组织，需要传入orgCode", "BillQuickRedServiceImpl_9", "imc-sim-webapi", new Object[0]), billQuickRedVo.getBillNo()));
        }
        // This is empty when every invoice passed the checks but none met putRedInvoiceData's
        // eligibility conditions.
        if (redList.isEmpty()) {
            return ResponseVo.fail("100303", String.format(ResManager.loadKDString("单据编号%s无可红冲的发票", "BillQuickRedServiceImpl_10", "imc-sim-webapi", new Object[0]), billQuickRedVo.getBillNo()));
        }

        //提交保存
        try (TXHandle h1 = TX.required()) {
            // A save exception marks the transaction for rollback and returns its message, so the
            // queue submission below is never reached.
            try {
                //保存发票
                ImcSaveServiceHelper.save(redList);
            } catch (Exception e) {
                h1.markRollback();
                LOG.error("单据快速红冲 保存待开异常", e);
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
            }
        }
        //推送给内部队列
        try {
            // Submission starts only after the transaction block has closed. A queue failure
            // returns an error with the exception message.
            LOG.info("单据快速红冲，waitInvoiceList " + redList.size());
            IssueInvoiceMqHelper.submitInvoice2MQ(redList.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            LOG.error("单据快速红冲，推入mq异常", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        }
        return ResponseVo.success(ResManager.loadKDString("单据批量红冲提交成功", "BillQuickRedServiceImpl_14", "imc-sim-webapi", new Object[0]));
    }

    /**
     * Builds a red invoice only when the blue invoice's invoicestatus is "0", its issuestatus is
     * IssueStatusEnum.ok's code and it has no originalinvoicecode. Ineligible invoices are skipped
     * but still have their org id recorded.
     */
    private void putRedInvoiceData(BillQuickRedVo billQuickRedVo, List<DynamicObject> redList, HashSet<Long> hashSet, DynamicObject invoiceDynamicObject) {
        //发票有效，且无原发票代码

        if ("0".equals(invoiceDynamicObject.getString("invoicestatus"))
                && StringUtils.isEmpty(invoiceDynamicObject.getString("originalinvoicecode"))
                && IssueStatusEnum.ok.getCode().equals(invoiceDynamicObject.getString("issuestatus"))) {
            //生成红票
            DynamicObject redDynamicObject = RedInvoiceUtil.blueInvoiceConvertToRed(invoiceDynamicObject);
            // If the converted record's issuestatus is not IssueStatusEnum.none, it is discarded,
            // and this return also skips recording the org id.
            if (!IssueStatusEnum.none.getCode().equals(redDynamicObject.getString("issuestatus"))) {
                return;
            }
            // The caller's reason is kept only if it is one of RedReasonEnum's codes. A missing or
            // unrecognised value falls back to "2".
            if (!StringUtils.isEmpty(billQuickRedVo.getRedReason()) && RedReasonEnum.getAllTypeCode().contains(billQuickRedVo.getRedReason())) {
                redDynamicObject.set("redreason", billQuickRedVo.getRedReason());
            } else {
                redDynamicObject.set("redreason", "2");
            }
            // A blank drawer leaves whatever drawer the conversion produced.
            if (!StringUtils.isBlank(billQuickRedVo.getDrawer())) {
                redDynamicObject.set("drawer", billQuickRedVo.getDrawer());
            }
            // Marking the record as submitted before saving is what the queue consumer later picks
            // up.
            redDynamicObject.set("issuestatus", IssueStatusEnum.submit.getCode());
            redList.add(redDynamicObject);

        }
        // The org id is read as a Long, so invoices sharing an org add only one entry to the set.
        hashSet.add(DynamicObjectUtil.getDynamicObjectLongValue(invoiceDynamicObject.get("orgid")));
    }
}
