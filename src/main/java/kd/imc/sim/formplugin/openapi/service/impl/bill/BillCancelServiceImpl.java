/*
 * Handles an open-API request to void the paper invoices issued under one source bill number. The
 * JSON payload is parsed into a BillCancelVo, and then the canceler and the reason are checked
 * against GBK rules and byte limits. The invoices for the bill are loaded and each one is checked.
 * Usable invoices are collected, along with their organization ids. Red invoices are cancelled if
 * any are found; otherwise all collected invoices are cancelled. The invoices are marked as
 * submitted synchronously, and the actual cancellation runs later on a pool thread, so a success
 * reply means the batch was queued, not that it finished.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.InvoiceCancelHelper;
import kd.imc.sim.common.vo.BillCancelVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.helper.BillHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据作废接口实现类
 */
public class BillCancelServiceImpl implements OpenApiService {
    /**
     * Used only to log a payload that fails JSON parsing.
     */
    private static final Log LOG = LogFactory.getLog(BillCancelServiceImpl.class);

    /**
     * Runs each check in order and returns the first failure response, so only one error is
     * reported per call even if several inputs are wrong.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        BillCancelVo cancelVo;
        try {
            // Any exception from parsing is reported as the generic invalid-data error; a parse
            // that yields null is caught by the next check instead.
            cancelVo = JSON.parseObject(requestVo.getData(), BillCancelVo.class);
        } catch (Exception e) {
            LOG.error(ResManager.loadKDString("传入参数不合法", "BillCancelServiceImpl_0", "imc-sim-webapi"), e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入作废业务数据不合法", "BillCancelServiceImpl_1", "imc-sim-webapi"));
        }
        if (null == cancelVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入作废业务数据不合法", "BillCancelServiceImpl_1", "imc-sim-webapi"));
        }
        // The bill number is checked before the canceler, so a request missing both gets code
        // 100301.
        if (StringUtils.isEmpty(cancelVo.getBillNo())) {
            return ResponseVo.fail("100301", ResManager.loadKDString("单据编号不能为空", "BillCancelServiceImpl_2", "imc-sim-webapi"));
        }

        if (StringUtils.isEmpty(cancelVo.getCanceler())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), ResManager.loadKDString("发票作废人未传入值", "BillCancelServiceImpl_3", "imc-sim-webapi"));
        }

        // 作废人校验
        if (!GBKUtils.checkValidGbk(cancelVo.getCanceler())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废人[%s]包含非GBK编码字符", "BillCancelServiceImpl_4", "imc-sim-webapi"), cancelVo.getCanceler()));
        }
        // The limit counts GBK bytes, not characters: five Chinese characters (two bytes each)
        // give 10 and pass, while six give 12 and fail.
        if (GBKUtils.getGBKLength(cancelVo.getCanceler()) > 10) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废人[%s]超过最大字符长度10字节", "BillCancelServiceImpl_5", "imc-sim-webapi"), cancelVo.getCanceler()));
        }

        // 校验原因
        if (!GBKUtils.checkValidGbk(cancelVo.getAbolishReason())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废原因[%s]包含非GBK编码字符", "BillCancelServiceImpl_6", "imc-sim-webapi"), cancelVo.getAbolishReason()));
        }
        if (GBKUtils.getGBKLength(cancelVo.getAbolishReason()) > 40) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废原因[%s]超过最大字符长度20字符", "BillCancelServiceImpl_7", "imc-sim-webapi"), cancelVo.getAbolishReason()));
        }
        // 校验单据状态
        List<DynamicObject> invObjList;
        try {
            // The optional orgCode is passed with the bill number, and a MsgException from the
            // lookup becomes code 100401 with its own message.
            invObjList = BillHelper.getInvoiceListByBillNo(cancelVo.getBillNo(), cancelVo.getOrgCode());
        } catch (MsgException msgException) {
            return ResponseVo.fail("100401", msgException.getErrorMsg());
        }
        // Holds the invoices that pass the status filter below; only these are considered for
        // cancellation.
        List<DynamicObject> invoiceList = new ArrayList<>();
        //增加分组校验

        HashSet<Long> hashSet = new HashSet<>();

        // Reason codes accepted when an invoice is an e-paper invoice.
        ImmutableSet<String> elePaperCancelReason = ImmutableSet.of("01", "03", "04", "05");

        //校验销方税号
        for (DynamicObject invoiceDynamicObject : invObjList) {
            // Seller tax id is compared only when the request supplies one.
            if (!StringUtils.isBlank(cancelVo.getSellerTaxpayerId()) && !invoiceDynamicObject.getString("salertaxno").equals(cancelVo.getSellerTaxpayerId())) {
                return ResponseVo.fail("100402", ResManager.loadKDString("销方税号和单据下的发票税号不一致", "BillCancelServiceImpl_8", "imc-sim-webapi"));
            }

            if (!InvoiceUtils.isPaperInvoice(invoiceDynamicObject.getString("invoicetype"))) {
                return ResponseVo.fail("100404", String.format(ResManager.loadKDString("单据编号%s下的发票是电子发票，无法进行作废", "BillCancelServiceImpl_9", "imc-sim-webapi"), cancelVo.getBillNo()));
            }

            // Candidate rule: invoice status not "6" and issue status equal to the ok code.
            // Because cancellation first moves issue status to submit, a repeated request will not
            // pick up the same invoices again.
            if (!"6".equals(invoiceDynamicObject.getString("invoicestatus")) && IssueStatusEnum.ok.getCode().equals(invoiceDynamicObject.getString("issuestatus"))) {
                invoiceList.add(invoiceDynamicObject);
            }

            //判断防伪设备是否可用
            if (EquipmentHelper.isDisableJQBH(invoiceDynamicObject.getString("salertaxno"), invoiceDynamicObject.getString("jqbh"))) {
                return ResponseVo.fail("100405", String.format(ResManager.loadKDString("单据编号%s下的发票所关联的发票的设备已经禁用，无法进行作废", "BillCancelServiceImpl_10", "imc-sim-webapi"), cancelVo.getBillNo()));
            }

            //数电票作废原因校验
            if (AllEleAuthHelper.isElePaper(invoiceDynamicObject.getString("iselepaper")) && !elePaperCancelReason.contains(cancelVo.getAbolishReason())) {
                return ResponseVo.fail("100407", ResManager.loadKDString("单据所开发票为数电纸票，数电纸票作废时，作废原因必填，开票有误、服务终止、销货退回、其他。", "BillCancelServiceImpl_11", "imc-sim-webapi"));
            }

            // Every invoice is expected to carry an organization reference here.
            hashSet.add(invoiceDynamicObject.getDynamicObject("orgid").getLong("id"));
        }

        // An empty invoice list also gives a set size of 0 and fails here when orgCode is blank;
        // with orgCode given, an empty list falls through to the 100303 check.
        if (hashSet.size() != 1 && StringUtils.isBlank(cancelVo.getOrgCode())) {
            return ResponseVo.fail("100402", String.format(ResManager.loadKDString("单据编号%s存在不同组织，需要传入orgCode", "BillCancelServiceImpl_12", "imc-sim-webapi"), cancelVo.getBillNo()));
        }

        if (invoiceList.isEmpty()) {
            return ResponseVo.fail("100303", String.format(ResManager.loadKDString("单据编号%s无可作废的发票", "BillCancelServiceImpl_13", "imc-sim-webapi"), cancelVo.getBillNo()));
        }
        // 过滤出红字发票，检查是否存在未作废蓝字发票
        List<DynamicObject> redInvoiceList = new ArrayList<>();
        // Splits candidates into red invoices, and the red invoices found for blue ones with
        // status "3".
        for (DynamicObject invoiceDynamicObject : invoiceList) {
            // 红票且为已开具状态可以直接作废
            if (!StringUtils.isEmpty(invoiceDynamicObject.getString("originalinvoicecode"))) {
                redInvoiceList.add(invoiceDynamicObject);
            } else if ("3".equals(invoiceDynamicObject.getString("invoicestatus"))) {
                // 蓝票已经部分开具，需要检查下分票中的红字发票
                QFilter qFilter = new QFilter("originalinvoicecode", "=", invoiceDynamicObject.getString("invoicecode"));
                qFilter.and("originalinvoiceno", "=", invoiceDynamicObject.getString("invoiceno"));
                DynamicObject redObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), qFilter.toArray());
                if (redObj != null) {
                    redInvoiceList.add(redObj);
                }
            }
        }
        // When any red invoice is found, only the red ones are cancelled in this call and the blue
        // candidates stay untouched. For example, a blue invoice with status "3" plus its red
        // counterpart leads to cancelling only the red one.
        if (redInvoiceList.isEmpty()) {
            executeBatchCancelInvoice(invoiceList, cancelVo);
        } else {
            executeBatchCancelInvoice(redInvoiceList, cancelVo);
        }

        return ResponseVo.success(ResManager.loadKDString("批量作废提交成功", "BillCancelServiceImpl_14", "imc-sim-webapi"));
    }

    /**
     * Captures the caller's request context before switching threads, because the pool thread
     * needs it to run the cancel helper as the same user and tenant.
     */
    private void executeBatchCancelInvoice(List<DynamicObject> invoiceList, BillCancelVo cancelVo) {
        RequestContext context = RequestContext.get();
        //先把发票的开票状态修改为已提交给税局发票状态
        for (DynamicObject invoice : invoiceList) {
            // The status change is saved before the async work starts, so the invoices already
            // show as submitted when the API replies.
            invoice.set("issuestatus", IssueStatusEnum.submit.getCode());
        }
        ImcSaveServiceHelper.update(invoiceList);
        // The task runs once on the pool. It installs the captured context and cancels the
        // invoices one at a time, in list order, with the same canceler and reason.
        ThreadPools.executeOnceIncludeRequestContext("imc_executeBatchCancelInvoice", () -> {
            // 异步逐张作废发票
            RequestContext.copyAndSet(context);
            for (DynamicObject invoice : invoiceList) {
                InvoiceCancelHelper.cancelInvoice(invoice, cancelVo.getCanceler(), cancelVo.getAbolishReason());
            }
        });
    }
}
