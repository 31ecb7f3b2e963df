/*
 * Handles an open-API request to issue a red (reversing) invoice against an existing blue invoice,
 * by full reversal from detail lines, partial reversal, reversal by blue invoice number, or
 * reversal from an existing red confirmation bill. processer validates the request and returns
 * early when a red invoice already exists for the same serial number. It then resolves the seller
 * and the blue invoice, downloading the invoice when it is not stored locally, and routes to one
 * of the private paths. Most paths build or load a sim_red_confirm_bill, turn it into a new
 * sim_vatinvoice red invoice, check issuing permission and, outside the lqpt channel, login state,
 * then save the invoice and queue it through IssueInvoiceMqHelper. Failures come back either as a
 * failed ApiResult or as a thrown MsgException, depending on the branch.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.ShowTipsConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;
import kd.imc.sim.formplugin.openapi.constant.AllESpecialType;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestDTO;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestItemsDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.openapi.service.impl.alle.constant.EInvoiceErrCodeEnum;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.ApiRedService;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.PartRedService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 数电快捷红冲
 */
public class AllEQuickRedInvoiceServiceImpl implements OpenApiService {

    private static final Log log = LogFactory.getLog(AllEQuickRedInvoiceServiceImpl.class);

    /**
     * Validation order matters: the serial-number duplicate check runs before the seller lookup
     * and the blue invoice lookup, so a repeated request is answered from the stored red invoice
     * without touching anything else. Routing then goes: detail lines without a confirmation
     * number or gov uuid lead to full or partial reversal; the lqpt channel with a confirmation
     * number downloads from lqpt; neither identifier reverses by blue number; otherwise a local
     * confirmation bill is used.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        // A null request is rejected before any parsing.
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "AllEQuickRedInvoiceServiceImpl_0",
                    "imc-sim-webapi", new Object[0]));
        }
        AllEQuickRedRequestDTO allEQuickRedRequestDTO = JSON.parseObject(requestVo.getData(), AllEQuickRedRequestDTO.class);
        log.info("数电快捷红冲请求的参数为：{}", JSON.toJSONString(allEQuickRedRequestDTO));
        // The serial number becomes the billno that existWaitInvoice matches on, and it is stamped
        // onto the bills created later.
        String billNo = allEQuickRedRequestDTO.getSerialNo();
        if (StringUtils.isEmpty(billNo)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("流水号不能为空", "AllEQuickRedInvoiceServiceImpl_1",
                    "imc-sim-webapi", new Object[0]));
        }
        // When invoiceNum is given it overrides invoiceNo, so the blue invoice lookups below use
        // it. The mismatch check against the confirmation bill further down reads invoiceNum
        // directly.
        if (StringUtils.isNotEmpty(allEQuickRedRequestDTO.getInvoiceNum())) {
            allEQuickRedRequestDTO.setInvoiceNo(allEQuickRedRequestDTO.getInvoiceNum());
        }
        // Only these two invoice type codes are accepted. Guava's contains returns false for null,
        // so a missing type also fails here.
        ImmutableSet<String> keySet = ImmutableSet.of("01", "02");
        if (!keySet.contains(allEQuickRedRequestDTO.getInvoiceType())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("发票种类不正确", "AllEQuickRedInvoiceServiceImpl_2",
                    "imc-sim-webapi", new Object[0]));
        }
        //判断是否待发送
        ApiResult existResult = existWaitInvoice(billNo);
        // A non-null result means a red invoice already exists for this serial number. That result
        // is returned as is, and it can be a success after a resubmission.
        if (existResult != null) {
            return existResult;
        }
        // getSaleInfo throws MsgException when neither org code nor tax number is given, so that
        // error surfaces before the red reason and invoice number checks below.
        SaleInfo saleInfo = getSaleInfo(allEQuickRedRequestDTO.getOrgCode(), allEQuickRedRequestDTO.getSellerTaxpayerId());
        if (StringUtils.isEmpty(allEQuickRedRequestDTO.getRedReason())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("红冲原因不能为空",
                    "AllEQuickRedInvoiceServiceImpl_3", "imc-sim-webapi", new Object[0]));
        }
        if (StringUtils.isEmpty(allEQuickRedRequestDTO.getInvoiceNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("发票号码不能为空",
                    "AllEQuickRedInvoiceServiceImpl_4", "imc-sim-webapi", new Object[0]));
        }
        //先判断本地是否存在该发票
        DynamicObject blueInvoiceDO = ApiRedService.queryBlueInvoice(allEQuickRedRequestDTO.getInvoiceCode(),
                allEQuickRedRequestDTO.getInvoiceNo());
        // When the invoice is absent locally it is downloaded for the seller's org. A non-null
        // result from downloadBlueInvoice means the download failed; otherwise the lookup is
        // repeated to pick up the stored copy.
        if (blueInvoiceDO == null) {
            // 本地不存在-下载
            ApiResult apiResult = ApiRedService.downloadBlueInvoice(saleInfo.getOrgId(), allEQuickRedRequestDTO);
            if (apiResult != null) {
                //下载失败
                return apiResult;
            } else {
                blueInvoiceDO = ApiRedService.queryBlueInvoice(allEQuickRedRequestDTO.getInvoiceCode(), allEQuickRedRequestDTO.getInvoiceNo());
            }
        } else {
            //本地存在的需要检查销方的登录态
            if (!EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo())) {
                // 乐企渠道不需要检查登录态
                ApiResult result = ApiAllEHelper.alleLoginCheck(saleInfo.getSaleTaxNo(), false);
                if (result != null) {
                    return result;
                }
            }

            // The blue invoice must belong to the resolved seller. Its salertaxno has to equal the
            // seller tax number exactly.
            if (!saleInfo.getSaleTaxNo().equals(blueInvoiceDO.getString("salertaxno"))) {
                //发票号码存在，但是当前销方不是发票的销方
                return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20028.getCode(), EInvoiceErrCodeEnum.AllE_RED_20028.getMsg());
            }
        }

        if (blueInvoiceDO == null) {
            return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20026.getCode(), EInvoiceErrCodeEnum.AllE_RED_20026.getMsg());
        }

        //查验发票的用途和类型是不是一致的
        String blueInvoiceType = blueInvoiceDO.getString("invoicetype");
        if (InvoiceType.ALL_E_NORMAL.getLqptCode().equals(allEQuickRedRequestDTO.getInvoiceType())) {
            //普票
            ImmutableSet<String> blueSets = ImmutableSet.of("004", "028", "08xd");
            if (blueSets.contains(blueInvoiceType)) {
                return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20029.getCode(), EInvoiceErrCodeEnum.AllE_RED_20029.getMsg());
            }
        } else if (InvoiceType.ALL_E_SPECIAL.getLqptCode().equals(allEQuickRedRequestDTO.getInvoiceType())) {
            //专票
            ImmutableSet<String> blueSets = ImmutableSet.of("007", "026", "10xdp");
            if (blueSets.contains(blueInvoiceType)) {
                return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20030.getCode(), EInvoiceErrCodeEnum.AllE_RED_20030.getMsg());
            }

        }

        //红冲内容
        List<AllEQuickRedRequestItemsDTO> itemsList = allEQuickRedRequestDTO.getInvoiceDetail();
        // The detail-line path is taken only when neither a confirmation bill number nor a gov
        // uuid is supplied and the item list is non-empty. An empty or null item list falls
        // through to the routing further down.
        if ((StringUtils.isEmpty(allEQuickRedRequestDTO.getRedInfoBillNo())
                &&  StringUtils.isEmpty(allEQuickRedRequestDTO.getGovRedConfirmBillUuid()))) {
            if (itemsList != null && !itemsList.isEmpty()) {
                //判断可红冲的余额
                BigDecimal limitRed = blueInvoiceDO.getBigDecimal("remainredamount");
                // A zero remaining reversible amount means the blue invoice has nothing left to
                // reverse.
                if (MathUtils.isZero(limitRed)) {
                    return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20025.getCode(), EInvoiceErrCodeEnum.AllE_RED_20025.getMsg());
                }
                //校验明细行，并将明细合计金额与传入的合计金额比对
                BigDecimal redTotalAmount = ApiRedService.checkRedItems(allEQuickRedRequestDTO.getInvoiceDetail());
                // The lines' total is compared by absolute value. For example, remaining 300
                // and lines of -500 give 300 < 500, so the request fails with 20019 and the
                // message shows 300.00.
                if (limitRed.compareTo(redTotalAmount.abs()) < 0) {
                    return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20019.getCode(), String.format(
                            ResManager.loadKDString("超过可红冲限额，剩余可红冲金额（不含税）为:%s",
                                    "AllEQuickRedInvoiceServiceImpl_5", "imc-sim-webapi", new Object[0]),
                            limitRed.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()));
                }
                if (!MathUtils.isZero(allEQuickRedRequestDTO.getTotalAmount()) && allEQuickRedRequestDTO.getTotalAmount().compareTo(redTotalAmount) != 0) {
                    return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20031.getCode(), EInvoiceErrCodeEnum.AllE_RED_20031.getMsg());
                }

                //全额红冲
                if (redTotalAmount.abs().compareTo(blueInvoiceDO.getBigDecimal("invoiceamount")) == 0) {
                    return quickRedConfirmByItems(blueInvoiceDO, requestVo.getBusinessSystemCode(), allEQuickRedRequestDTO, saleInfo);
                }
                //走部分红冲逻辑
                return new PartRedService().doPartRed(blueInvoiceDO, requestVo.getBusinessSystemCode(), allEQuickRedRequestDTO, saleInfo);
            }
        }

        //1.根据编号查询-判断是否乐企渠道
        boolean isLqpt = EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo());
        if (isLqpt && StringUtils.isNotEmpty(allEQuickRedRequestDTO.getRedInfoBillNo())) {
            //从乐企查询红字确认单数据
            return quickRedConfirmByLqNo(requestVo.getBusinessSystemCode(), saleInfo, allEQuickRedRequestDTO);
        }
        //2.未传红字确认单编号及税局uuid，根据原蓝票号码红冲
        if (!StringUtils.isNotEmpty(allEQuickRedRequestDTO.getRedInfoBillNo())
                && !StringUtils.isNotEmpty(allEQuickRedRequestDTO.getGovRedConfirmBillUuid())) {
            //再次判断是否部分红冲 部分红冲不能走全额
            checkAllRedAmount(blueInvoiceDO);
            return allEQuickRedInvoiceByInvoiceNo(requestVo.getBusinessSystemCode(), allEQuickRedRequestDTO, blueInvoiceDO);
        }

        //3.根据红字确认单编号或税局uuid查询本地红字确认单
        QFilter baseDataFilter = ImcBaseDataHelper.getRedConfirmFilter(saleInfo.getOrgId());
        if (StringUtils.isNotEmpty(allEQuickRedRequestDTO.getRedInfoBillNo())) {
            baseDataFilter.and("number", "=", allEQuickRedRequestDTO.getRedInfoBillNo());
        }
        if (StringUtils.isNotEmpty(allEQuickRedRequestDTO.getGovRedConfirmBillUuid())) {
            baseDataFilter.and("govuuid", "=", allEQuickRedRequestDTO.getGovRedConfirmBillUuid());
        }
        DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true), baseDataFilter.toArray());
        if (redConfirmBill == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数电红冲有误，请先新增红字确认单",
                    "AllEQuickRedInvoiceServiceImpl_6", "imc-sim-webapi", new Object[0]));
        }
        //如果传入了原蓝票号码，则判断是否和红字确认单上的原蓝票号码一致
        if (StringUtils.isNotEmpty(allEQuickRedRequestDTO.getInvoiceNum()) && !StringUtils.equals(redConfirmBill.getString("originalinvoiceno"), allEQuickRedRequestDTO.getInvoiceNum())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传输的原蓝票号码与存在的红字确认单原蓝票不一致，请检查数据",
                    "AllEQuickRedInvoiceServiceImpl_7", "imc-sim-webapi", new Object[0]));
        }
        return quickRedConfirmByNumber(requestVo.getBusinessSystemCode(), saleInfo, allEQuickRedRequestDTO, redConfirmBill);
    }

    /**
     * Rejects a full reversal in two cases: the blue invoicestatus is "3", or the remaining
     * reversible amount is non-zero and below invoiceamount. For example, invoiceamount 1000 with
     * remaining 600 throws 20019 showing 600.00. A remaining amount that is null or zero passes
     * this check.
     */
    private void checkAllRedAmount(DynamicObject blueInvoiceDO) {
        String invoiceStatus = blueInvoiceDO.getString("invoicestatus");
        if (StringUtils.equals(invoiceStatus, "3")) {
            throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20037.getCode(), EInvoiceErrCodeEnum.AllE_RED_20037.getMsg());
        }
        BigDecimal limitRed = blueInvoiceDO.getBigDecimal("remainredamount");
        BigDecimal invoiceAmount = blueInvoiceDO.getBigDecimal("invoiceamount");
        if (!MathUtils.isNullOrZero(limitRed) && limitRed.compareTo(invoiceAmount) < 0) {
            throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20019.getCode(), String.format(
              ResManager.loadKDString("原蓝票已被部分红冲，不可进行全额红冲，剩余可红冲金额（不含税）为:%s",
                "AllEQuickRedInvoiceServiceImpl_8", "imc-sim-webapi", new Object[0]),
              limitRed.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()));
        }
    }

    /**
     * The bill's own orderno is reused when present, otherwise a new UUID is assigned. The serial
     * number and system source are persisted before the status check, so even a rejected bill
     * keeps them.
     */
    private ApiResult quickRedConfirmByNumber(String systemCode, SaleInfo saleInfo, AllEQuickRedRequestDTO allEQuickRedRequestDTO, DynamicObject redConfirm) {
        String orderNo = StringUtils.isEmpty(redConfirm.getString("orderno")) ? UUID.randomUUID() : redConfirm.getString("orderno");
        redConfirm.set("orderno", orderNo);
        log.info("流水号为：{}", orderNo);
        redConfirm.set("billno", allEQuickRedRequestDTO.getSerialNo());
        redConfirm.set("systemsource", systemCode);
        SaveServiceHelper.update(new DynamicObject[]{redConfirm});
        String confirmStatus = redConfirm.getString("confirmstatus");
        // Only confirmation statuses accepted by isQuickRedByNumber may be submitted. Any other
        // status gets a failure built from the bill by createReturnFail.
        boolean isQuickRedByNumber = RedConfirmStatusEnum.isQuickRedByNumber(confirmStatus);
        if (!isQuickRedByNumber) {
            //不符合提交条件
            return ApiRedService.createReturnFail(redConfirm);
        }
        // A non-empty invoiceno on the confirmation bill means a red invoice has already been
        // issued from it.
        if (StringUtils.isNotEmpty(redConfirm.getString("invoiceno"))) {
            return ApiResult.fail(ResManager.loadKDString("该红字确认单已经开具发票，请检查数据", "AllEQuickRedInvoiceServiceImpl_9",
                    "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.NON_INV_CODE_NUM.getCode());
        }
        //符合提交条件
        DynamicObject org = TaxUtils.getOrgDynamicObject(saleInfo.getOrgId());
        DynamicObject redDynamicObject = redConfirmToInvoice(org, redConfirm, allEQuickRedRequestDTO);
        // The enterprise record is found by the red invoice's seller tax number. The empty
        // selector string loads the record without naming fields.
        DynamicObject epInfo = BusinessDataServiceHelper.loadSingle(
                "bdm_enterprise_baseinfo", "", new QFilter("number", "=", redDynamicObject.getString("salertaxno")).toArray());
        boolean isExist = ApiAllEHelper.checkIssueInvoicePermission(epInfo);
        if (!isExist) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ShowTipsConstant.TAXNO_UN_AUTH, redDynamicObject.getString("salertaxno")));
        }
        // Unlike the permission check, the login check is skipped for lqpt-channel sellers. A
        // failed login is turned into a thrown MsgException here instead of a returned result.
        if (!EnterpriseHelper.isLqptChannel(redDynamicObject.getString("salertaxno"))) {
            // 乐企渠道不需要检查登录态
            ApiResult result = ApiAllEHelper.alleLoginCheck(redDynamicObject.getString("salertaxno"), false);
            if (result != null) {
                throw new MsgException(result.getErrorCode(), result.getMessage());
            }
        }

        redDynamicObject.set("redreason", redConfirm.getString("redreason"));
        redDynamicObject.set("infocode", redConfirm.getString("number"));
        redDynamicObject.set("buyertype", "3");
        // redConfirmToInvoice already set datahash to the fixed value, so only a case-insensitive
        // "XKQJ" system code changes it to the callback interface code.
        if (StringUtils.equalsIgnoreCase(systemCode, "XKQJ")){
             redDynamicObject.set("datahash", OpenApiCallbackInterfaceCodeEnum.INVOICE_RED.getCode());
        }else {
            redDynamicObject.set("datahash", "ALLE.INVOICE.RED");
        }
        redDynamicObject.set("systemsource", systemCode);
        // The red invoice is stored before it is queued, so the issuing message refers to a saved
        // record.
        ImcSaveServiceHelper.save(redDynamicObject);

        IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{redDynamicObject});
        return ResponseVo.success(
                ResManager.loadKDString("提交红冲成功", "AllEQuickRedInvoiceServiceImpl_10", "imc-sim-webapi", new Object[0]));
    }

    /**
     * Queries lqpt for confirmation bills matching the seller and bill number, uses only the first
     * hit, and rebuilds the local bill from its detail. An invoice is then issued only when the
     * status allows it and no red invoice number exists yet.
     */
    private ApiResult quickRedConfirmByLqNo(String systemCode, SaleInfo saleInfo, AllEQuickRedRequestDTO allEQuickRedRequestDTO) {
        String redBillNo = allEQuickRedRequestDTO.getRedInfoBillNo();
        String billNo = allEQuickRedRequestDTO.getSerialNo();
        RedConfirmDownloadHeadRequest downloadRequest = new RedConfirmDownloadHeadRequest();
        downloadRequest.setYhjslx("0");
        downloadRequest.setXsfmc(saleInfo.getSaleName());
        downloadRequest.setXsfnsrsbh(saleInfo.getSaleTaxNo());
        downloadRequest.setHzfpxxqrdbh(redBillNo);
        downloadRequest.setNsrsbh(saleInfo.getSaleTaxNo());
        //查询乐企红字确认单列表
        RedConfirmDownloadHeadResponse downloadResponse = RedConfirmBillHelper.queryRedConfirmListByLq(downloadRequest);
        List<RedConfirmDownloadHeadItem> list = downloadResponse.getList();
        if (list != null && !list.isEmpty()) {
            //获取详细信息
            RedConfirmDetailRequest detailRequest = new RedConfirmDetailRequest();
            detailRequest.setNsrsbh(saleInfo.getSaleTaxNo());
            detailRequest.setXsfnsrsbh(saleInfo.getSaleTaxNo());
            detailRequest.setUuid(list.get(0).getUuid());
            RedConfirmDetailResponse detailResponse = RedConfirmBillHelper.queryRedConfirmDetailByLq(detailRequest);
            //本地存在编号一致的红字确认单则先删除
            QFilter filter = new QFilter("number", "=", detailResponse.getHzfpxxqrdbh());
            DynamicObject object = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true), filter.toArray());
            if (object != null) {
                log.info(String.format("删除已经存在的红字确认单数据：%s", detailResponse.getHzfpxxqrdbh()));
                QFilter deleteFilter = new QFilter("number", "=", detailResponse.getHzfpxxqrdbh());
                DeleteServiceHelper.delete("sim_red_confirm_bill", deleteFilter.toArray());
            }
            object = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
            object.set("orderno", UUID.randomUUID());
            // bean2DynamicObject fills the new bill from the detail response. The fields set
            // afterwards override or add to what it copied.
            DynamicObject redConfirm = DynamicObjectUtil.bean2DynamicObject(detailResponse, object);
            redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
            redConfirm.set("source", "4");
            redConfirm.set("systemsource", systemCode);
            redConfirm.set("enable", "1");
            redConfirm.set("status", "D");
            redConfirm.set("creator", RequestContext.get().getUserId());
            // The total is the sum of getHzcxje and getHzcxse. For example, 100 and 13 give 113.
            redConfirm.set("totalamount", detailResponse.getHzcxje().add(detailResponse.getHzcxse()));
            redConfirm.set("uploadstatus", "1");
            redConfirm.set("hsbz", "0");
            // 原蓝票票种代码：01专票、02普票
            String lzfppzDm = detailResponse.getLzfppzDm();
            // Any code other than "01" or "02" leaves invoicetype unset.
            if (StringUtils.equalsIgnoreCase(lzfppzDm, "01")) {
                redConfirm.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
            } else if (StringUtils.equalsIgnoreCase(lzfppzDm, "02")) {
                redConfirm.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
            }
            //标志 Y是 N否
            if (StringUtils.equalsIgnoreCase(detailResponse.getYkjhzfpbz(), "Y")) {
                redConfirm.set("issuestatus", "0");
            } else {
                redConfirm.set("issuestatus", "2");
            }

            if (StringUtils.isNotEmpty(detailResponse.getLzfppzDm())) {
                // For example, code "01" is stored as "lq01".
                redConfirm.set("originalinvoicetype", "lq" + detailResponse.getLzfppzDm());
            }
            // Each date is parsed only when the response supplies it, so absent dates stay unset.
            if (StringUtils.isNotEmpty(detailResponse.getLzkprq())) {
                redConfirm.set("originalissuetime", DateUtils.handleDate(detailResponse.getLzkprq()));
            }
            if (StringUtils.isNotEmpty(detailResponse.getLrrq())) {
                redConfirm.set("uploaddate", DateUtils.handleDate(detailResponse.getLrrq()));
            }
            if (StringUtils.isNotEmpty(detailResponse.getQrrq())) {
                redConfirm.set("confirmdate", DateUtils.handleDate(detailResponse.getQrrq()));
            }
            DynamicObject org = TaxUtils.getOrgDynamicObject(saleInfo.getOrgId());
            redConfirm.set("org", org);
            redConfirm.set("useorg", org);
            redConfirm.set("createorg", org);
            redConfirm.set("ctrlstrategy", "7");
            redConfirm.set("billno", billNo);
            // When the lqpt special type code is empty, originalspecialtype falls back to "00".
            redConfirm.set("specialtype", InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByLqCode(detailResponse.getLzfpTdyslxDm()));
            if (StringUtils.isEmpty(detailResponse.getLzfpTdyslxDm())) {
                redConfirm.set("originalspecialtype", "00");
            }
            // Lines get 1-based seq numbers. taxamount is amount plus tax, and taxunitprice is
            // taxamount divided by num at 8 places, half-up. For example, 100 + 13 with num 3
            // gives 113/3 = 37.66666667. A null or zero num leaves taxunitprice unset.
            DynamicObjectCollection invoiceItems = redConfirm.getDynamicObjectCollection("items");
            for (int i = 0; i < invoiceItems.size(); i++) {
                DynamicObject invoiceItem = invoiceItems.get(i);
                invoiceItem.set("seq", i + 1);
                BigDecimal amount = invoiceItem.getBigDecimal("amount");
                BigDecimal tax = invoiceItem.getBigDecimal("tax");
                BigDecimal taxAmount = amount.add(tax);
                invoiceItem.set("taxamount", taxAmount);
                BigDecimal num = invoiceItem.getBigDecimal("num");
                if (!MathUtils.isNullOrZero(num)) {
                    BigDecimal taxUnitPrice = taxAmount.divide(num, 8, BigDecimal.ROUND_HALF_UP);
                    invoiceItem.set("taxunitprice", taxUnitPrice);
                }

                invoiceItem.set("rowtype", "0");
                invoiceItem.set("taxpremark", "0");
            }
            OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                    "sim_red_confirm_bill", new DynamicObject[]{redConfirm}, null);
            // A failed save throws, so no invoice is produced from an unsaved bill.
            if (!operationResult.isSuccess()) {
                throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), OperationConstant.getErrorMsg(operationResult));
            }
            String confirmStatus = detailResponse.getHzqrxxztDm();
            // Only the NO_CONFIRM and ALL_CONFIRM statuses may proceed. An empty getHzfphm means
            // no red invoice has been issued for the bill yet.
            if (StringUtils.equals(confirmStatus, RedConfirmStatusEnum.NO_CONFIRM.getBillCode())
                    || StringUtils.equals(confirmStatus, RedConfirmStatusEnum.ALL_CONFIRM.getBillCode())) {
                if (StringUtils.isEmpty(detailResponse.getHzfphm())) {
                    DynamicObject redDynamicObject = redConfirmToInvoice(org, redConfirm, allEQuickRedRequestDTO);
                    DynamicObject epInfo = BusinessDataServiceHelper.loadSingle(
                            "bdm_enterprise_baseinfo", "", new QFilter("number", "=", redDynamicObject.getString("salertaxno")).toArray());
                    boolean isExist = ApiAllEHelper.checkIssueInvoicePermission(epInfo);
                    if (!isExist) {
                        throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ShowTipsConstant.TAXNO_UN_AUTH, redDynamicObject.getString("salertaxno")));
                    }
                    if (!EnterpriseHelper.isLqptChannel(redDynamicObject.getString("salertaxno"))) {
                        // 乐企渠道不需要检查登录态
                        ApiResult result = ApiAllEHelper.alleLoginCheck(redDynamicObject.getString("salertaxno"), false);
                        if (result != null) {
                            throw new MsgException(result.getErrorCode(), result.getMessage());
                        }
                    }

                    // The red reason comes from the response's getChyyDm. This path does not apply
                    // the "XKQJ" datahash switch.
                    redDynamicObject.set("redreason", detailResponse.getChyyDm());
                    redDynamicObject.set("infocode", detailResponse.getHzfpxxqrdbh());
                    redDynamicObject.set("buyertype", "3");

                    ImcSaveServiceHelper.save(redDynamicObject);
                    IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{redDynamicObject});
                    return ResponseVo.success(
                            ResManager.loadKDString("提交红冲成功",
                                    "AllEQuickRedInvoiceServiceImpl_10", "imc-sim-webapi", new Object[0]));
                }
                return ApiResult.fail(ResManager.loadKDString("该红字确认单已经开具发票，请检查数据", "AllEQuickRedInvoiceServiceImpl_9",
                        "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.NON_INV_CODE_NUM.getCode());
            }
            //不符合提交条件的
            return ApiRedService.createReturnFail(redConfirm);
        }
        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                ResManager.loadKDString("通过编号未查询到红字确认单信息", "AllEQuickRedInvoiceServiceImpl_11", "imc-sim-webapi", new Object[0]));
    }

    /**
     * Builds an unsaved red sim_vatinvoice from a confirmation bill. It copies the bill's fields,
     * then clears every issue result (code, number, check code, time, status) so the copy starts
     * as not issued. Seller and buyer address, bank and contact fields are taken from the request,
     * not from the bill.
     */
    private DynamicObject redConfirmToInvoice(DynamicObject org, DynamicObject redConfirm, AllEQuickRedRequestDTO requestDTO) {
        DynamicObject redDynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectUtil.copyDynamicObject(redConfirm, redDynamicObject);
        redDynamicObject.set("orgid", org);
        // The gov uuid doubles as the third-party serial number of the red invoice.
        redDynamicObject.set("thirdserialno", redConfirm.get("govuuid"));
        redDynamicObject.set("govuuid", redConfirm.get("govuuid"));
        redDynamicObject.set("infocode", redConfirm.getString("number"));
        redDynamicObject.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        redDynamicObject.set("createtime", new Date());
        redDynamicObject.set("invoicecode", "");
        redDynamicObject.set("invoiceno", "");
        redDynamicObject.set("checkcode", "");
        redDynamicObject.set("skm", "");
        redDynamicObject.set("issuetime", null);
        redDynamicObject.set("taxedtype", "0");
        redDynamicObject.set("invoicestatus", null);
        redDynamicObject.set("remark", "");
        redDynamicObject.set("issuewritebackstatus", "0");
        redDynamicObject.set("issuewritebackreason", "");
        redDynamicObject.set("abolishwritebackstatus", "0");
        redDynamicObject.set("issuestatus", IssueStatusEnum.none.getCode());
        redDynamicObject.set("invoicestatus", null);
        // Address and phone are trimmed, with null turned into empty, and then combined with
        // StringUtils.join. The bank fields below are built the same way.
        redDynamicObject.set("saleraddr", StringUtils.join(new String[]{StringUtils.trimToEmpty(requestDTO.getSellerAddress()),
                StringUtils.trimToEmpty(requestDTO.getSellerTel())}));
        redDynamicObject.set("salerbank", StringUtils.join(new String[]{StringUtils.trimToEmpty(requestDTO.getSellerBank()),
                StringUtils.trimToEmpty(requestDTO.getSellerBankAccount())}));
        redDynamicObject.set("buyeraddr", StringUtils.join(new String[]{StringUtils.trimToEmpty(requestDTO.getBuyerAddress()),
                StringUtils.trimToEmpty(requestDTO.getBuyerTel())}));
        redDynamicObject.set("buyerbank", StringUtils.join(new String[]{StringUtils.trimToEmpty(requestDTO.getBuyerBank()),
                StringUtils.trimToEmpty(requestDTO.getBuyerBankAccount())}));

        redDynamicObject.set("buyerphone", StringUtils.trimToEmpty(requestDTO.getBuyerRecipientPhone()));
        redDynamicObject.set("buyeremail", StringUtils.trimToEmpty(requestDTO.getBuyerRecipientMail()));
        // An empty buyer property defaults to "0".
        if (StringUtils.isEmpty(requestDTO.getBuyerProperty())) {
            redDynamicObject.set("buyerproperty", "0");
        } else {
            redDynamicObject.set("buyerproperty", requestDTO.getBuyerProperty());
        }

        redDynamicObject.set("datahash", "ALLE.INVOICE.RED");
        // A red invoice has nothing left to reverse, so both remaining amounts start at zero.
        redDynamicObject.set("remainredamount", BigDecimal.ZERO);
        redDynamicObject.set("canredtaxamount", BigDecimal.ZERO);
        return redDynamicObject;
    }

    /**
     * Full reversal from detail lines. It creates and saves a confirmation bill from the request,
     * submits it, and issues the red invoice only when the returned status needs no further
     * confirmation. The original issue time is required and must parse with the pattern
     * "yyyy-MM-dd HH:mm:ss". A parse error is logged and rethrown as ILLEGAL_PARAM.
     */
    private ApiResult quickRedConfirmByItems(DynamicObject blueInvoiceDO, String systemCode, AllEQuickRedRequestDTO quickRequest, SaleInfo saleInfo) {
        Date originalIssueTime = null;
        if (StringUtils.isEmpty(quickRequest.getOriginalIssueTime())) {
            throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("原蓝票开票日期不能为空", "AllEQuickRedInvoiceServiceImpl_12",
                    "imc-sim-webapi", new Object[0]));
        } else {
            try {
                originalIssueTime = DateUtils.stringToDate(quickRequest.getOriginalIssueTime(), "yyyy-MM-dd HH:mm:ss");
            } catch (Exception e) {
                log.error("时间格式转换异常", e);
                throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("原蓝票开票日期的时间格式必须为“YYYY-MM-DD HH:MM:SS”",
                        "AllEQuickRedInvoiceServiceImpl_13",
                        "imc-sim-webapi", new Object[0]));

            }
        }
        //1、生成一张红字确认单（数电）
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        DynamicObject org = TaxUtils.getOrgDynamicObject(saleInfo.getOrgId());
        // The request DTO is copied field by field into a new confirmation bill, and the sets that
        // follow fill system and org fields.
        DynamicObject redConfirm = DynamicObjectUtil.bean2DynamicObject(quickRequest, object);
        redConfirm.set("orderno", UUID.randomUUID());
        redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
        redConfirm.set("systemsource", systemCode);
        redConfirm.set("source", "4");
        redConfirm.set("enteridentity", "0");
        redConfirm.set("applicant", "2");
        // Without a seller taxpayer id, both seller name and tax number come from saleInfo. With
        // an id but no name, only the name is filled in.
        if (StringUtils.isEmpty(quickRequest.getSellerTaxpayerId())) {
            redConfirm.set("salername", saleInfo.getSaleName());
            redConfirm.set("salertaxno", saleInfo.getSaleTaxNo());
        } else {
            if (StringUtils.isEmpty(quickRequest.getSellerName())) {
                redConfirm.set("salername", saleInfo.getSaleName());
            }
        }
        redConfirm.set("enable", "1");
        redConfirm.set("status", "D");
        redConfirm.set("creator", RequestContext.get().getUserId());
        redConfirm.set("org", org);
        redConfirm.set("useorg", org);
        redConfirm.set("createorg", org);
        redConfirm.set("ctrlstrategy", "7");
        redConfirm.set("originalinvoicecode", quickRequest.getInvoiceCode());
        redConfirm.set("originalinvoiceno", quickRequest.getInvoiceNo());
        redConfirm.set("invoiceno", "");
        redConfirm.set("hsbz", "0");
        redConfirm.set("issuestatus", "2");
        redConfirm.set("uploadstatus", "0");
        redConfirm.set("redreason", quickRequest.getRedReason());
        // The request type code is mapped to the internal type code. Validation in processer
        // guarantees one of the two branches matches.
        if (StringUtils.equals(quickRequest.getInvoiceType(), InvoiceType.ALL_E_SPECIAL.getLqptCode())) {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
        } else if (StringUtils.equals(quickRequest.getInvoiceType(), InvoiceType.ALL_E_NORMAL.getLqptCode())) {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
        }
        //特殊票
        String specialType = StringUtils.isEmpty(quickRequest.getSpecialType()) ? "00" : quickRequest.getSpecialType();
        redConfirm.set("specialtype", InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByLqCode(quickRequest.getSpecialType()));
        redConfirm.set("originalspecialtype", StringUtils.isEmpty(specialType) ? "00" : specialType);
        redConfirm.set("originalissuetime", originalIssueTime);
        // Every case, including default, runs the same block.
        switch (specialType) {
            case AllESpecialType.ESTATE_LEASE:
            case AllESpecialType.BUILD:
            case AllESpecialType.ESTATE_SALE:
            default:
                {
                    DynamicObjectCollection itemsList = redConfirm.getDynamicObjectCollection("items");
                    //合计的各个值
                    BigDecimal totalAmount = BigDecimal.ZERO;
                    BigDecimal totalTaxAmount = BigDecimal.ZERO;
                    BigDecimal totalTax = BigDecimal.ZERO;
                    // For each line, taxamount is amount plus tax. The tax-inclusive unit price is
                    // unitprice × (1 + taxrate) at 8 places; for example, 10 at rate 0.13 gives
                    // 11.30000000. A null or zero rate copies unitprice, and a non-zero rate with
                    // a null or zero unitprice leaves it unset.
                    for (int i = 0; i < itemsList.size(); i++) {
                        DynamicObject itemObj = itemsList.get(i);
                        BigDecimal amount = itemObj.getBigDecimal("amount");
                        BigDecimal tax = itemObj.getBigDecimal("tax");
                        //含税的金额
                        BigDecimal taxAmount = amount.add(tax);
                        itemObj.set("taxamount", taxAmount);
                        BigDecimal unitPrice = itemObj.getBigDecimal("unitprice");
                        BigDecimal taxRate = itemObj.getBigDecimal("taxrate");
                        if (MathUtils.isNullOrZero(taxRate)) {
                            //无税率时含税单价等于不含税单价
                            itemObj.set("taxunitprice", unitPrice);
                        } else {
                            if (!MathUtils.isNullOrZero(unitPrice)) {
                                //有税率将不含税单价变成含税单价
                                BigDecimal taxUnitPrice = unitPrice.multiply(BigDecimal.ONE.add(taxRate)).setScale(8, BigDecimal.ROUND_HALF_UP);
                                itemObj.set("taxunitprice", taxUnitPrice);
                            }
                        }

                        //判断税收分类号
                        DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(itemObj.getString("goodscode"));
                        if (taxClassCode == null) {
                            throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_TAXRATE_CODE_NOT_FOUND.getCode(),
                                    String.format(ResManager.loadKDString("第%d行%s",
                                            "AllEQuickRedInvoiceServiceImpl_14", "imc-sim-webapi", new Object[0]),
                                            i + 1, ApiErrCodeEnum.ALLE_ITEM_TAXRATE_CODE_NOT_FOUND.getMsg()));
                        } else {
                            itemObj.set("goodsname", String.format("*%s*%s", taxClassCode.getString("simplename"), itemObj.getString("goodsname")));
                        }
                        totalAmount = totalAmount.add(amount);
                        totalTaxAmount = totalTaxAmount.add(taxAmount);
                        totalTax = totalTax.add(tax);
                    }
                    //判断头的值是否为0，如果为0，则直接赋值合计后的值就行了
                    if (MathUtils.isNullOrZero(redConfirm.getBigDecimal("invoiceamount"))) {
                        redConfirm.set("invoiceamount", totalAmount);
                    }
                    if (MathUtils.isNullOrZero(redConfirm.getBigDecimal("totalamount"))) {
                        redConfirm.set("totalamount", totalTaxAmount);
                    }
                    if (MathUtils.isNullOrZero(redConfirm.getBigDecimal("totaltax"))) {
                        redConfirm.set("totaltax", totalTax);
                    }
                    OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                            "sim_red_confirm_bill", new DynamicObject[]{redConfirm}, null);
                    if (!operationResult.isSuccess()) {
                        throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), OperationConstant.getErrorMsg(operationResult));
                    }

                    //2、生成红票，提交红字确认单
                    DynamicObject redDynamicObject = redConfirmToInvoice(org, redConfirm, quickRequest);
                    // A non-null result from submit is a failure and is returned unchanged.
                    ApiResult result = RedConfirmBillHelper.submit(redConfirm);
                    if (result != null) {
                        return result;
                    }

                    String confirmStatus = redConfirm.getString("confirmstatus");
                    // Only the NO_CONFIRM and ALL_CONFIRM statuses continue to issuing. Other
                    // statuses return a failure and leave the saved confirmation bill in place.
                    if (StringUtils.equals(confirmStatus, RedConfirmStatusEnum.NO_CONFIRM.getBillCode()) ||
                            StringUtils.equals(confirmStatus, RedConfirmStatusEnum.ALL_CONFIRM.getBillCode())) {
                        log.info("生成红字确认单，并且税局返回无需确认：{}", redConfirm.getString("number"));
                    } else {
                        //不符合提交条件的
                        return ApiRedService.createReturnFail(redConfirm);
                    }
                    DynamicObject epInfo = BusinessDataServiceHelper.loadSingle(
                            "bdm_enterprise_baseinfo", "", new QFilter("number", "=", redDynamicObject.getString("salertaxno")).toArray());
                    boolean isExist = ApiAllEHelper.checkIssueInvoicePermission(epInfo);
                    if (!isExist) {
                        throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ShowTipsConstant.TAXNO_UN_AUTH, redDynamicObject.getString("salertaxno")));
                    }
                    if (!EnterpriseHelper.isLqptChannel(redDynamicObject.getString("salertaxno"))) {
                        // 乐企渠道不需要检查登录态
                        ApiResult loginResult = ApiAllEHelper.alleLoginCheck(redDynamicObject.getString("salertaxno"), false);
                        if (loginResult != null) {
                            throw new MsgException(loginResult.getErrorCode(), loginResult.getMessage());
                        }
                    }
                    //3、保存红票并提交开具
                    redDynamicObject.set("redreason", redConfirm.get("redreason"));
                    redDynamicObject.set("infocode", redConfirm.get("number"));
                    redDynamicObject.set("buyertype", "3");
                    ImcSaveServiceHelper.save(redDynamicObject);
                    // The blue invoice is written back in the same step as the red invoice is
                    // saved, before the issue request is queued.
                    ImcSaveServiceHelper.update(blueInvoiceDO);
                    IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{redDynamicObject});
                    return ResponseVo.success(
                            ResManager.loadKDString("提交红冲成功", "AllEQuickRedInvoiceServiceImpl_10", "imc-sim-webapi", new Object[0]));
                }
        }
    }

    /**
     * Looks for a red invoice already recorded under this serial number. If it is not yet issued,
     * it is requeued after a login check outside the lqpt channel, and success is returned. If it
     * is issued, the serial number is reported as used. Null means no such invoice exists, and the
     * caller continues.
     */
    private ApiResult existWaitInvoice(String billNo) {
        QFilter filter = new QFilter("billno", "=", billNo);
        filter.and("issuetype", "=", IssueType.RED_INVOICE.getTypeCode());
        DynamicObject invoiceDO = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false), filter.toArray());
        if (invoiceDO != null) {
            String issueStatus = invoiceDO.getString("issuestatus");
            String issueType = invoiceDO.getString("issuetype");
            if (!StringUtils.equals(issueStatus, IssueStatusEnum.ok.getCode())) {
                // 未开具成功，重新提交开具
                // 检查登录态，处于未登录状态，终止提交
                if (!EnterpriseHelper.isLqptChannel(invoiceDO.getString("salertaxno"))) {
                    // 乐企渠道不需要检查登录态
                    ApiResult result = ApiAllEHelper.alleLoginCheck(invoiceDO.getString("salertaxno"), false);
                    if (result != null) {
                        return result;
                    }
                }

                IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{invoiceDO});
                return ResponseVo.success(
                        ResManager.loadKDString("提交红冲成功", "AllEQuickRedInvoiceServiceImpl_10", "imc-sim-webapi", new Object[0]));
            } else {
                // The query is already restricted to red invoices, so an issued match reaches this
                // failure.
                if (StringUtils.equals(issueType, IssueType.RED_INVOICE.getTypeCode())) {
                    // 已成功开票的红票
                    return ResponseVo.fail(ApiErrCodeEnum.ALLE_SERIALNO_EXIST.getCode(), ApiErrCodeEnum.ALLE_SERIALNO_EXIST.getMsg());
                }
            }
        }

        return null;
    }

    /**
     * Builds the red invoice from the blue one with RedInvoiceUtil and converts the blue type with
     * blueTypeToAllEType. The red invoice shares orderNo with its confirmation bill and uses
     * redInfoBillNo as infocode. It returns nothing; permission and login failures are thrown as
     * MsgException, and success ends with the invoice saved and queued.
     */
    private void commitInvoice(String systemCode, String redInfoBillNo, String orderNo, AllEQuickRedRequestDTO allEQuickRedRequestDTO, DynamicObject blueInvoiceDO) {
        //生成红票 并且提交。
        DynamicObject redDynamicObject = RedInvoiceUtil.blueInvoiceConvertToRed(blueInvoiceDO, true);
        redDynamicObject.set("billno", allEQuickRedRequestDTO.getSerialNo());
        redDynamicObject.set("orderno", orderNo);
        redDynamicObject.set("invoicetype", InvoiceType.blueTypeToAllEType(blueInvoiceDO.getString("invoicetype")));
        DynamicObject epInfo = BusinessDataServiceHelper.loadSingle(
                "bdm_enterprise_baseinfo", "", new QFilter("number", "=", redDynamicObject.getString("salertaxno")).toArray());
        boolean isExist = ApiAllEHelper.checkIssueInvoicePermission(epInfo);
        if (!isExist) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ShowTipsConstant.TAXNO_UN_AUTH, redDynamicObject.getString("salertaxno")));
        }
        if (!EnterpriseHelper.isLqptChannel(redDynamicObject.getString("salertaxno"))) {
            // 乐企渠道不需要检查登录态
            ApiResult result = ApiAllEHelper.alleLoginCheck(redDynamicObject.getString("salertaxno"), false);
            if (result != null) {
                throw new MsgException(result.getErrorCode(), result.getMessage());
            }
        }
        redDynamicObject.set("redreason", allEQuickRedRequestDTO.getRedReason());
        redDynamicObject.set("infocode", redInfoBillNo);
        redDynamicObject.set("buyertype", "3");
        // As in quickRedConfirmByNumber, a case-insensitive "XKQJ" system selects the callback
        // interface code, and other systems use the fixed value.
        if (StringUtils.equalsIgnoreCase(systemCode, "XKQJ")){
            redDynamicObject.set("datahash", OpenApiCallbackInterfaceCodeEnum.INVOICE_RED.getCode());
        }else {
            redDynamicObject.set("datahash", "ALLE.INVOICE.RED");
        }
        redDynamicObject.set("systemsource", systemCode);
        ImcSaveServiceHelper.save(redDynamicObject);
        IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{redDynamicObject});
    }

    /**
     * Reverses the whole blue invoice by creating and submitting a confirmation bill from it. The
     * red invoice is issued only when the returned status needs no further confirmation.
     */
    private ApiResult allEQuickRedInvoiceByInvoiceNo(String systemCode, AllEQuickRedRequestDTO allEQuickRedRequestDTO, DynamicObject blueInvoiceDO) {
        log.info("根据原蓝票号码快捷红冲：{}", JSON.toJSONString(allEQuickRedRequestDTO));
        // The serial number and a fresh orderNo are set on the in-memory blue invoice. The same
        // orderNo goes to formatRedConfirm and later to commitInvoice, so the confirmation bill
        // and the red invoice share it.
        blueInvoiceDO.set("billno", allEQuickRedRequestDTO.getSerialNo());
        String orderNo = UUID.randomUUID();
        blueInvoiceDO.set("orderno", orderNo);
        DynamicObject redConfirm = RedConfirmBillHelper.formatRedConfirm(allEQuickRedRequestDTO.getSerialNo(), orderNo,
                allEQuickRedRequestDTO.getRedReason(), blueInvoiceDO);

        // The original amount and tax are copied from the blue invoice onto the bill before
        // submission.
        redConfirm.set("originalinvoiceamount", blueInvoiceDO.getBigDecimal("invoiceamount"));
        redConfirm.set("originaltotaltax", blueInvoiceDO.getBigDecimal("totaltax"));
        ApiResult result = RedConfirmBillHelper.submit(redConfirm);
        if (result != null ) {
            return result;
        }

        String confirmStatus = redConfirm.getString("confirmstatus");
        // Status "01" or ALL_CONFIRM continues. Any other status returns a failure built from the
        // submitted bill.
        if (StringUtils.equals(confirmStatus, "01") ||
                StringUtils.equals(confirmStatus, RedConfirmStatusEnum.ALL_CONFIRM.getBillCode())) {
           log.info("生成红字确认单，并且税局返回无需确认：{}", redConfirm.getString("number"));
        } else {
            //不符合提交条件的
           return ApiRedService.createReturnFail(redConfirm);
        }
        // The submitted bill's number becomes the red invoice's infocode.
        commitInvoice(systemCode, redConfirm.getString("number"), orderNo, allEQuickRedRequestDTO, blueInvoiceDO);
        return ResponseVo.success(
                ResManager.loadKDString("提交红冲成功", "AllEQuickRedInvoiceServiceImpl_10", "imc-sim-webapi", new Object[0]));
    }

    /**
     * A non-blank org code takes precedence over the tax number. isNotBlank is used here, so an
     * org code of spaces falls through to the tax number, which must then be non-empty or
     * NON_SELLER_INFO is thrown.
     */
    private SaleInfo getSaleInfo(String orgCode, String taxNo) {
        DynamicObject orgDynamicObject;
        if (StringUtils.isNotBlank(orgCode)) {
            orgDynamicObject = TaxUtils.getOrgDynamicObjectByOrgNumber(orgCode);
        } else {
            if (StringUtils.isEmpty(taxNo)) {
                throw new MsgException(ApiErrCodeEnum.NON_SELLER_INFO.getCode(), ResManager.loadKDString("企业税号为空，请检查数据",
                        "AllEQuickRedInvoiceServiceImpl_15", "imc-sim-webapi", new Object[0]));
            }
            orgDynamicObject = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
        }
        return TaxUtils.getSaleInfoByOrgDynamicObject(orgDynamicObject);
    }
}
