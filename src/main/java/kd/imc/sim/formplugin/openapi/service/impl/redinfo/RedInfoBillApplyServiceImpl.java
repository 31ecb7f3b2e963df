/*
 * Handles an open-API request that submits one red-letter information sheet application and
 * returns the stored sheet's code, serial number and status. processer parses the JSON payload and
 * returns the already stored record when the serial number exists. Otherwise checkParams validates
 * the single RedInfoBillApplyVo and fills or recalculates many of its fields in place: applicant
 * default, buyer and seller data, device, organization, detail lines and totals.
 * convertBean2DynamicObj then maps that mutated VO onto sim_red_info objects, which are saved,
 * submitted and reloaded for the response. The order matters, because conversion reads values that
 * only checkParams sets, such as orgId, deviceNo and the recomputed totals. Validation methods
 * report success as an empty string and failure as "message>>>>errorCode".
 */
package kd.imc.sim.formplugin.openapi.service.impl.redinfo;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant.ApplicantEnum;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.openapi.InvoiceDetailVo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.dto.redinfo.RedInfoApplyResponseDTO;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.common.vo.openapi.RedInfoBillApplyVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.check.BaseCheckService;
import kd.imc.sim.formplugin.openapi.check.VerifyResult;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * 推送红字信息表申请
 */
public class RedInfoBillApplyServiceImpl implements OpenApiService {

    /**
     * Applicant codes accepted by checkParams; a blank applicant is replaced by the seller code
     * before this list is consulted, and any other value fails with ILLEGAL_PARAM.
     */
    private static final String[] applyers = new String[]{ApplicantEnum.BUYERDEDUCTED.getCode(), ApplicantEnum.BUYERNODEDUCTED.getCode(), ApplicantEnum.SALER.getCode()};
    /**
     * Three accepted spellings of the same twelve tax rates (percent, whole number, fraction).
     * redInfoDetailcheck picks the list by the shape of the value, and the tax calculation uses
     * them to turn a rate into a fraction. Matching is by exact string, so a value must be written
     * as listed, for example "0.10" in the fraction list.
     */
    private static final String[] percentTaxRate = new String[]{"1%", "1.5%", "3%", "4%", "5%", "6%", "9%", "10%", "11%", "13%", "16%", "17%"};
    private static final String[] intTaxRate = new String[]{"1", "1.5", "3", "4", "5", "6", "9", "10", "11", "13", "16", "17"};
    private static final String[] floatTaxRate = new String[]{"0.01", "0.015", "0.03", "0.04", "0.05", "0.06", "0.09", "0.10", "0.11", "0.13", "0.16", "0.17"};

    /**
     * Entry point: parse, enforce exactly one sheet, short-circuit on an existing serial number,
     * validate and enrich, save, submit, then reload and serialize the result. Each early exit
     * returns a failed ApiResult whose error code comes from ApiErrCodeEnum or from the check
     * message.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        String data = requestVo.getData();
        String businessSystemCode = requestVo.getBusinessSystemCode();

        // The payload is expected to be a JSON array of sheets, even though only one element is
        // allowed below.
        List<RedInfoBillApplyVo> redApplyVoList = JSON.parseArray(data, RedInfoBillApplyVo.class);
        if (redApplyVoList.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("红字信息表请求参数不合法", "RedInfoBillApplyServiceImpl_0", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.ILLEGAL_PARAM.getCode());
        }
        // Later steps use get(0) for the field checks and the response, so a request with two or
        // more sheets is rejected here rather than partly processed.
        if (redApplyVoList.size() > 1) {
            return ApiResult.fail(ResManager.loadKDString("每次只能提交一个红字申请表", "RedInfoBillApplyServiceImpl_1", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.PARAM_OVER_LIMIT.getCode());
        }
        // The calling system's code is stamped onto the VO before any check so that
        // convertBean2DynamicObj can copy it into the systemsource field.
        redApplyVoList.stream().forEach(o -> o.setSystemSource(businessSystemCode));
        RedInfoBillApplyVo redInfoBill = redApplyVoList.get(0);
        if (StringUtils.isBlank(redInfoBill.getSerialNo())) {
            return ApiResult.fail(ResManager.loadKDString("红字信息表申请编号不能为空", "RedInfoBillApplyServiceImpl_2", "imc-sim-webapi", new Object[0]),
                    ApiErrCodeEnum.NON_APPLY_SERIAL_NO.getCode());
        }
        // The request serial number is stored as billno, so it acts as the duplicate key for
        // repeated submissions.
        QFilter billNoFilter = new QFilter("billno", "=", redInfoBill.getSerialNo());
        DynamicObject redInfoExist =
                BusinessDataServiceHelper.loadSingle("sim_red_info",
                        String.join(",", "infocode", "infoserialno", "infostatus", "statusdescribe")
                        ,billNoFilter.toArray());
        // A repeated serial number returns the stored record's four fields without running
        // checkParams again, so a resend with different content still gets the earlier result.
        if (redInfoExist != null) {
            // 如果已经保存过了，直接返回提交保存后的数据
            RedInfoApplyResponseDTO response = DynamicObjectUtil.dynamicObject2Bean(RedInfoApplyResponseDTO.class, redInfoExist);
            return ResponseVo.success(SerializationUtils.toJsonString(response));
        }
        // checkParams mutates redInfoBill, which is the same object held in redApplyVoList, so the
        // conversion below sees every filled-in and recalculated value.
        String checkMsg = checkParams(redInfoBill);
        if (StringUtils.isNotBlank(checkMsg)) {
            // A check message "text>>>>code" splits into exactly two parts: message and error
            // code. For example, "applicant invalid>>>>X" becomes message "applicant invalid" and
            // code "X". Any other shape is returned whole with UNKNOWN_ERR.
            String[] checkMsgs = checkMsg.split(">>>>");
            if (checkMsgs.length == 2)
                return ApiResult.fail(checkMsgs[0], checkMsgs[1]);
            else
                return ApiResult.fail(checkMsg, ApiErrCodeEnum.UNKNOWN_ERR.getCode());
        }
        // Conversion relies on checkParams having passed: it parses orgId as a long, upper-cases
        // both tax ids and reads the first detail line.
        List<DynamicObject> dynamicObjects = convertBean2DynamicObj(redApplyVoList);
        // The records are saved first because the submit below addresses them by the primary keys
        // of these saved objects.
        ImcSaveServiceHelper.save(dynamicObjects);
        try {
            // Runs the btn_submit operation on the sim_red_info records just saved; the submit is
            // given their primary keys.
            OperationResult operationResult =
                    OperationServiceHelper.executeOperate("btn_submit",
                            "sim_red_info",
                            dynamicObjects.stream().map(DataEntityBase::getPkValue).toArray(),
                            OperateOption.create());
            // A failed operation is turned into a KDBizException carrying the operation's error
            // text, which the catch below turns into a failed ApiResult.
            if (!operationResult.isSuccess()) {
                throw new KDBizException(OperationConstant.getErrorMsg(operationResult));
            }
            // 再读取下提交保存后的信息集合。
            DynamicObject redInfo =
                    BusinessDataServiceHelper.loadSingle(
                            dynamicObjects.get(0).getPkValue(),
                            "sim_red_info",
                            String.join(",", "infocode", "infoserialno", "infostatus", "statusdescribe")
                    );
            RedInfoApplyResponseDTO response = DynamicObjectUtil.dynamicObject2Bean(RedInfoApplyResponseDTO.class, redInfo);
            return ResponseVo.success(SerializationUtils.toJsonString(response));
        } catch (KDBizException e) {
            // Only the message is passed here, so this failure carries no ApiErrCodeEnum code,
            // unlike the validation failures above.
            return ApiResult.fail(e.getMessage());
        }
    }


    /**
     * 将实体类转成动态数据对象集合，保存到数据库中
     *
     * @param redApplyVoList
     * @return
     */
    public static List<DynamicObject> convertBean2DynamicObj(List<RedInfoBillApplyVo> redApplyVoList) {
        // An empty input yields an empty list, so the caller can save and submit without a special
        // case.
        if (redApplyVoList.isEmpty()) {
            return new ArrayList<>();
        }
        List<DynamicObject> dynamicObjects = new ArrayList<>(redApplyVoList.size());
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe,
        // between requests.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (RedInfoBillApplyVo applyVo : redApplyVoList) {
            Date originalInvoiceDate = null;
            try {
                // A missing or unparseable original invoice date leaves originalissuetime null
                // instead of failing. For the applicant types that need the date, checkParams has
                // already required a ten-character value that LocalDate.parse accepts.
                if (StringUtils.isNotBlank(applyVo.getOriginalInvoiceDate())) {
                    originalInvoiceDate = sdf.parse(applyVo.getOriginalInvoiceDate());
                }
            } catch (Exception e) {
                // 日期无法解析时不设置原发票日期
            }

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_red_info");
            dynamicObject.set("billno", applyVo.getSerialNo());
            dynamicObject.set("applytaxno", applyVo.getApplyTaxpayerId());
            // The applicant field receives the applicant code, one of the values in applyers after
            // checkParams, not a free-text explanation.
            dynamicObject.set("applicant", applyVo.getApplyExplain());
            dynamicObject.set("originalinvoicecode", applyVo.getOriginalInvoiceCode());
            dynamicObject.set("originalinvoiceno", applyVo.getOriginalInvoiceNumber());
            dynamicObject.set("originalissuetime", originalInvoiceDate);
            dynamicObject.set("buyername", applyVo.getBuyerName());
            // Tax ids are stored upper-case; the seller id is upper-cased again below for the
            // tax-organization lookup.
            dynamicObject.set("buyertaxno", applyVo.getBuyerTaxpayerId().toUpperCase()); //需要大写
            dynamicObject.set("buyerbank", applyVo.getBuyerBankAndAccount());
            dynamicObject.set("buyeraddr", applyVo.getBuyerAddressAndTel());
            dynamicObject.set("salername", applyVo.getSellerName());
            dynamicObject.set("salertaxno", applyVo.getSellerTaxpayerId().toUpperCase()); //需要大写
            dynamicObject.set("salerbank", applyVo.getSellerBankAndAccount());
            dynamicObject.set("saleraddr", applyVo.getSellerAddressAndTel());
            // orgId is filled by checkParams from ApiVerifyUtil.checkAndFillOrgCode.
            // Long.parseLong throws if it is null or not numeric.
            dynamicObject.set("org", Long.parseLong(applyVo.getOrgId()));//组织ID
            dynamicObject.set("createtime", new Date());//创建日期
            dynamicObject.set("infosource", "4");//申请来源
            // The sheet serial number is generated from the device number that checkParams either
            // validated or filled in automatically.
            dynamicObject.set("infoserialno", RedInfoHelper.generateRedInfoSerialNo(applyVo.getDeviceNo()));
            // Each record gets a fresh unique order number independent of the request serial
            // number.
            dynamicObject.set("orderno",UUID.next());
            dynamicObject.set("creater",RequestContext.get().getUserId());
            dynamicObject.set("invoicetype",applyVo.getInvoiceType()); //发票类型
            dynamicObject.set("status", "1"); // 信息表状态
            dynamicObject.set("infodate", new Date()); // 注意不是创建日期
            // The main tax rate is copied from the first detail line, after redInfoDetailcheck
            // filled it from the goods record or normalized it with TaxRateUtil.okTaxRate.
            dynamicObject.set("maintaxrate",applyVo.getRedInfoBillDetail().get(0).getTaxRate());
            dynamicObject.set("hsbz",applyVo.getIncludeTaxFlag());//是否含税
            // These three totals are the ones checkParams recomputed from the detail lines: tax
            // sum, tax-exclusive amount sum, and their sum. They are not the caller's values.
            dynamicObject.set("totalamount",applyVo.getTotalamount());
            dynamicObject.set("totaltax",applyVo.getTotaltax());
            dynamicObject.set("jqbh",applyVo.getDeviceNo());
            dynamicObject.set("invoiceamount", applyVo.getInvoiceAmount());//发票金额
            dynamicObject.set("originaldeduction", 0); // 原发票已抵扣为false
            dynamicObject.set("billstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
            dynamicObject.set("systemsource", applyVo.getSystemSource());
            // The tax organization is resolved from the upper-cased seller tax id, which for a
            // seller applicant may have been filled from the invoice setting.
            Long taxOrgId = RedInfoHelper.getTaxOrgId(applyVo.getSellerTaxpayerId().toUpperCase()); //根据销方纳税人识别号获取税务机构ID
            dynamicObject.set("taxorg", taxOrgId); //税务机构
            // 明细字段
            DynamicObjectCollection itemObjCollection = dynamicObject.getDynamicObjectCollection("items");
            List<InvoiceDetailVo> redInfoDetailList = applyVo.getRedInfoBillDetail();
            // Each detail VO becomes one new row of the items entry. checkParams has already
            // rejected an empty list, so the guard only matters for callers that skip it.
            if (!redInfoDetailList.isEmpty()) {
                for (InvoiceDetailVo detail : redInfoDetailList) {
                    DynamicObject itemsObj = itemObjCollection.addNew();
                    // Every row repeats the header's tax-inclusive flag.
                    itemsObj.set("taxflag", applyVo.getIncludeTaxFlag());
                    itemsObj.set("goodsname", detail.getGoodsName());
                    itemsObj.set("specification", detail.getSpecification());
                    itemsObj.set("unit", detail.getUnits());
                    itemsObj.set("num", detail.getQuantity());
                    itemsObj.set("unitprice", detail.getPrice());
                    // After calcTaxAmountData, amount is always the tax-exclusive value and
                    // taxamount holds the tax-inclusive one, whichever flag the caller sent.
                    itemsObj.set("amount", detail.getAmount());
                    itemsObj.set("taxrate", detail.getTaxRate());
                    itemsObj.set("tax", detail.getTaxAmount());
                    itemsObj.set("goodscode", detail.getRevenueCode());
                    itemsObj.set("taxpremark", detail.getPrivilegeFlag());
                    itemsObj.set("zzstsgl", detail.getPrivilegeContent());
                    itemsObj.set("rowtype", detail.getLineProperty());
                    itemsObj.set("taxunitprice",detail.getIncludeTaxPrice());
                    itemsObj.set("taxamount",detail.getIncludeTaxAmount());
                }
            }
            dynamicObjects.add(dynamicObject);
        }
        return dynamicObjects;
    }


    /**
     * 校验并填充参数数据，有些非必填字段可以主动填充和计算
     *
     * @return
     */
    private String checkParams(RedInfoBillApplyVo redInfoBill) {

        // Checks run in a fixed order and the first failure is returned. Earlier steps also mutate
        // the VO: applicant default, buyer and seller data, device, orgId, detail lines and
        // totals. A failed call can therefore leave the VO partly filled.
        String applyTaxNo = redInfoBill.getApplyTaxpayerId();
        if (StringUtils.isBlank(applyTaxNo)) {
            return String.format(ResManager.loadKDString("红字信息表申请方纳税人识别号不能为空>>>>%s", "RedInfoBillApplyServiceImpl_73", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.NON_APPLYER_TAX_NO.getCode()); //红字信息表申请方纳税人识别号不能为空
        }
        // 申请方为空时默认为销方
        String applyer = redInfoBill.getApplyExplain();
        // A blank applicant defaults to the seller, which also switches on the seller-only
        // requirements below.
        if (StringUtils.isBlank(applyer)) {
            redInfoBill.setApplyExplain(ApplicantEnum.SALER.getCode());
            applyer = redInfoBill.getApplyExplain();
        }
        if (!Arrays.asList(applyers).contains(applyer)) {
            return String.format(ResManager.loadKDString("红字信息表申请方不合法>>>>%s", "RedInfoBillApplyServiceImpl_74", "imc-sim-webapi", new Object[0]) , ApiErrCodeEnum.ILLEGAL_PARAM.getCode()); //红字信息表申请方不合法
        }
        // Stays zero unless the seller path loads the original invoice, and it is only compared
        // for seller applications.
        BigDecimal remainRedAmount = BigDecimal.ZERO; //即可红冲金额
        // For the buyer-not-deducted and seller applicants the original invoice code, number and
        // date are mandatory; a buyer-deducted applicant may omit them.
        if (ApplicantEnum.BUYERNODEDUCTED.getCode().equals(applyer)
                || ApplicantEnum.SALER.getCode().equals(applyer)) {
            // 申请方为购方申请--未抵扣或销方申请时，原发票代码、号码和日期必填

            String invNum = redInfoBill.getOriginalInvoiceNumber();
            String invCode = redInfoBill.getOriginalInvoiceCode();
            String originalInvoiceDate = redInfoBill.getOriginalInvoiceDate();
            if (StringUtils.isBlank(invNum) || StringUtils.isBlank(invCode)) {
                // 申请方为购方申请--未抵扣或销方申请，原发票号码、原发票代码必填
                return String.format(ResManager.loadKDString("申请方为购方申请--未抵扣或销方申请，原发票号码、代码必填>>>>%s", "RedInfoBillApplyServiceImpl_75", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.NON_INV_CODE_NUM.getCode());
            }
            if (StringUtils.isBlank(originalInvoiceDate)) {
                return String.format(ResManager.loadKDString("申请方为购方申请--未抵扣或销方申请，原发票日期必填>>>>%s", "RedInfoBillApplyServiceImpl_76", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.ILLEGAL_PARAM.getCode());
            }
            // Ten characters is the length of yyyy-MM-dd, and LocalDate.parse expects exactly that
            // ISO form.
            LocalDate originalDate = originalInvoiceDate.length() != 10 ? null : isoDate(originalInvoiceDate);
            if (originalDate == null) {
                return String.format(ResManager.loadKDString("红字信息表申原发票日期不合法>>>>%s", "RedInfoBillApplyServiceImpl_77", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.ILLEGAL_PARAM.getCode()); //红字信息表申原发票日期不合法
            } else {
                // 原发票date不能超过当前日期
                if (originalDate.isAfter(LocalDate.now())) {
                    return String.format(ResManager.loadKDString("红字信息表申请原发票日期不能大于今天>>>>%s", "RedInfoBillApplyServiceImpl_78", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.ILLEGAL_PARAM.getCode()); //红字信息表申请原发票日期不能大于今天
                }
            }

            // 申请方为销方时，原发票日期需要与原蓝字发票的日期一致，
            // 并取出原蓝字发票的可红冲金额。
            if (ApplicantEnum.SALER.getCode().equals(applyer)) {
                // Looks up the original blue invoice by code and number, restricted to
                // invoicestatus equal to "0", to read its remaining red-creditable amount and
                // issue time.
                QFilter numCodeFilter = new QFilter("invoicecode", "=", invCode).and("invoiceno", "=", invNum).and("invoicestatus", "=", "0");
                DynamicObject issueObj = QueryServiceHelper.queryOne("sim_vatinvoice", String.join(",", "remainredamount", "issuetime"), numCodeFilter.toArray());
                if (null == issueObj) {
                    return String.format(ResManager.loadKDString("原发票代码号码未查询到可申请的红字发票记录>>>>%s", "RedInfoBillApplyServiceImpl_79", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.NOT_FIND_BY_NUM_CODE.getCode()); //原发票代码号码未查询到可申请的红字发票记录
                } else {
                    // 得到即可红冲金额
                    remainRedAmount = issueObj.getBigDecimal("remainredamount");
                    // Only the first ten characters of the stored issue time, the yyyy-MM-dd part,
                    // are compared with the request date. A blank issue time becomes null and so
                    // never matches.
                    String issueTime = StringUtils.isNotBlank(issueObj.getString("issuetime")) ? issueObj.getString("issuetime").substring(0, 10) : null;
                    if (!originalInvoiceDate.equals(issueTime)) {
                        return String.format(ResManager.loadKDString("原发票日期与原蓝字发票日期不匹配,原蓝票日期是:%1$s>>>>%2$s", "RedInfoBillApplyServiceImpl_80", "imc-sim-webapi", new Object[0]), issueTime, ApiErrCodeEnum.ILLEGAL_PARAM.getCode());  //原发票日期与原蓝字发票日期不匹配,原蓝票日期是:
                    }
                }
            }
        }
        // The flag must be 0 or 1; calcTaxAmountData and calcDetailData treat 1 as tax-inclusive
        // and 0 as tax-exclusive.
        Integer taxFlag = redInfoBill.getIncludeTaxFlag(); // 是否含税标识
        if (null == taxFlag) {
            return String.format(ResManager.loadKDString("红字信息表申请记录含税标识不能为空>>>>%s", "RedInfoBillApplyServiceImpl_81", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.ILLEGAL_PARAM.getCode()); //红字信息表申请记录含税标识不能为空
        } else {
            if (!(taxFlag == 1 || taxFlag == 0)) {
                return String.format(ResManager.loadKDString("红字信息表申请记录含税标识不合法>>>>%s", "RedInfoBillApplyServiceImpl_82", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.ILLEGAL_PARAM.getCode()); //红字信息表申请记录含税标识不合法
            }
        }
        // Buyer checks run before seller checks. Each may overwrite VO fields from stored
        // enterprise and invoice-setting data before validating them.
        String buyerCheckMsg = checkBuyerParams(redInfoBill, applyer);
        if (StringUtils.isNotBlank(buyerCheckMsg)) {
            return buyerCheckMsg;
        }
        String sellerCheckMsg = checkSellerParams(redInfoBill, applyer);
        if (StringUtils.isNotBlank(sellerCheckMsg)) {
            return sellerCheckMsg;
        }

        // 目前只对接 纸质特票和电子特票。
        String invType = null == redInfoBill.getInvoiceType() ? "" : redInfoBill.getInvoiceType();
        if (!invType.equals(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode()) &&
                !invType.equals(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode())) {
            return String.format(ResManager.loadKDString("红字信息表申请记录发票类型不合法>>>>%s", "RedInfoBillApplyServiceImpl_83", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.ILLEGAL_PARAM.getCode());//红字信息表申请记录发票类型不合法
        }
        // 设备号填充，如果没有则使用原蓝票设备号，再没有则使用组织绑定的第一台设备
        if (StringUtils.isBlank(redInfoBill.getDeviceNo())) {
            String deviceNo = deviceNoAutoFill(redInfoBill.getOriginalInvoiceCode(), redInfoBill.getOriginalInvoiceNumber(), redInfoBill.getApplyTaxpayerId(), redInfoBill.getInvoiceType());
            if (StringUtils.isBlank(deviceNo)) {
                return String.format(ResManager.loadKDString("红字信息表申请记录未维护设备信息>>>>%s", "RedInfoBillApplyServiceImpl_84", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.NON_DEVICE.getCode());//红字信息表申请记录未维护设备信息
            }
            redInfoBill.setDeviceNo(deviceNo);
        } else {
            // 有传值，则检查设备的合法性。
            VerifyResult verifyResult = BaseCheckService.checkDevNo(redInfoBill.getDeviceNo(), redInfoBill.getApplyTaxpayerId());
            if (!verifyResult.isSucceed()) {
                return String.format(ResManager.loadKDString("红字信息表申请记录%1$s>>>>%2$s", "RedInfoBillApplyServiceImpl_85", "imc-sim-webapi", new Object[0]),verifyResult.getDesc(),verifyResult.getCode());
            }
        }
        // 组织补充
        String orgCode = redInfoBill.getOrgCode();
        // The returned map carries either "checkMsg" on failure or "orgId"; the orgId is needed by
        // redInfoDetailcheck and by the conversion, which both parse it as a long.
        Map<String, String> rMap = ApiVerifyUtil.checkAndFillOrgCode(redInfoBill.getApplyTaxpayerId(), orgCode, redInfoBill.getDeviceNo());
        String orgCodeCheckMsg = rMap.get("checkMsg");
        if (StringUtils.isNotBlank(orgCodeCheckMsg)) {
            return String.format(ResManager.loadKDString("红字信息表申请记录%1$s>>>>%2$s", "RedInfoBillApplyServiceImpl_85", "imc-sim-webapi", new Object[0]),
                    orgCodeCheckMsg, ApiErrCodeEnum.ILLEGAL_PARAM.getCode());
        }
        redInfoBill.setOrgId(rMap.get("orgId"));
        // 判断明细行
        // 1、非空，2、最大只能8行
        List<InvoiceDetailVo> redInfoDetailList = redInfoBill.getRedInfoBillDetail();
        // Detail checking must come before the totals because it fills missing tax amounts and
        // turns tax-inclusive amounts into tax-exclusive ones.
        String detailCheckMsg = redInfoDetailcheck(redInfoDetailList, redInfoBill.getIncludeTaxFlag(), redInfoBill.getOrgId());
        if (StringUtils.isNotBlank(detailCheckMsg))
            return detailCheckMsg;
        // 重新计算出所有明细的总金额和总税额
        BigDecimal redInfoTaxAmount = BigDecimal.ZERO;
        BigDecimal redInfoAmount = BigDecimal.ZERO;
        // Sums are rounded to two places with mode 4 (ROUND_HALF_UP). For example, amounts -100
        // and -50.5 give -150.50, taxes -13 and -6.57 give -19.57, and the total then becomes
        // -170.07.
        for (InvoiceDetailVo invoiceDetailVo : redInfoBill.getRedInfoBillDetail()) {
            redInfoTaxAmount = redInfoTaxAmount.add(invoiceDetailVo.getTaxAmount()).setScale(2, 4);
            redInfoAmount = redInfoAmount.add(invoiceDetailVo.getAmount()).setScale(2, 4);
        }
        // 如果是销方申请则判断红冲金额是否小于等于可红冲金额，否则申请不能成功
        if (applyer.equals(ApplicantEnum.SALER.getCode()) && remainRedAmount.compareTo(redInfoAmount.abs()) < 0) {
            return String.format(ResManager.loadKDString("红字信息表申请记录红冲金额不能大于原发票可红冲金额>>>>%s", "RedInfoBillApplyServiceImpl_69", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.OVER_CANRED_AMOUNT.getCode()); //红字信息表申请记录红冲金额不能大于原发票可红冲金额
        }
        // totaltax is the tax sum, invoiceamount the tax-exclusive sum, and totalamount their sum,
        // all written back as plain strings for the conversion step.
        redInfoBill.setTotaltax(redInfoTaxAmount.toPlainString());
        redInfoBill.setInvoiceAmount(redInfoAmount.toPlainString()); //发票金额
        redInfoBill.setTotalamount(redInfoAmount.add(redInfoTaxAmount).toPlainString());
        // 判断设备是否被禁用了
        if (EquipmentHelper.isDisableJQBH(redInfoBill.getApplyTaxpayerId(), redInfoBill.getDeviceNo())) {
            return String.format(ResManager.loadKDString("红字信息表申请记录设备被禁用>>>>%s", "RedInfoBillApplyServiceImpl_132", "imc-sim-webapi", new Object[0]),ApiErrCodeEnum.INVOICE_DEV_DISABLE.getCode());
        }

        return "";
    }

    /**
     * 购方校验
     *
     * @param vo
     * @return
     */
    private String checkBuyerParams(RedInfoBillApplyVo vo, String applyer) {
        // 申请方为购方申请时，根据申请方纳税人识别号填充购方名称、税号、地址电话和银行账号
        if (vo.getApplyExplain().equals(ApplicantEnum.BUYERDEDUCTED.getCode())
                || vo.getApplyExplain().equals(ApplicantEnum.BUYERNODEDUCTED.getCode())) {
            // For a buyer applicant the applicant tax id is the buyer's: it fills a blank buyer tax
            // id, and the buyer name and tax id are replaced from enterprise base info whenever a
            // match exists. Any values sent by the caller are overwritten; with no match they are
            // kept as sent.
            String buyerTaxNo = vo.getApplyTaxpayerId(); // 申请方纳税人识别号 和购方纳税人识别号一致。
            if (StringUtils.isBlank(vo.getBuyerTaxpayerId())) {
                vo.setBuyerTaxpayerId(buyerTaxNo);
            }
            // 非空时需要填充 buyerName 购方名称
            QFilter qFilter = new QFilter("number", "=", buyerTaxNo);
            DynamicObject buyerObj =
                    QueryServiceHelper.queryOne("bdm_enterprise_baseinfo",
                            String.join(",", "name", "number"),
                            qFilter.toArray());
            // The bank and address lookup in sim_invoice_setting only runs when the enterprise
            // exists, and it overwrites both fields, even with blank stored values.
            if (null != buyerObj) {
                vo.setBuyerName(buyerObj.getString("name"));
                vo.setBuyerTaxpayerId(buyerObj.getString("number"));
                //  非空时需要填充地址电话银行账号
                QFilter invSettingFilter = new QFilter("taxno", "=", buyerTaxNo);
                DynamicObject settingObj = QueryServiceHelper.queryOne("sim_invoice_setting",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_invoice_setting"),
                        invSettingFilter.toArray());
                if (settingObj != null) {
                    vo.setBuyerBankAndAccount(settingObj.getString("openuserbank"));
                    vo.setBuyerAddressAndTel(settingObj.getString("invoiceaddr"));
                }
            }
        }
        // Name presence and the 100 GBK-length limit apply only to seller applications, because
        // buyer applications took the name from enterprise data above.
        if (ApplicantEnum.SALER.getCode().equals(applyer) && StringUtils.isBlank(vo.getBuyerName())) {
            return String.format(ResManager.loadKDString("红字信息表申请方为销方申请,购方企业名称不能为空>>>>%s", "RedInfoBillApplyServiceImpl_86", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.NON_BUYER_INFO.getCode()); //红字信息表申请方为销方申请,购方企业名称不能为空
        } else if (ApplicantEnum.SALER.getCode().equals(applyer) && GBKUtils.getGBKLength(vo.getBuyerName()) > 100) {
            return String.format(ResManager.loadKDString("红字信息表申请记录购方企业名称不能超过100字符>>>>%s", "RedInfoBillApplyServiceImpl_87", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.NON_BUYER_INFO.getCode()); //红字信息表申请记录购方企业名称不能超过100字符
        }

        if (ApplicantEnum.SALER.getCode().equals(applyer) && StringUtils.isBlank(vo.getBuyerTaxpayerId())) {
            return String.format(ResManager.loadKDString("红字信息表申请方为销方申请,购方纳税人识别号不能为空>>>>%s", "RedInfoBillApplyServiceImpl_88", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.NON_BUYER_INFO.getCode()); //红字信息表申请方为销方申请,购方纳税人识别号不能为空
        }
        // RegexUtil.isNsrsbh validates the buyer tax id format, again only for seller
        // applications.
        if (ApplicantEnum.SALER.getCode().equals(applyer) && (!RegexUtil.isNsrsbh(vo.getBuyerTaxpayerId()))) {
            return String.format(ResManager.loadKDString("红字信息表申请方为销方申请,购方纳税人识别号不合法>>>>%s", "RedInfoBillApplyServiceImpl_89", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.NON_BUYER_INFO.getCode());//红字信息表申请方为销方申请,购方纳税人识别号不合法
        }
        if (ApplicantEnum.SALER.getCode().equals(applyer) && (StringUtils.isBlank(vo.getBuyerBankAndAccount()))) {
            return String.format(ResManager.loadKDString("红字信息表申请记录为销方申请,购方银行账号不能为空>>>>%s", "RedInfoBillApplyServiceImpl_90", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.NON_BUYER_INFO.getCode()); //红字信息表申请记录为销方申请,购方银行账号不能为空
        }
        // The 100 GBK-length limits on bank and address apply to every applicant type, while the
        // presence checks above and below apply only to the seller applicant.
        if (GBKUtils.getGBKLength(vo.getBuyerBankAndAccount()) > 100) {
            return String.format(ResManager.loadKDString("红字信息表申请记录购方开户行和账号总长度不能超过100字符>>>>%s", "RedInfoBillApplyServiceImpl_91", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.ILLEGAL_BUYER_INFO.getCode()); //红字信息表申请记录购方开户行和账号总长度不能超过100字符
        }
        if (ApplicantEnum.SALER.getCode().equals(applyer) && (StringUtils.isBlank(vo.getBuyerAddressAndTel()))) {
            return String.format(ResManager.loadKDString("红字信息表申请记录为销方申请,购方地址电话不能为空>>>>%s", "RedInfoBillApplyServiceImpl_92", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.NON_BUYER_INFO.getCode());//红字信息表申请记录为销方申请,购方地址电话不能为空
        }
        if (GBKUtils.getGBKLength(vo.getBuyerAddressAndTel()) > 100) {
            return String.format(ResManager.loadKDString("红字信息表申请记录购方地址电话总长度不能超过100字符>>>>%s", "RedInfoBillApplyServiceImpl_93", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.ILLEGAL_BUYER_INFO.getCode());//红字信息表申请记录购方地址电话总长度不能超过100字符
        }
        return "";
    }

    /**
     * 销方校验
     *
     * @param vo
     * @param applyer
     * @return
     */
    private String checkSellerParams(RedInfoBillApplyVo vo, String applyer) {

        // 申请方为销方申请时，申请方纳税人识别号 applyTaxpayerId 即为销方纳税人识别号，
        // 为空的销方字段从开票信息和企业信息中填充
        if (vo.getApplyExplain().equals(ApplicantEnum.SALER.getCode())) {
            // For a seller applicant the applicant tax id is the seller's. Only blank seller
            // fields are filled from the invoice setting and enterprise data, so caller-supplied
            // values win. A missing invoice setting fails the request.
            String sellerTaxNo = vo.getApplyTaxpayerId();
            QFilter filter = new QFilter("taxno", "=", sellerTaxNo);
            String selectFields = PropertieUtil.getAllPropertiesSplitByComma("sim_invoice_setting", true);
            DynamicObject sellerObj =
                    QueryServiceHelper.queryOne("sim_invoice_setting", selectFields, filter.toArray());
            if (null == sellerObj) {
                return String.format(ResManager.loadKDString("销方税号【%1$s】未维护开票信息>>>>%2$s", "RedInfoBillApplyServiceImpl_94", "imc-sim-webapi", new Object[0]), sellerTaxNo, ApiErrCodeEnum.NON_INVOICE_SETTING_INFO.getCode());
            }
            // 填充销方的纳税人识别号、地址电话、开户行及账号
            if (StringUtils.isBlank(vo.getSellerTaxpayerId())) {
                vo.setSellerTaxpayerId(sellerObj.getString("taxno"));
            }
            if (StringUtils.isBlank(vo.getSellerBankAndAccount())) {
                vo.setSellerBankAndAccount(sellerObj.getString("openuserbank"));
            }
            if (StringUtils.isBlank(vo.getSellerAddressAndTel())) {
                vo.setSellerAddressAndTel(sellerObj.getString("invoiceaddr"));
            }
            // 填充销方的企业名称
            if (StringUtils.isBlank(vo.getSellerName())) {
                // The seller name is taken from enterprise base info keyed by the applicant tax
                // id, and only when the caller left it blank.
                QFilter qFilter = new QFilter("number", "=", sellerTaxNo);
                DynamicObject epInfoObj =
                        QueryServiceHelper.queryOne("bdm_enterprise_baseinfo",
                                "name", qFilter.toArray());
                if (null == epInfoObj) {
                    return String.format(ResManager.loadKDString("红字信息表申请记录销方企业名称不能为空>>>>%s", "RedInfoBillApplyServiceImpl_133", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.NON_SELLER_INFO.getCode());
                }
                vo.setSellerName(epInfoObj.getString("name"));
            }
        }
        String sellerName = vo.getSellerName();
        // Buyer applicants must send the seller name; for any applicant a non-blank name longer
        // than 100 GBK characters is rejected.
        if ((ApplicantEnum.BUYERDEDUCTED.getCode().equals(applyer) || ApplicantEnum.BUYERNODEDUCTED.getCode().equals(applyer))
                && StringUtils.isBlank(sellerName)) {
            return String.format(ResManager.loadKDString("红字信息表申请记录申请方为购方申请,销方企业名称不能为空>>>>%s", "RedInfoBillApplyServiceImpl_95", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.NON_SELLER_INFO.getCode()); //红字信息表申请记录申请方为购方申请,销方企业名称不能为空
        } else if (StringUtils.isNotBlank(sellerName) && GBKUtils.getGBKLength(sellerName) > 100) {
            // 非空时额外校验
            return String.format(ResManager.loadKDString("红字信息表申请记录销方名称不能超过100字符>>>>%s", "RedInfoBillApplyServiceImpl_96", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.ILLEGAL_SELlER_INFO.getCode()); //红字信息表申请记录销方名称不能超过100字符
        }
        String sellerTaxNo = vo.getSellerTaxpayerId();
        // The else branch means the format check applies to every applicant, including a seller
        // applicant whose tax id was just filled. A buyer applicant with a blank id gets the
        // "cannot be empty" message instead.
        if ((ApplicantEnum.BUYERDEDUCTED.getCode().equals(applyer) || ApplicantEnum.BUYERNODEDUCTED.getCode().equals(applyer))
                && StringUtils.isBlank(sellerTaxNo)) {
            return String.format(ResManager.loadKDString("红字信息表申请方为购方申请,销方税号不能为空>>>>%s", "RedInfoBillApplyServiceImpl_97", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.NON_SELLER_INFO.getCode()); //红字信息表申请方为购方申请,销方税号不能为空
        } else if (!RegexUtil.isNsrsbh(sellerTaxNo)) {
            // 非空时额外校验
            return String.format(ResManager.loadKDString("红字信息表申请记录销方税号不合法>>>>%s", "RedInfoBillApplyServiceImpl_98", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.ILLEGAL_SELlER_INFO.getCode()); //红字信息表申请记录销方税号不合法

        }
        String sellerBankInfo = vo.getSellerBankAndAccount();
        // Buyer applicants must send the seller bank; the 100-character limit is checked whenever
        // that first branch does not return.
        if ((ApplicantEnum.BUYERDEDUCTED.getCode().equals(applyer) || ApplicantEnum.BUYERNODEDUCTED.getCode().equals(applyer))
                && StringUtils.isBlank(sellerBankInfo)) {
            return String.format(ResManager.loadKDString("红字信息表申请方为购方申请,销方银行账号不能为空>>>>%s", "RedInfoBillApplyServiceImpl_99", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.NON_SELLER_INFO.getCode()); //红字信息表申请方为购方申请,销方银行账号不能为空
        } else if (GBKUtils.getGBKLength(sellerBankInfo) > 100) {
            // 非空时额外校验
            return String.format(ResManager.loadKDString("红字信息表销方银行账号不能超过100字符>>>>%s", "RedInfoBillApplyServiceImpl_100", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.ILLEGAL_SELlER_INFO.getCode()); //红字信息表销方银行账号不能超过100字符

        }
        String sellerAddrTel = vo.getSellerAddressAndTel();
        // The address presence check applies only when the applicant is the seller; the length
        // limit applies otherwise.
        if (ApplicantEnum.SALER.getCode().equals(applyer) && StringUtils.isBlank(sellerAddrTel)) {
            return String.format(ResManager.loadKDString("红字信息表申请方为购方,销方地址电话不能为空>>>>%s", "RedInfoBillApplyServiceImpl_101", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.NON_SELLER_INFO.getCode());//红字信息表申请方为购方,销方地址电话不能为空
        } else if (GBKUtils.getGBKLength(sellerAddrTel) > 100) {
            return String.format(ResManager.loadKDString("红字信息表销方地址电话不能超过100字符>>>>%s", "RedInfoBillApplyServiceImpl_102", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.ILLEGAL_SELlER_INFO.getCode());//红字信息表销方地址电话不能超过100字符
        }
        return "";
    }

    /** The date of a yyyy-MM-dd text; null when it is no such date. */
    private static LocalDate isoDate(String text) {
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Walks the detail lines in order and returns the first failure with a 1-based row number.
     * Each line is also rewritten in place: goods lookup, name prefix, length cut, tax-rate fill
     * or normalization, tax computation, price and quantity derivation, conversion to
     * tax-exclusive amount and revenue-code fill. taxFlag arrives unboxed from the header flag
     * checkParams already null-checked.
     */
    private String redInfoDetailcheck(List<InvoiceDetailVo> detailList, int taxFlag, String orgId) {
        if (detailList.isEmpty()) {
            return String.format(ResManager.loadKDString("红字信息表申请记录明细不能为空>>>>%s", "RedInfoBillApplyServiceImpl_103", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.EMPTY_DETAIL_LINE.getCode());  //红字信息表申请记录明细不能为空

        }
        // A sheet may carry at most eight detail lines; nine or more are rejected before any row
        // work.
        if (detailList.size() > 8) {
            return String.format(ResManager.loadKDString("红字信息表申请记录明细不能超过8行>>>>%s", "RedInfoBillApplyServiceImpl_104", "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.DETAIL_LINE_OVER_LIMITER.getCode()); //红字信息表申请记录明细不能超过8行
        }
        // The organization's fieldtolong setting decides whether an over-long name, spec or unit
        // is cut (TO_LONG_SPLIT) or rejected (TO_LONG_HINT). With any other value the text passes
        // unchanged.
        DynamicObject issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(Long.parseLong(orgId));
        for (int j = 0; j < detailList.size(); ++j) {
            // 商品编码和商品名称不能同时为空
            String goodsCode = detailList.get(j).getGoodsCode();
            String goodsName = detailList.get(j).getGoodsName();
            // The goods lookup happens before the blank check and matches on code or name within
            // the organization; it may return null.
            DynamicObject goodsObj = getGoodsObj(detailList.get(j), orgId);
            if (StringUtils.isBlank(goodsCode) && StringUtils.isBlank(goodsName)) {
                return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细商品名称商品编码不能同时为空>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.NON_DETAIL_LINE.getCode());//红字信息表申请记录的第%1$s行明细商品名称商品编码不能同时为空

            }
            // 如果可以获取到商品，则直接使用商品上的简称
            if (null != goodsObj) {
                // A matched goods record prefixes the name with its tax-code short name in
                // asterisks. Short name "A" with request name "B" gives "*A*B". Without a tax code
                // the prefix is "**".
                String simpleCodeName = null == goodsObj.getDynamicObject("taxcode") ? "" :
                        goodsObj.getDynamicObject("taxcode").getString("simplename");
                // 名称前补充"*"
                simpleCodeName = "*" + simpleCodeName + "*";
                if (StringUtils.isEmpty(detailList.get(j).getGoodsCode())) {
                    detailList.get(j).setGoodsCode(goodsObj.getString("goodscode"));
                }
                if (StringUtils.isEmpty(detailList.get(j).getGoodsName())) {
                    detailList.get(j).setGoodsName(simpleCodeName.concat(goodsObj.getString("name")));
                } else {
                    detailList.get(j).setGoodsName(simpleCodeName.concat(detailList.get(j).getGoodsName()));
                }
            }
            // 判断商品名称长度，超过92字符时按开票设置截取或提示
            goodsName = detailList.get(j).getGoodsName();
            // Length is measured in GBK terms after the prefix was added, so the prefix counts
            // toward the 92 limit.
            if (GBKUtils.getGBKLength(goodsName) > 92
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                detailList.get(j).setGoodsName(GBKUtils.cutGBKString(goodsName, 92));
            } else if (GBKUtils.getGBKLength(goodsName) > 92
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细商品名称不能超过92字符>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());//红字信息表申请记录的第%1$s行明细商品名称不能超过92字符

            }
            // 判断规格型号长度
            String spec = detailList.get(j).getSpecification();
            // 超过40字符时按开票设置截取或提示
            if (StringUtils.isNotBlank(spec) &&
                    GBKUtils.getGBKLength(spec) > 40
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                // Specifications over 40 GBK characters are cut or rejected under the same
                // setting; a blank spec is never checked.
                detailList.get(j).setSpecification(GBKUtils.cutGBKString(spec, 40));
            } else if (StringUtils.isNotBlank(spec) && GBKUtils.getGBKLength(spec) > 40
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细规格不能超过40字符>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());//红字信息表申请记录的第%1$s行明细规格不能超过40字符
            }

            // 判断单位
            String unit = detailList.get(j).getUnits();
            // 超过22字符时按开票设置截取或提示
            if (StringUtils.isNotBlank(unit) && GBKUtils.getGBKLength(unit) > 22
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                // Units use the same rule with a 22-character limit.
                detailList.get(j).setUnits(GBKUtils.cutGBKString(unit, 22));
            } else if (StringUtils.isNotBlank(unit) && GBKUtils.getGBKLength(unit) > 22
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细单位不能超过22字符>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());//红字信息表申请记录的第%1$s行明细单位不能超过22字符

            }
            // 判断单价
            // 单价整数部分不能超过13位，且不能为负数
            if (StringUtils.isNotBlank(detailList.get(j).getPrice())) {
                // Splitting on the dot rejects values with several dots and limits the integer
                // part to 13 characters. For example, "12345678901234.5" has 14 integer digits and
                // fails. The price itself may not be negative.
                String[] price = detailList.get(j).getPrice().split("\\.");
                if (price.length > 2) {
                    return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细单价不合法>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode()); //红字信息表申请记录的第%1$s行明细单价不合法

                } else if (price[0].length() > 13) {
                    return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细单价整数部分不能超过13位>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());//红字信息表申请记录的第%1$s行明细单价整数部分不能超过13位

                } else if (new BigDecimal(detailList.get(j).getPrice()).doubleValue() < 0) {
                    return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细单价不能为负数>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());//红字信息表申请记录的第%1$s行明细单价不能为负数

                }
            }
            // 判断数量
            String quantity = detailList.get(j).getQuantity();
            // A supplied quantity must be strictly negative: "-2" passes, "0" and "3" fail. A
            // blank quantity is allowed here and may be derived later by calcDetailData.
            if (StringUtils.isNotBlank(quantity) && new BigDecimal(quantity).doubleValue() >= 0) {
                return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细数量必须小于0>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());//红字信息表申请记录的第%1$s行明细数量必须小于0

            }
            // 判断金额必须小于0
            String amountStr = null == detailList.get(j).getAmount() ? "" : detailList.get(j).getAmount().toPlainString();
            // A null amount becomes an empty string and fails as missing.
            if (StringUtils.isBlank(amountStr)) {
                return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行金额不能为空>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.NON_DETAIL_LINE.getCode());//红字信息表申请记录的第%1$s行金额不能为空

            }
            String[] amountStrs = amountStr.split("\\.");
            if (amountStrs.length > 2) {
                return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细金额不合法>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());//红字信息表申请记录的第%1$s行明细金额不合法
            } else if (amountStr.length() > 16) {
                return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细金额不能超过16位>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());//红字信息表申请记录的第%1$s行明细金额不能超过16位

            } else {
                // Red-letter line amounts must be strictly negative; zero is rejected.
                if (detailList.get(j).getAmount().doubleValue() >= 0) {
                    return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细金额不能大于等于0>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());//红字信息表申请记录的第%1$s行明细金额不能大于等于0

                }
            }
            //判断税率
            String taxRate = detailList.get(j).getTaxRate();
            // A blank rate is filled from the goods record's rate or left empty, and that filled
            // value is not passed through okTaxRate.
            if (StringUtils.isBlank(taxRate)) {
                String taxRateStr = null == goodsObj ? "" : (StringUtils.isBlank(goodsObj.getString("taxrate")) ? ""
                        : goodsObj.getString("taxrate"));
                detailList.get(j).setTaxRate(taxRateStr);
                taxRate = taxRateStr;
            } else {
                //百分比
                if (taxRate.contains("%") && !Arrays.asList(percentTaxRate).contains(taxRate)) {
                    return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细税率格式为【百分比】,仅支持%2$s>>>>%3$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, Arrays.toString(percentTaxRate), ApiErrCodeEnum.ILLEGAL_TAX_RATE.getCode());//红字信息表申请记录的第%1$s行明细税率格式为【百分比】,仅支持%2$s
                }
                //小数
                if (taxRate.contains(".") && !Arrays.asList(floatTaxRate).contains(taxRate)) {
                    return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细税率格式为【小数格式】,仅支持%2$s>>>>%3$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, Arrays.toString(floatTaxRate), ApiErrCodeEnum.ILLEGAL_TAX_RATE.getCode());//红字信息表申请记录的第%1$s行明细税率格式为【小数格式】,仅支持%2$s
                }
                //整数
                if (RegexUtil.isInteger(taxRate) && !Arrays.asList(intTaxRate).contains(taxRate)) {
                    return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细税率格式为【正整数】,仅支持%2$s>>>>%3$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, Arrays.toString(intTaxRate), ApiErrCodeEnum.ILLEGAL_TAX_RATE.getCode()); //税率整数的格式不合法
                }
                // The normalized rate replaces the caller's value, and it is the form used by the
                // tolerance check and the main tax rate further on.
                taxRate = TaxRateUtil.okTaxRate(taxRate);
                detailList.get(j).setTaxRate(taxRate);
            }

            // 判断优惠政策
            int zzstsgl = detailList.get(j).getPrivilegeFlag();
            // A line enjoying a preferential policy (flag 1) must name the policy, and TaxRateUtil
            // checks that policy against the line's revenue code and rate.
            if (1 == zzstsgl) {
                String privilegeType = detailList.get(j).getPrivilegeContent();
                if (StringUtils.isBlank(privilegeType)) {
                    return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细享受优惠政策,优惠政策内容不能为空>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.ILLEGAL_PRIVILEGE_CONTENT.getCode()); //红字信息表申请记录的第%1$s行明细享受优惠政策,优惠政策内容不能为空

                } else {
                    String tsglCheckMsg = TaxRateUtil.checkPrivilegeTypeByTaxCode(detailList.get(j).getRevenueCode(), privilegeType, taxRate);
                    if (StringUtils.isNotBlank(tsglCheckMsg)) {
                        return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行%2$s>>>>%3$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, tsglCheckMsg, ApiErrCodeEnum.ILLEGAL_TAX_RATE.getCode()); //红字信息表申请记录的第%1$s行%2$s

                    }
                }

            }
            //税额为空时根据金额和税率自动计算
            String taxAmountStr = null == detailList.get(j).getTaxAmount() ? "" : detailList.get(j).getTaxAmount().toPlainString();
            // A missing tax amount is computed from the amount and the rate converted to a
            // fraction. For example, "13%", "13" and "0.13" all become 0.13. The header flag tells
            // TaxCalcUtil.calTax whether the amount includes tax, and the result is rounded to two
            // places.
            if (StringUtils.isBlank(taxAmountStr)) {
                boolean taxFlagB = 1 == taxFlag ? true : false;
                BigDecimal taxRateb = null;
                if (Arrays.asList(percentTaxRate).contains(detailList.get(j).getTaxRate()))
                    taxRateb = new BigDecimal(TaxRateUtil.percent2Point(detailList.get(j).getTaxRate()));
                else if (Arrays.asList(intTaxRate).contains(detailList.get(j).getTaxRate()))
                    taxRateb = new BigDecimal(Double.toString(Double.parseDouble(detailList.get(j).getTaxRate()) / 100.0));
                else if (Arrays.asList(floatTaxRate).contains(detailList.get(j).getTaxRate()))
                    taxRateb = new BigDecimal(detailList.get(j).getTaxRate());
                BigDecimal calTaxAmount = TaxCalcUtil.calTax(detailList.get(j).getAmount(),
                        null, taxRateb, taxFlagB, false, 2);
                detailList.get(j).setTaxAmount(calTaxAmount);
            }

            //判断数量和单价小数点
            if (0 == detailList.get(j).getLineProperty()) {
                String num = detailList.get(j).getQuantity();
                try {
                    String standardNum = UnitPriceHelper.getStrValue(num, "\u6570\u91cf");
                    detailList.get(j).setQuantity(standardNum);
                } catch (KDBizException e) {
                    return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行%2$s>>>>%3$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, e.getMessage(), ApiErrCodeEnum.NUMBER_ERR.getCode()); //该行的数量不合法
                }
                String price = detailList.get(j).getPrice();
                try {
                    String standardPrice = UnitPriceHelper.getStrValue(price, "\u6570\u91cf");
                    detailList.get(j).setPrice(standardPrice);
                } catch (KDBizException e) {
                    return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行%2$s>>>>%3$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, e.getMessage(), ApiErrCodeEnum.PRICE_ERR.getCode()); //该行的单价不合法
                }
                // 计算出全部的单价和数量
                calcDetailData(taxFlag, detailList.get(j), j + 1);
            }

            // 金额=数量*单价±0.01
            String count = detailList.get(j).getQuantity();
            String price = detailList.get(j).getPrice();
            if (StringUtils.isNotBlank(count) && StringUtils.isNotBlank(price)) {
                String quantityStr = detailList.get(j).getQuantity();
                String priceStr = detailList.get(j).getIncludeTaxPrice();
                if (0 == taxFlag) {
                    priceStr = detailList.get(j).getPrice();
                }
                // Example: quantity -2 times price 50.005 gives -100.01. Against an amount of
                // -100.00 the difference is 0.01, which is not above 0.01, so the line passes.
                BigDecimal qpAmount = new BigDecimal(quantityStr).multiply(new BigDecimal(priceStr));
                if (Math.abs(qpAmount.subtract(detailList.get(j).getAmount()).doubleValue()) > 0.01D) {
                    return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细数量*单价-金额误差大于±0.01>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode()); //红字信息表申请记录的第%1$s行明细数量*单价-金额误差大于±0.01

                }
            }
            // 计算出含税金额，不含税金额
            calcTaxAmountData(taxFlag, detailList.get(j));


            // 税额非空，税额必须小于0
            String taxAmount = null == detailList.get(j).getTaxAmount() ? "" : detailList.get(j).getTaxAmount().toPlainString();
            // Tax is checked only now because it may have been computed above; a null tax becomes
            // an empty string and fails.
            if (StringUtils.isBlank(taxAmount)) {
                return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行税额不能为空>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.NON_DETAIL_LINE.getCode());//该行的税额不能为空

            }

            // As with amount, the 16-character limit counts sign and dot.
            if (taxAmount.length() > 16) {
                return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行税额不能超过16位>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());   //红字信息表申请记录的第%1$s行税额不能超过16位
            }
            //税额小数点位数校验
            String[] taxAmounts = taxAmount.split("\\.");
            if (taxAmounts.length > 2) {
                return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细税额不合法>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());    //红字信息表申请记录的第%1$s行明细税额不合法
            } else {
                //税额必须小于0
                if (detailList.get(j).getTaxAmount().doubleValue() >= 0) {
                    return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细税额不能大于0>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());
                }
            }
            // 金额*税率 - 税额不能大于±0.06，只有一行明细时不能大于±1.27
            BigDecimal value = new BigDecimal("0.06");
            if (detailList.size() == 1 && StringUtils.isNotBlank(detailList.get(j).getTaxRate())) {
                value = new BigDecimal("1.27");
            }
            if (null != detailList.get(j).getAmount() && StringUtils.isNotBlank(detailList.get(j).getTaxRate())) {
                BigDecimal checkBd = detailList.get(j).getAmount().multiply(new BigDecimal(detailList.get(j).getTaxRate()))
                        .subtract(detailList.get(j).getTaxAmount());
                if (checkBd.abs().compareTo(value) > 0) {
                    return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细【不含税金额*税率-税额不能大于±%2$s】>>>>%3$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, value, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());
                }
            }
            // 税收分类编码为空时取商品上的税收分类编码

            if (StringUtils.isBlank(detailList.get(j).getRevenueCode()) && 1 != detailList.get(j).getLineProperty()) {
                String taxCodeId = null == goodsObj ? "" : goodsObj.getString("taxcode_id");
                DynamicObject taxCodeObj = null;
                if (StringUtils.isNotBlank(taxCodeId)) {
                    QFilter qFilter = new QFilter("id", "=", Long.parseLong(taxCodeId));
                    String selFields = "id,number,status,creator,enable,longnumber,fullname,taxrate,simplecodename,zzstsgl,zzszcyj,zzstsnrdm,bmbbbh,gjz,xfsgl,xfszcyj,yhzc,yhzcmc,lslvbs,code,hzx,description";
                    taxCodeObj =
                            QueryServiceHelper.queryOne("bdm_taxrate_code", selFields, new QFilter[]{qFilter});
                }
                String revenueCode = null == taxCodeObj ? "" : taxCodeObj.getString("number");
                detailList.get(j).setRevenueCode(revenueCode);
            }
            // goodsCode here is the value captured at the top of the loop, before any fill from
            // the goods record, so only the caller's code counts.
            if (StringUtils.isBlank(goodsCode) && StringUtils.isBlank(detailList.get(j).getRevenueCode())) {
                return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细税收分类编码与商品编码不能同时为空>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.NON_DETAIL_LINE.getCode());//红字信息表申请记录的第%1$s行明细税收分类编码与商品编码不能同时为空

            }
            // The revenue code must resolve through TaxClassCodeCheckHelper; a blank code fails
            // too.
            boolean revenueCheckFlag = checkSfbm(detailList.get(j).getRevenueCode());
            if (!revenueCheckFlag) {
                return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细税收分类编码为汇总项或不存在>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.NOT_FIND_TAX_CODE.getCode()); //红字信息表申请记录的第%1$s行明细税收分类编码为汇总项或不存在

            }
            // Flag 1 requires policy content and flag 0 forbids it; other flag values are not
            // checked here.
            int privilegeFlag = detailList.get(j).getPrivilegeFlag();
            if (1 == privilegeFlag && StringUtils.isBlank(detailList.get(j).getPrivilegeContent())) {
                return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细优惠政策标识为【享受优惠】,优惠政策内容不能为空>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.NON_DETAIL_LINE.getCode()); //红字信息表申请记录的第%1$s行明细优惠政策标识为【享受优惠】,优惠政策内容不能为空

            }
            if (0 == privilegeFlag && StringUtils.isNotBlank(detailList.get(j).getPrivilegeContent())) {
                return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细优惠政策标识为【不享受优惠】,优惠政策内容必须为空>>>>%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), j + 1, ApiErrCodeEnum.NON_DETAIL_LINE.getCode()); //红字信息表申请记录的第%1$s行明细优惠政策标识为【不享受优惠】,优惠政策内容必须为空

            }

        }
        return "";
    }

    /**
     * 通过商品名称或者商品编号获取详情
     *
     * @param detail
     * @param orgId
     * @return
     */
    private DynamicObject getGoodsObj(InvoiceDetailVo detail, String orgId) {
        // 通过商品名称或商品编号获取商品详情
        QFilter qFilter = new QFilter("number", "=", detail.getGoodsCode());
        // The two conditions are joined with OR, so either a code match or a name match is enough;
        // the organization filter is applied as a second filter.
        qFilter.or("name", "=", detail.getGoodsName());

        // Loads the first goods record matching both filters with
        // GoodsInfoConstant.SELECT_PROPERTIES, or null when none matches.
        DynamicObject goods = BusinessDataServiceHelper.loadSingle("bdm_goods_info",
                GoodsInfoConstant.SELECT_PROPERTIES,
                new QFilter[]{qFilter, ImcBaseDataHelper.getGoodsInfoFilter(orgId)});
        return goods;
    }


    /**
     * 当设备号为空时，自动查找原发票的设备号，如果没有则选择组织绑定的第一台设备。
     *
     * @param invoiceCode 发票代码
     * @param invoiceNum  发票号码
     * @return 有可能出现设备号为空的情况。
     */
    private String deviceNoAutoFill(String invoiceCode, String invoiceNum, String applyerTaxNo, String invoiceType) {
        // Both the original invoice code and number are needed; without them the method returns an
        // empty string and checkParams rejects the request as having no device.
        if (StringUtils.isNotBlank(invoiceCode) && StringUtils.isNotBlank(invoiceNum)) {
            // Matches the original invoice by code and number only, without the invoicestatus
            // filter used for the remaining-amount lookup.
            QFilter qFilter = new QFilter("invoicecode", "=", invoiceCode)
                    .and("invoiceno", "=", invoiceNum);
            String selectFields = "jqbh,originalinvoicetype";
            DynamicObject invoiceObj =
                    QueryServiceHelper.queryOne("sim_vatinvoice", selectFields, qFilter.toArray());
            String jqbh = null == invoiceObj ? "" : invoiceObj.getString("jqbh");
            // When the original invoice is missing or has no device, the applicant's organization
            // is looked up by its enterprise tax number and its bound devices for this invoice
            // type are used.
            if (StringUtils.isBlank(jqbh)) {
                // 没查询到则使用纳税人所在组织绑定的第一台设备
                QFilter filter = new QFilter("epinfo.number", "=", applyerTaxNo);
                DynamicObject org =
                        BusinessDataServiceHelper.loadSingle("bdm_org",
                                PropertieUtil.getAllPropertiesSplitByComma("bdm_org"), filter.toArray());
                Map<String, String> devnoMap = EquipmentUtil.getBindDevList(org, invoiceType);
                // Takes the first device the map yields, or an empty string when none is bound.
                return devnoMap.values().stream().findFirst().orElse("");
            } else {
                return jqbh;
            }
        } else {
            return "";
        }
    }

    /**
     * 根据金额和单价或数量补全明细的单价、数量和含税单价
     *
     * @param detail
     * @param detailRow
     */
    private void calcDetailData(int includeTaxFlag, InvoiceDetailVo detail, int detailRow) {
        // Derives whichever of price or quantity is missing from the amount. The flag then decides
        // which price field is authoritative: with flag 1 the sent price is tax-inclusive and the
        // tax-exclusive price is recomputed, with flag 0 the sent price is tax-exclusive and the
        // tax-inclusive price is derived.
        try {
            // 分两种情况， 一种是含税标识是含税的，一种是不含税的。
            BigDecimal priceB = null;
            BigDecimal quantityB = null;
            // 单价为空、数量非空时根据金额计算单价
            if (StringUtils.isBlank(detail.getPrice()) && StringUtils.isNotBlank(detail.getQuantity())) {
                // Only one of these two derivations can apply, since each needs the other value to
                // be present.
                priceB = UnitPriceHelper.calcPriceOrNum(detail.getAmount(), new BigDecimal(detail.getQuantity()));
            }
            // 数量为空、单价非空时根据金额计算数量
            if (StringUtils.isBlank(detail.getQuantity()) && StringUtils.isNotBlank(detail.getPrice())) {
                quantityB = UnitPriceHelper.calcPriceOrNum(detail.getAmount(), new BigDecimal(detail.getPrice()));
            }
            // 含税
            if (1 == includeTaxFlag) {
                if (null == priceB && StringUtils.isBlank(detail.getPrice())) {
                    detail.setIncludeTaxPrice("");
                }
                if (null != priceB) {
                    // Scale 15 with rounding mode 0 (ROUND_UP) before formatting by
                    // UnitPriceHelper.getStrValue.
                    detail.setIncludeTaxPrice(UnitPriceHelper.getStrValue(priceB.setScale(15, 0).toPlainString(), "含税单价"));
                }
                // A tax-inclusive price sent by the caller is copied as it is, with no
                // re-formatting.
                if (null == priceB && StringUtils.isNotBlank(detail.getPrice())) {
                    // 如果原来就有数据，就不需要格式化
                    detail.setIncludeTaxPrice(detail.getPrice());
                }
                if (null == quantityB && StringUtils.isBlank(detail.getQuantity())) {
                    detail.setQuantity("");
                }
                if (null != quantityB) {
                    detail.setQuantity(UnitPriceHelper.getStrValue(quantityB.setScale(15, 0).toPlainString(), "数量"));
                }
                // 不含税单价
                BigDecimal bhsje = detail.getAmount().subtract(detail.getTaxAmount());
                if (StringUtils.isNotBlank(detail.getQuantity())) {
                    detail.setPrice(UnitPriceHelper
                            .calcPriceOrNum(
                                    bhsje,
                                    new BigDecimal(detail.getQuantity())).toPlainString());
                }
            }

            if (0 == includeTaxFlag) {
                if (null == priceB && StringUtils.isBlank(detail.getPrice())) {
                    detail.setPrice("");
                }
                if (null != priceB) {
                    // With flag 0, a derived price or quantity is stored with scale 15 and
                    // ROUND_UP, without the getStrValue formatting applied in the tax-inclusive
                    // branch.
                    detail.setPrice(priceB.setScale(15, 0).toPlainString());
                }
                if (null != quantityB) {
                    detail.setQuantity(quantityB.setScale(15, 0).toPlainString());
                }
                if (null == quantityB && StringUtils.isBlank(detail.getQuantity())) {
                    detail.setQuantity("");
                }
                // 含税单价 = (金额 + 税额) / 数量
                if (StringUtils.isNotBlank(detail.getQuantity())) {
                    String includeTaxPrice =
                            UnitPriceHelper.calcPriceOrNum(
                                    detail.getAmount().add(detail.getTaxAmount()),
                                    new BigDecimal(detail.getQuantity())
                            ).toPlainString();
                    detail.setIncludeTaxPrice(includeTaxPrice);
                }
            }

        } catch (KDBizException e) {
            // The row number is prepended to the helper's message, and the rethrown exception
            // propagates to the caller.
            throw new KDBizException(String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行%2$s", "RedInfoBillApplyServiceImpl_105", "imc-sim-webapi", new Object[0]), detailRow, e.getMessage()));
        }

    }

    /**
     * 根据金额、税额和“含税标识”估算金额、含税金额的数值。
     *
     * @param includeTaxFlag
     * @param detail
     */
    private void calcTaxAmountData(int includeTaxFlag, InvoiceDetailVo detail) {
        // 0:不含税   1：含税

        // 含税
        // 则需要根据金额算出不含税金额
        if (1 == includeTaxFlag && null != detail.getTaxAmount()) {
            // With flag 1 the sent amount becomes the tax-inclusive amount and amount becomes
            // amount minus tax. For example, -113 and tax -13 give an inclusive amount of -113 and
            // an amount of -100.
            detail.setIncludeTaxAmount(detail.getAmount());
            BigDecimal amount = detail.getAmount().subtract(detail.getTaxAmount());
            detail.setAmount(amount);
        }
        // 需要根据不含税金额算出含税金额
        if (0 == includeTaxFlag) {
            // With flag 0 the inclusive amount is amount plus tax: -100 and -13 give -113, and
            // amount itself is unchanged.
            BigDecimal taxAmount = detail.getAmount().add(detail.getTaxAmount());
            detail.setIncludeTaxAmount(taxAmount);
        }
    }

    /**
     * 税收分类编码存在且不是汇总项
     *
     * @param sfbm
     * @return
     */
    private boolean checkSfbm(String sfbm) {
        // A blank code fails immediately; otherwise the code passes only when
        // TaxClassCodeCheckHelper finds it.
        if (StringUtils.isBlank(sfbm))
            return false;
        return Objects.nonNull(TaxClassCodeCheckHelper.geTaxCode(sfbm));
    }

}
