/*
 * Validates an open-API invoice request (InvoiceVo) and fills it in before issuing. checkInvoiceVo
 * runs the steps in a fixed order: it resolves the organisation, runs field checks, handles red
 * (reversal) invoices, fills missing buyer and seller details from stored records, picks a device,
 * checks every detail line, and then checks the red information form. Each step edits the
 * InvoiceVo in place, and later steps read what earlier ones wrote: org is set before baseCheck
 * reads it, and checkItem sums the line totals that checkRedInfo then compares. Private checks
 * return null on a pass or an error VerifyResult. MsgException is turned into an error result, but
 * KDBizException thrown by some checks reaches the caller.
 */
package kd.imc.sim.formplugin.openapi.check;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.openapi.InvoiceDetailVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A holder of static methods with no state of its own, apart from the logger. Every check works on
 * the InvoiceVo or InvoiceDetailVo passed to it and changes that object directly.
 */
public class CheckInvoiceOpenService {

    private static final Log log = LogFactory.getLog(CheckInvoiceOpenService.class);

    // 校验开票单据的入口
    public static VerifyResult checkInvoiceVo(InvoiceVo invoice) {
        // The helper checks the seller tax number, org code and device number together and returns
        // a map. A non-blank "checkMsg" means failure, and "orgId" carries the resolved
        // organisation id.
        Map<String, String> rMap = ApiVerifyUtil.checkAndFillOrgCode(invoice.getSellerTaxpayerId(), invoice.getOrgCode(), invoice.getDeviceNo());
        String orgCodeCheckMsg = rMap.get("checkMsg");
        if (StringUtils.isNotBlank(orgCodeCheckMsg)) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_ILLEGAL_ORG_CODE.getCode(), orgCodeCheckMsg);
        }
        // The org id must be set here, before baseCheck and checkItem, because both read it to
        // load settings for the organisation. If "orgId" is missing or not numeric, parseLong
        // throws NumberFormatException, and nothing in this method catches it.
        invoice.setOrg(Long.parseLong(rMap.get("orgId")));
        // baseCheck returns null when every field check passes, and otherwise returns the first
        // error it finds.
        VerifyResult baseResult = baseCheck(invoice);
        if (baseResult != null)
            return baseResult;

        //单据数据标识（0:蓝字发票，1:红字发票）
        boolean checkRedGoodSInfo;
        try {
            // For a red invoice this is always true, and for any other value of invoice property
            // it is false. A MsgException is raised only for a red invoice that is not a special
            // type and lacks the original invoice code or number.
            checkRedGoodSInfo = checkRedGoodSInfo(invoice);
        } catch (MsgException e) {
            return VerifyResult.error(e.getErrorCode(), e.getErrorMsg());
        }

        //机动车增值税发票检验
        checkSpecialType(invoice);

        //红字普票校验原蓝票
        if (invoice.getInvoiceProperty() == 1 && InvoiceUtils.isNormalInvoice(invoice.getInvoiceType())) {
            try {
                // getBlueInvoice returns null when the code or number is blank or no stored
                // invoice matches. It throws MsgException when the stored blue invoice is voided
                // or already reversed.
                DynamicObject blueInvoice = getBlueInvoice(invoice);
                if (null != blueInvoice) {
                    // When a stored blue invoice is found, its type and issue time replace
                    // whatever the caller sent.
                    invoice.setOriginalInvoiceType(blueInvoice.getString("invoicetype"));
                    invoice.setOriginalIssueTime(blueInvoice.getDate("issuetime"));
                } else {
                    // When no stored blue invoice exists, the caller must supply both the original
                    // invoice type and the original issue time itself.
                    if (StringUtils.isBlank(invoice.getOriginalInvoiceType()) || null == invoice.getOriginalIssueTime()) {
                        return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICETYPE.getCode(),
                                ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICETYPE.getMsg());
                    }
                    // A red paper volume invoice may only reverse a blue paper volume invoice, and
                    // this is checked against the caller-supplied original type.
                    if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(invoice.getInvoiceType())
                            && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(invoice.getOriginalInvoiceType())) {
                        return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_VOLUME_INVOICE.getCode(),
                                ApiErrCodeEnum.INVOICE_OPEN_VOLUME_INVOICE.getMsg());
                    }
                }
            } catch (MsgException e) {
                return VerifyResult.error(e.getErrorCode(), e.getErrorMsg());
            }
            // A blank or unknown red reason is replaced by INVOICE_ERR, so a bad reason never
            // causes a rejection.
            if (StringUtils.isBlank(invoice.getRedReason()) || !RedReasonEnum.getAllTypeCode().contains(invoice.getRedReason())) {
                invoice.setRedReason(RedReasonEnum.INVOICE_ERR.getTypeCode());
            }
        }

        // 购买方 开户行及账号
        if (StringUtils.isEmpty(invoice.getBuyerBankAndAccount()) || StringUtils.isEmpty(invoice.getBuyerAddressAndTel())) {
            // The issue-title record is matched on the buyer tax number. Only the buyer fields
            // that are empty get filled, so values the caller supplied are kept.
            QFilter qFilter = new QFilter("taxno", "=", invoice.getBuyerTaxpayerId());
            DynamicObject title = BusinessDataServiceHelper.loadSingle("bdm_inv_issue_title",
                    PropertieUtil.getAllPropertiesSplitByComma("bdm_inv_issue_title"), qFilter.toArray());
            if (title != null) {
                if (StringUtils.isEmpty(invoice.getBuyerBankAndAccount())) {
                    invoice.setBuyerBankAndAccount(title.getString("openingbank"));
                }
                if (StringUtils.isEmpty(invoice.getBuyerAddressAndTel())) {
                    invoice.setBuyerAddressAndTel(title.getString("addr"));
                }
            }
        }

        // The seller enterprise record is looked up by the seller tax number, which baseCheck has
        // already validated and upper-cased.
        QFilter filter = new QFilter("number", "=", invoice.getSellerTaxpayerId());
        DynamicObject eqInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_baseinfo"), filter.toArray());
        if (eqInfo == null) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_EQINFONOTFOND.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_EQINFONOTFOND.getMsg());
        } else {

            // 销售方
            if (StringUtils.isEmpty(invoice.getSellerName())) {
                invoice.setSellerName(eqInfo.getString("name"));
            } else if (!invoice.getSellerName().equals(eqInfo.get("name"))) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_EP_INFO_NAME_ERROR.getCode(),
                        ApiErrCodeEnum.INVOICE_OPEN_EP_INFO_NAME_ERROR.getMsg());
            }
        }

        if (StringUtils.isEmpty(invoice.getSellerBankAndAccount()) || StringUtils.isEmpty(invoice.getSellerAddressAndTel())) {
            // Seller bank and address come from the invoice setting that matches the seller tax
            // number, and only the empty fields are filled.
            filter = new QFilter("taxno", "=", invoice.getSellerTaxpayerId());
            DynamicObject bank = BusinessDataServiceHelper.loadSingle("sim_invoice_setting", "invoiceaddr,openuserbank", filter.toArray());
            if (bank != null) {
                if (StringUtils.isEmpty(invoice.getSellerBankAndAccount())) {
                    invoice.setSellerBankAndAccount(bank.getString("openuserbank"));
                }
                if (StringUtils.isEmpty(invoice.getSellerAddressAndTel())) {
                    invoice.setSellerAddressAndTel(bank.getString("invoiceaddr"));
                }
            }
        }

        VerifyResult result;
        // 设备号校验
        result = checkDevice(invoice);
        if (result != null) {
            return result;
        }

        // checkItem must run before checkRedInfo. It builds the invoice's total amount and total
        // tax, and checkRedInfo compares those totals with the red information form.
        result = checkItem(invoice, checkRedGoodSInfo);
        if (result != null) {
            return result;
        }

        try {
            // checkRedInfo does nothing unless the invoice needs a red information form. Its
            // MsgException failures become results here, but its amount and tax mismatches throw
            // KDBizException, which passes through this catch.
            checkRedInfo(invoice);
            InvoiceValidHelper.checkMultiMobile(invoice.getBuyerRecipientPhone());
            InvoiceValidHelper.checkMultiEmail(invoice.getBuyerRecipientMail());
        } catch (MsgException e) {
            return VerifyResult.error(e.getErrorCode(), e.getErrorMsg());
        }

        return VerifyResult.succeed();
    }

    /**
     * Fills in a missing device number or validates one that was supplied. It returns null when
     * the device is usable.
     */
    private static VerifyResult checkDevice(InvoiceVo vo) {
        if (StringUtils.isEmpty(vo.getDeviceNo())) {
            VerifyResult result = autoGetDevice(vo.getSellerTaxpayerId(), vo.getOrgCode());
            if (!result.isSucceed()) {
                return result;
            }
            // autoGetDevice can succeed with an empty string, and in that case the device number
            // stays empty rather than the call failing.
            vo.setDeviceNo(result.getData() + "");
        } else {
            // A device number the caller supplied must be valid for the seller tax number, and it
            // is never replaced by an automatically chosen one.
            VerifyResult devRes = BaseCheckService.checkDevNo(vo.getDeviceNo(), vo.getSellerTaxpayerId());
            if (!devRes.isSucceed()) {
                return devRes;
            }
        }
        return null;
    }

    /**
     * Chooses a device for the organisation found by seller tax number, narrowed by org code when
     * one is given. The device number is returned as the success data.
     */
    public static VerifyResult autoGetDevice(String taxNo, String orgCode) {
        log.info("autoGetDevice " + taxNo + ", orgCode: " + orgCode);
        QFilter filter = new QFilter("epinfo.number", "=", taxNo);
        if (StringUtils.isNotEmpty(orgCode)) {
            filter.and("number","=",orgCode);
        }
        // An organisation that is not found, or has a blank devlist_tag, is treated as having no
        // devices and returns DEVSNOTFOND.
        DynamicObject queryOrg = BusinessDataServiceHelper.loadSingle("bdm_org", "id,defaultdev,devlist_tag", filter.toArray());
        if (null != queryOrg && !StringUtils.isBlank(queryOrg.getString("devlist_tag"))) {
            //优先取默认设备
            String orgDefaultDev = queryOrg.getString("defaultdev");
            // The organisation's own default device wins, but only when EquipmentHelper reports it
            // enabled for this tax number.
            if (StringUtils.isNotEmpty(orgDefaultDev) && EquipmentHelper.isEnable(taxNo, orgDefaultDev)) {
                return VerifyResult.succeed(queryOrg.getString("defaultdev"));
            }
            // Otherwise the default device is looked up by the organisation's id, and its
            // equipment number is used.
            DynamicObject defaultDev = EquipmentUtil.getDefaultDev(DynamicObjectUtil.getDynamicObjectLongValue(queryOrg));
            if (null != defaultDev) {
                return VerifyResult.succeed(defaultDev.getString("equipmentno"));
            }
            // When neither source gives a device, the result is still a success with an empty
            // device number.
            return VerifyResult.succeed("");
        } else {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_DEVSNOTFOND.getCode(), ApiErrCodeEnum.INVOICE_OPEN_DEVSNOTFOND.getMsg());
        }
    }


    /**
     * Decides whether detail lines are checked by the red rules. Special invoice types skip the
     * original-code requirement, and every other red invoice must carry both the original code and
     * number.
     */
    private static boolean checkRedGoodSInfo(InvoiceVo vo) {
        boolean checkRedGoodSInfo;
        if (1 == vo.getInvoiceProperty()) {
            if (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(vo.getInvoiceType()) || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(vo.getInvoiceType())) {
                checkRedGoodSInfo = true;
            } else {
                if (StringUtils.isEmpty(vo.getOriginalInvoiceCode()) || StringUtils.isEmpty(vo.getOriginalInvoiceNumber())) {
                    throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getMsg());
                }
                checkRedGoodSInfo = true;
            }
        } else {
            checkRedGoodSInfo = false;
        }
        return checkRedGoodSInfo;
    }

    /**
     * Runs the header field checks in order and returns the first failure, or null. Along the way
     * it normalises fields: tax numbers are upper-cased, the remark is truncated, the buyer
     * property is defaulted and taxedType is set.
     */
    private static VerifyResult baseCheck(InvoiceVo vo) {
        //校验销售方名称
        if (ApiVerifyUtil.checkLength100(vo.getSellerName())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_SELLERNAME.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERNAME.getMsg());
        }

        //校验购买方名称
        if (ApiVerifyUtil.checkLength100(vo.getBuyerName())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAMELEN.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERNAMELEN.getMsg());
        }

        //校验销售方地址电话长度
        if (ApiVerifyUtil.checkLength100(vo.getSellerAddressAndTel())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_SELLERBANK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERBANK.getMsg());
        }

        //校验购买方地址电话长度
        if (ApiVerifyUtil.checkLength100(vo.getBuyerAddressAndTel())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_BUYERBANK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERBANK.getMsg());
        }

        //校验销售方开户行及账号长度
        if (ApiVerifyUtil.checkLength100(vo.getSellerBankAndAccount())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS.getMsg());
        }
        //校验购买方开户行及账号长度
        if (ApiVerifyUtil.checkLength100(vo.getBuyerBankAndAccount())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS.getMsg());
        }

        //蓝字发票（028、026）按配置校验收票邮箱或手机号
        if (vo.getInvoiceProperty() == 0 && ("028".equals(vo.getInvoiceType()) || "026".equals(vo.getInvoiceType()))) {
            // This setting is read per organisation, which is why the org id must already be set
            // on the vo.
            String checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(vo.getOrg());
            // Only under the DEFAULT setting must at least one of mail or phone be present. Under
            // other settings both may be blank.
            if (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone) &&
                    StringUtils.isBlank(vo.getBuyerRecipientMail()) && StringUtils.isBlank(vo.getBuyerRecipientPhone())){
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getMsg());
            }
        }

        if (StringUtils.isNotBlank(vo.getBuyerRecipientMail())) {
            if (ApiVerifyUtil.checkLength100(vo.getBuyerRecipientMail())) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
            }
            String[] emails = vo.getBuyerRecipientMail().split(";");
            if (emails.length > 3) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
            }
            for (String email : emails) {
                if (!RegexUtil.isEmail(email)) {
                    return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
                }
            }
        }

        if (StringUtils.isNotBlank(vo.getBuyerRecipientPhone())) {
            if (!InvoiceValidHelper.isMobile(vo.getBuyerRecipientPhone())) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_PHONE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_PHONE.getMsg());
            }
        }
        //校验销售方税号
        if (!RegexUtil.isNsrsbh(vo.getSellerTaxpayerId())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_SELLERTAXPAYERID.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERTAXPAYERID.getMsg());
        }
        // The tax number is upper-cased only after the regex check, so the check sees the raw
        // input while later lookups use the upper-case form.
        vo.setSellerTaxpayerId(vo.getSellerTaxpayerId().toUpperCase());
        //校验购买方性质
        if (StringUtils.isEmpty(vo.getBuyerProperty() + "")) {
            vo.setBuyerProperty(0);
        } else if (BaseCheckService.isNotOneOrZore(vo.getBuyerProperty())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_BUYERPROPERTY.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERPROPERTY.getMsg());
        }

        //校验发票性质
        if (StringUtils.isEmpty(vo.getInvoiceProperty() + "") || BaseCheckService.isNotOneOrZore(vo.getInvoiceProperty())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_INVOICEPROPERTY.getCode(), ApiErrCodeEnum.INVOICE_OPEN_INVOICEPROPERTY.getMsg());
        }

        //校验发票类型
        if (!BaseCheckService.checkInvoiceType(vo.getInvoiceType())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_INVOICETYPE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_INVOICETYPE.getMsg());
        }

        //判断购买方个人专票
        if (BaseCheckService.isPerson(vo.getBuyerProperty(), vo.getInvoiceType())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_INVOICETYPEBUYER.getCode(), ApiErrCodeEnum.INVOICE_OPEN_INVOICETYPEBUYER.getMsg());
        }

        // 红字信息表不填写的情况
        if (StringUtils.isEmpty(vo.getRedInfoBillNo())) {
            // A red information form number is required exactly when checkRedInfo(int, String) is
            // true, that is for red 004 or 028 invoices.
            if (checkRedInfo(vo.getInvoiceProperty(), vo.getInvoiceType())) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_REDINFOBILLNO.getCode(), ApiErrCodeEnum.INVOICE_OPEN_REDINFOBILLNO.getMsg());
            }
        }

        //校验购买方名称
        if (StringUtils.isEmpty(vo.getBuyerName())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME.getMsg());
        }

        //校验购买方税号
        if (StringUtils.isNotBlank(vo.getBuyerTaxpayerId()) && !RegexUtil.isNsrsbh(vo.getBuyerTaxpayerId())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_BUYERTAXPAYERID.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERTAXPAYERID.getMsg());
        }
        if (StringUtils.isNotBlank(vo.getBuyerTaxpayerId())) {
            vo.setBuyerTaxpayerId(vo.getBuyerTaxpayerId().toUpperCase());
        }

        //校验含税标志
        if (StringUtils.isEmpty(vo.getIncludeTaxFlag() + "") || BaseCheckService.isNotOneOrZore(vo.getIncludeTaxFlag())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_INCLUDETAXFLAG.getCode(), ApiErrCodeEnum.INVOICE_OPEN_INCLUDETAXFLAG.getMsg());
        }

        // An overlong remark is cut to 230 by the GBK length from GBKUtils instead of being
        // rejected.
        if (StringUtils.isNotEmpty(vo.getRemark()) && GBKUtils.getGBKLength(vo.getRemark()) > 230) {
            vo.setRemark(GBKUtils.cutGBKString(vo.getRemark(), 230));
        }

        // A non-zero deduction sets taxedType to 2 and allows only one detail line. The count is
        // taken before checkItem inserts discount lines, so one line carrying a discount amount
        // still passes.
        if (!MathUtils.isNullOrZero(vo.getDeduction())) {
            vo.setTaxedType(2);
            if (vo.getInvoiceDetail().size() > 1) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_ONLYONE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_ONLYONE.getMsg());
            }
        }

        //校验开票员
        if (StringUtils.isEmpty(vo.getDrawer()) || BaseCheckService.checkNameLen(vo.getDrawer())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_DRAWER.getCode(), ApiErrCodeEnum.INVOICE_OPEN_DRAWER.getMsg());
        }
        //校验收款员
        if (BaseCheckService.checkNameLen(vo.getPayee())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_PAYEE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_PAYEE.getMsg());
        }
        //校验复核员
        if (BaseCheckService.checkNameLen(vo.getReviewer())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_REVIEWER.getCode(), ApiErrCodeEnum.INVOICE_OPEN_REVIEWER.getMsg());
        }

        return null;
    }

    /**
     * A pure test with no side effects, shared by baseCheck, which demands a form number, and
     * checkRedInfo(InvoiceVo), which decides whether to look the form up.
     */
    public static boolean checkRedInfo(int prop, String invoiceType) {
        //红字发票且发票类型为004或028时需要红字信息表
        return prop == 1 && ("004".equals(invoiceType) || "028".equals(invoiceType));
    }

    /**
     * 机动车增值税发票检验
     */
    private static void checkSpecialType(InvoiceVo vo) {
        // Only specialType "18", a motor-vehicle VAT invoice per the javadoc, gets these checks.
        // Other special types pass through unchanged.
        List<InvoiceDetailVo> details = vo.getInvoiceDetail();
        String specialType = vo.getSpecialType();
        String billNo = vo.getSerialNo();
        if ("18".equals(specialType)) {
            String invoiceType = vo.getInvoiceType();
            // A failure is reported through a localised KDBizException that carries the serial
            // number, and it ends validation at once.
            if (!InvoiceUtils.isSpecialInvoice(invoiceType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,机动车增值税发票的发票类型必须专票",
                        "CheckInvoiceOpenService_0", "imc-sim-webapi", new Object[0]), billNo));
            }
            for (InvoiceDetailVo detail : details) {
                String num = detail.getQuantity();
                String price = detail.getPrice();
                String unit = detail.getUnits();
                int lineProperty = detail.getLineProperty();
                // Discount lines (line property 1) are exempt. Every other line needs a positive
                // integer quantity, a positive price and the unit 辆.
                if (1 != lineProperty) {
                    if (!RegexUtil.isIntegerLargeZero(num)) {
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("单据编号：%s,机动车增值税发票数量必须为正整数", "CheckInvoiceOpenService_1", "imc-sim-webapi", new Object[0]), billNo));
                    }
                    if (!RegexUtil.isFloatLargeZero(price)) {
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("单据编号：%s,机动车增值税发票单价必须为正数", "CheckInvoiceOpenService_2", "imc-sim-webapi", new Object[0]), billNo));
                    }
                    if (!"辆".equals(unit)) {
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "CheckInvoiceOpenService_4", "imc-sim-webapi", new Object[0]), billNo));
                    }
                }
            }
        }
    }

    private static void checkRedInfo(InvoiceVo vo) {
        // The red information form is only looked up for invoices that need one, which is red
        // invoices of type 004 or 028.
        if (!checkRedInfo(vo.getInvoiceProperty(), vo.getInvoiceType())) {
            return;
        }
        String fields = String.join(",", "originalinvoicecode", "originalinvoiceno", "status",
                "buyername", "buyertaxno", "invoiceamount", "totaltax");
        // queryOne returns a single form row matched by its info code, reading only the fields
        // compared below.
        DynamicObject redInfo = QueryServiceHelper.queryOne("sim_red_info", fields,
                new QFilter("infocode", "=", vo.getRedInfoBillNo()).toArray());
        // If no form matches, validation passes silently, and the original invoice fields and red
        // reason are left unchanged.
        if (redInfo == null) {
            return;
        }
        // The buyer name and tax number must match the form exactly, after baseCheck has
        // upper-cased the buyer tax number.
        if (!redInfo.getString("buyername").equals(vo.getBuyerName())){
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("红字信息表购方名称与单据购方名称不一致", "CheckInvoiceOpenService_5", "imc-sim-webapi", new Object[0]));
        }
        if (!redInfo.getString("buyertaxno").equals(vo.getBuyerTaxpayerId())){
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("红字信息表购方税号与单据购方税号不一致", "CheckInvoiceOpenService_6", "imc-sim-webapi", new Object[0]));
        }
        // compareTo ignores scale, so -100.00 and -100 count as equal. The invoice totals here are
        // the sums that checkItem built from the detail lines.
        if (redInfo.getBigDecimal("invoiceamount").compareTo(vo.getTotalAmount()) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("红字信息表金额与发票金额不一致。红字信息表金额：%s", "CheckInvoiceOpenService_7", "imc-sim-webapi", new Object[0]), redInfo.getBigDecimal("invoiceamount")));
        }

        if (redInfo.getBigDecimal("totaltax").compareTo(vo.getTotalTaxAmount()) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("红字信息表税额与发票税额不一致。红字信息表金额：%s", "CheckInvoiceOpenService_8", "imc-sim-webapi", new Object[0]), redInfo.getBigDecimal("totaltax")));
        }

        // Going by the messages, status "4" means the form was already used, "1" not submitted and
        // "2" failed audit, and each of these is rejected. Any other status passes.
        String redInfoStatus = redInfo.getString("status");
        if ("4".equals(redInfoStatus)) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("红字信息表已开票，不能再次使用", "CheckInvoiceOpenService_9", "imc-sim-webapi", new Object[0]));
        } else if ("1".equals(redInfoStatus)) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("红字信息表未提交", "CheckInvoiceOpenService_10", "imc-sim-webapi", new Object[0]));
        } else if ("2".equals(redInfoStatus)) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("红字信息表审核失败", "CheckInvoiceOpenService_11", "imc-sim-webapi", new Object[0]));
        }

        // The original code and number are compared only when both sides are non-blank, so a blank
        // value on either side skips the comparison.
        if (StringUtils.isNotBlank(vo.getOriginalInvoiceCode()) && StringUtils.isNotBlank(redInfo.getString("originalinvoicecode"))
                &&  !vo.getOriginalInvoiceCode().equals(redInfo.getString("originalinvoicecode"))){
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("原蓝票代码与红字信息原蓝票代码不一致", "CheckInvoiceOpenService_12", "imc-sim-webapi", new Object[0]));
        }
        if (StringUtils.isNotBlank(vo.getOriginalInvoiceNumber()) && StringUtils.isNotBlank(redInfo.getString("originalinvoiceno"))
                && !vo.getOriginalInvoiceNumber().equals(redInfo.getString("originalinvoiceno"))){
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("原蓝票号码与红字信息原蓝票号码不一致", "CheckInvoiceOpenService_13", "imc-sim-webapi", new Object[0]));
        }

        // After the checks, the form's original code and number overwrite the vo's values, even
        // when the form leaves them blank.
        vo.setOriginalInvoiceCode(redInfo.getString("originalinvoicecode"));
        vo.setOriginalInvoiceNumber(redInfo.getString("originalinvoiceno"));
        // The blue invoice, found by the newly set code and number, supplies the original type and
        // issue time. getBlueInvoice throws MsgException if that invoice is voided or already
        // reversed.
        DynamicObject blueInvoice = getBlueInvoice(vo);
        if (null != blueInvoice) {
            vo.setOriginalInvoiceType(blueInvoice.getString("invoicetype"));
            vo.setOriginalIssueTime(blueInvoice.getDate("issuetime"));
        }
        if (StringUtils.isBlank(vo.getRedReason()) || !RedReasonEnum.getAllTypeCode().contains(vo.getRedReason())) {
            vo.setRedReason(RedReasonEnum.INVOICE_ERR.getTypeCode());
        }
    }

    /**
     * Returns the stored blue invoice only when both the original code and number are non-blank
     * and a match exists, and otherwise returns null.
     */
    private static DynamicObject getBlueInvoice(InvoiceVo vo) {
        if (!StringUtils.isBlank(vo.getOriginalInvoiceCode())
                && !StringUtils.isBlank(vo.getOriginalInvoiceNumber())) {
            DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    "id,invoicestatus,issuetime,invoicetype", InvoiceQFilterUtil.getInvoiceByCodeAndNo(vo.getOriginalInvoiceCode(),
                            vo.getOriginalInvoiceNumber()).toArray());
            if (null != blueInvoice) {
                // Going by the messages, status "6" is a voided blue invoice and "3" one already
                // reversed. Neither may be reversed again, so both throw MsgException.
                if ("6".equals(blueInvoice.getString("invoicestatus"))) {
                    throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("蓝票已作废，不能进行红冲", "CheckInvoiceOpenService_14", "imc-sim-webapi", new Object[0]));
                }
                if ("3".equals(blueInvoice.getString("invoicestatus"))) {
                    throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("蓝票已红冲，不能进行红冲", "CheckInvoiceOpenService_15", "imc-sim-webapi", new Object[0]));
                }
                return blueInvoice;
            }
        }
        return null;
    }

    /**
     * 明细的校验
     */
    private static VerifyResult checkItem(InvoiceVo invoice, boolean checkRedGoodSInfo) {
        // The sum of the per-line tax differences that checkGoodInfo returns as its success data.
        // It is checked against DIFF_127 after the loop.
        BigDecimal totalDiff = BigDecimal.ZERO;
        // The size is read on every pass because discount lines are inserted at i + 1 during the
        // loop. Each inserted line is then visited and validated in its own turn.
        for (int i = 0; i < invoice.getInvoiceDetail().size(); i++) {
            InvoiceDetailVo good = invoice.getInvoiceDetail().get(i);
            VerifyResult result = checkGoodInfo(good, checkRedGoodSInfo, invoice.getIncludeTaxFlag(), invoice.getOrg(), invoice.getDeduction());
            // The detail id is checked inside checkGoodInfo and only cleared afterwards, and seq
            // is reset to the line's current index.
            good.setDetailId(null);
            good.setSeq(i);
            if (!result.isSucceed()) {
                // The error text is prefixed with the 1-based row number, so index 0 is reported
                // as row 1.
                result.setDesc(String.format(ResManager.loadKDString("第%1$s行商品明细，%2$s", "CheckInvoiceOpenService_33", "imc-sim-webapi", new Object[0]), i + 1, result.getDesc()));
                return result;
            }
            totalDiff = totalDiff.add((BigDecimal) result.getData());
            // The totals are added onto the invoice's existing values, so getTotalAmount and
            // getTotalTaxAmount must be non-null before the loop starts. Each line adds its
            // amounts after checkGoodInfo has computed them.
            invoice.setTotalAmount(invoice.getTotalAmount().add(good.getAmount()));
            invoice.setTotalTaxAmount(invoice.getTotalTaxAmount().add(good.getTaxAmount()));
            //处理单价/数量精度
            try {
                // Price, quantity and remaining quantity are normalised by UnitPriceHelper, and a
                // KDBizException from it becomes error 9999 naming the row.
                good.setPrice(UnitPriceHelper.getStrValue(good.getPrice(),"单价"));
                good.setIncludeTaxPrice(UnitPriceHelper.getStrValue(good.getIncludeTaxPrice(),"含税单价"));
                good.setQuantity(UnitPriceHelper.getStrValue(good.getQuantity(),"数量"));
                good.setRemainQuantity(UnitPriceHelper.getStrValue(good.getRemainQuantity(),"剩余可开数量"));
            }catch (KDBizException e){
                return VerifyResult.error("9999",String.format(ResManager.loadKDString("第%1$s行明细%2$s", "CheckInvoiceOpenService_33", "imc-sim-webapi", new Object[0]),i + 1, e.getMessage()));
            }

            if(good.getLineProperty() == 2){
                // The bounds check comes first, because a discounted line in the last position has
                // no next line and get(i + 1) would throw.
                if (i == invoice.getInvoiceDetail().size() - 1) {
                    return VerifyResult.error("9999", String.format(ResManager.loadKDString("第%s行明细是被折扣行，下一行必须为折扣行", "CheckInvoiceOpenService_23", "imc-sim-webapi", new Object[0]), i + 1));
                }
                InvoiceDetailVo invoiceDetailVo = invoice.getInvoiceDetail().get(i + 1);
                if (invoiceDetailVo == null || invoiceDetailVo.getLineProperty() != 1) {
                    return VerifyResult.error("9999", String.format(ResManager.loadKDString("第%s行明细是被折扣行，下一行必须为折扣行", "CheckInvoiceOpenService_23", "imc-sim-webapi", new Object[0]), i + 1));
                }
            }
            if(good.getLineProperty() == 1){
                // A discount line must directly follow a discounted (property 2) line. A discount
                // line at index 0 has no predecessor and is rejected.
                InvoiceDetailVo invoiceDetailVo = i > 0 ? invoice.getInvoiceDetail().get(i - 1) : null;
                if (invoiceDetailVo == null || invoiceDetailVo.getLineProperty() != 2) {
                    return VerifyResult.error("9999", String.format(ResManager.loadKDString("第%s行明细是折扣行，上一行必须为被折扣行", "CheckInvoiceOpenService_24", "imc-sim-webapi", new Object[0]), i + 1));
                }
                // A discount line carries only amount and tax, so its discount, specification,
                // unit, price and quantity are blanked.
                good.setDiscountAmount(BigDecimal.ZERO);
                good.setSpecification("");
                good.setUnits("");
                good.setPrice("");
                good.setIncludeTaxPrice("");
                good.setQuantity("");

                //校验折扣行数量,单价是否都为空
                if (!StringUtils.isEmpty(good.getQuantity())) {
                    return VerifyResult.error("9999", ResManager.loadKDString("折扣行数量,单价都应为空", "CheckInvoiceOpenService_25", "imc-sim-webapi", new Object[0]));
                }
            }
            // A non-zero discount amount, already made negative by checkGoodInfo, turns this line
            // into a discounted line and creates a new discount line after it. For example, line A
            // with discount -10 becomes [A (property 2), copy (property 1, amount -10)].
            if (!MathUtils.isNullOrZero(good.getDiscountAmount())) {
                //添加折扣行
                InvoiceDetailVo copyGood = new InvoiceDetailVo();
                try {
                    // The bean copy takes every readable property first, and copyInvoiceDetailVo
                    // then resets the fields that differ between the two roles.
                    PropertyUtils.copyProperties(copyGood, good);
                } catch (Exception e) {
                    return VerifyResult.error(ApiErrCodeEnum.ERROR.getCode(),
                            ResManager.loadKDString("创建折扣行失败", "CheckInvoiceOpenService_26", "imc-sim-webapi", new Object[0]));
                }
                copyInvoiceDetailVo(good, copyGood);
                // This seq is overwritten with the same index when the loop reaches the inserted
                // line.
                copyGood.setSeq(i + 1);
                invoice.getInvoiceDetail().add(i + 1, copyGood);
            }
        }
        // The count is taken after discount lines are inserted. For example, five lines that each
        // carry a discount become ten lines, which gives mark "1".
        invoice.setInventoryMark(invoice.getInvoiceDetail().size() > 8 ? "1" : "0");
        // 价税合计 = 不含税金额 + 税额
        invoice.setIncludeTaxAmount(invoice.getTotalTaxAmount().add(invoice.getTotalAmount()));

        // The summed tax difference across all lines must stay within DIFF_127 in absolute value,
        // even when every line passed its own DIFFF_06 check.
        if (totalDiff.abs().compareTo(InvoiceConstant.DIFF_127) > 0) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODTAXAMOUNT.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODTAXAMOUNT.getMsg());
        }

        BigDecimal invoiceAmount = invoice.getTotalAmount();
        BigDecimal totalTax = invoice.getTotalTaxAmount();

        // A blue invoice total and tax must not be negative, and a red invoice total and tax must
        // not be positive. Any other invoice property skips this check.
        if (invoice.getInvoiceProperty() == 0) {
            if (invoiceAmount.compareTo(BigDecimal.ZERO) < 0) {
                return VerifyResult.error(ApiErrCodeEnum.BLUE_INVOICE_AMOUNT_ERROR.getCode(), ApiErrCodeEnum.BLUE_INVOICE_AMOUNT_ERROR.getMsg());
            }
            if (totalTax.compareTo(BigDecimal.ZERO) < 0) {
                return VerifyResult.error(ApiErrCodeEnum.BLUE_INVOICE_TAX_ERROR.getCode(), ApiErrCodeEnum.BLUE_INVOICE_TAX_ERROR.getMsg());
            }
        } else if (invoice.getInvoiceProperty() == 1) {
            if (invoiceAmount.compareTo(BigDecimal.ZERO) > 0) {
                return VerifyResult.error(ApiErrCodeEnum.RED_INVOICE_AMOUNT_ERROR.getCode(), ApiErrCodeEnum.RED_INVOICE_AMOUNT_ERROR.getMsg());
            }
            if (totalTax.compareTo(BigDecimal.ZERO) > 0) {
                return VerifyResult.error(ApiErrCodeEnum.RED_INVOICE_TAX_ERROR.getCode(), ApiErrCodeEnum.RED_INVOICE_TAX_ERROR.getMsg());
            }
        }
        return null;
    }

    /**
     * Validates one detail line and fills it in: goods code and name, normalised tax rate, amount,
     * tax, tax-inclusive amount, unit prices and discount. On success its data is diffTax, the
     * computed tax minus the tax the caller gave, or zero when the tax was computed here.
     */
    public static VerifyResult checkGoodInfo(InvoiceDetailVo good, boolean red, int includeTaxFlag, Long org, BigDecimal deduction) {
        //校验goodid，商品明细id,
        if (StringUtils.isNotEmpty(good.getDetailId()) && !BaseCheckService.checkCodeLen(good.getDetailId())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODID.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODID.getMsg());
        }
        if (red) {
            // 红字明细数量不能为正数
            if (StringUtils.isNotBlank(good.getQuantity()) && new BigDecimal(good.getQuantity()).compareTo(BigDecimal.ZERO) > 0) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_LINEPROPERTYRED_QUANTITY.getCode(), ApiErrCodeEnum.INVOICE_OPEN_LINEPROPERTYRED_QUANTITY.getMsg());
            }
            // 红字明细单价不能为负数
            if (StringUtils.isNotBlank(good.getPrice()) && new BigDecimal(good.getPrice()).compareTo(BigDecimal.ZERO) < 0) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_LINEPROPERTYRED_PRICE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_LINEPROPERTYRED_PRICE.getMsg());
            }
        }
        // The organisation's issue setting supplies fieldtolong. TO_LONG_SPLIT truncates an
        // overlong name, specification or unit, TO_LONG_HINT rejects it, and any other value
        // leaves the first two checks below without effect.
        DynamicObject issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(org);

        if (StringUtils.isEmpty(good.getGoodsCode()) && StringUtils.isEmpty(good.getGoodsName())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODCODEANDNAME.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODCODEANDNAME.getMsg());
        }

        // The goods record is matched on code OR name within the organisation's goods filter. It
        // only fills a missing code or name and never overrides either one.
        QFilter filter = new QFilter("number", "=", good.getGoodsCode());
        filter.or("name", "=", good.getGoodsName());
        DynamicObject goodInfo = BusinessDataServiceHelper.loadSingle("bdm_goods_info",
                GoodsInfoConstant.SELECT_PROPERTIES, new QFilter[]{ImcBaseDataHelper.getGoodsInfoFilter(org), filter});
        //商品编码或名称为空时，用查到的商品信息补全
        if (StringUtils.isEmpty(good.getGoodsCode()) && goodInfo != null) {
            good.setGoodsCode(goodInfo.getString("number"));
        }
        if (StringUtils.isEmpty(good.getGoodsName()) && goodInfo != null) {
            good.setGoodsName(goodInfo.getString("name"));
        }

        // The line fails only when no name was sent and no goods record was found. A name with an
        // unknown code passes.
        if (StringUtils.isEmpty(good.getGoodsName()) && goodInfo == null) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODCODEANDNAME.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODCODEANDNAME.getMsg());
        }
        //校验商品名称
        if (GBKUtils.getGBKLength(good.getGoodsName()) > 92 && (BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()).equals(issueInvSetting.getString("fieldtolong"))) {
            good.setGoodsName(GBKUtils.cutGBKString(good.getGoodsName(), 92));
        } else if (GBKUtils.getGBKLength(good.getGoodsName()) > 92 && (BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue()).equals(issueInvSetting.getString("fieldtolong")))  {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODNAMEISGBK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODNAMEISGBK.getMsg());
        }

        //校验规格
        String spec = good.getSpecification();
        if (StringUtils.isNotEmpty(spec) && GBKUtils.getGBKLength(spec) > 40 && (BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()).equals(issueInvSetting.getString("fieldtolong"))) {
            good.setSpecification(GBKUtils.cutGBKString(spec, 40));
        } else if (StringUtils.isNotEmpty(spec) && GBKUtils.getGBKLength(spec) > 40 && (BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue()).equals(issueInvSetting.getString("fieldtolong"))) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION.getMsg());
        }

        //校验计量单位
        String unit = good.getUnits();
        if (StringUtils.isNotBlank(unit) && GBKUtils.getGBKLength(good.getUnits()) > 22 && (BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()).equals(issueInvSetting.getString("fieldtolong"))) {
            good.setUnits(GBKUtils.cutGBKString(unit, 22));
        } else if (StringUtils.isNotBlank(unit) && GBKUtils.getGBKLength(good.getUnits()) > 22 && (BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue()).equals(issueInvSetting.getString("fieldtolong"))) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODUNIT.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODUNIT.getMsg());
        }

        if (StringUtils.isEmpty(good.getTaxRate())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getMsg());
        }
        //校验税率
        String taxRate = good.getTaxRate();
        if (taxRate.contains("%") && !Arrays.asList(ApiVerifyUtil.getPercentTaxRate()).contains(taxRate)) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getMsg());
        }
        if (taxRate.contains(".") && !Arrays.asList(ApiVerifyUtil.getFloatTaxRate()).contains(taxRate)) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getMsg());
        }
        if (RegexUtil.isInteger(taxRate) && !Arrays.asList(ApiVerifyUtil.getIntTaxRate()).contains(taxRate)) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getMsg());
        }
        if (taxRate.contains("%")) {
            good.setTaxRate(TaxRateUtil.percent2Point(taxRate));
        } else if (RegexUtil.isInteger(taxRate)) {
            // An integer rate is scaled to a fraction. For example "13" times 0.01 gives "0.13".
            // Percent strings go through percent2Point, and decimal strings are kept as they are.
            good.setTaxRate(new BigDecimal(taxRate).multiply(new BigDecimal("0.01")).toString());
        }
        //最后确认下误差
        if (!MathUtils.isNullOrZero(good.getAmount()) && BaseCheckService.checkStringNotZore(good.getQuantity()) && BaseCheckService.checkStringNotZore(good.getPrice())) {
            BigDecimal calcAmount = (new BigDecimal(good.getQuantity())).multiply(new BigDecimal(good.getPrice())).setScale(2, 4);
            if ((calcAmount.abs().subtract(good.getAmount().abs())).abs().compareTo(InvoiceConstant.DIFF_01) > 0) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_AMOUNT_NUM_PRICE.getCode(),
                        String.format(ResManager.loadKDString("明细商品单价[%1$s]*数量[%2$s]与金额[%3$s]误差大于0.01", "CheckInvoiceOpenService_29", "imc-sim-webapi", new Object[0]),
                                good.getPrice(), good.getQuantity(), good.getAmount()));
            }
        }
        BigDecimal diffTax = BigDecimal.ZERO;

        // 0:不含税 1:含税
        if (includeTaxFlag == 0) {
            // 1 不含税金额
            if (!MathUtils.isNullOrZero(good.getAmount())) {
                // Tax-exclusive mode: a given amount is rounded half-up to 2 places, and otherwise
                // it is derived from price times quantity. With neither, the line fails.
                good.setAmount(good.getAmount().setScale(2, 4));
            } else if (BaseCheckService.checkStringNotZore(good.getQuantity())
                    && BaseCheckService.checkStringNotZore(good.getPrice())) {
                good.setAmount(new BigDecimal(good.getPrice()).multiply(new BigDecimal(good.getQuantity())).setScale(2, RoundingMode.HALF_UP));
            } else {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_AMOUNT_NUM_PRICE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_AMOUNT_NUM_PRICE.getMsg());
            }
            // 2 税额
            BigDecimal taxAmount = TaxCalcUtil.calTax(good.getAmount(), good.getLineProperty() == 1 ? null : deduction, new BigDecimal(good.getTaxRate()), Boolean.FALSE, Boolean.FALSE, 8);
            if (MathUtils.isNullOrZero(good.getTaxAmount())) {
                good.setTaxAmount(taxAmount.setScale(2, 4));
            } else {
                diffTax = taxAmount.subtract(good.getTaxAmount());
            }
            // 3 含税金额
            good.setIncludeTaxAmount(good.getAmount().add(good.getTaxAmount())
                    .setScale(2, RoundingMode.HALF_UP));
        } else {
            // 1 含税金额
            if (!MathUtils.isNullOrZero(good.getAmount())) {
                // In tax-inclusive mode, any value other than 0, the incoming amount field is read
                // as the tax-inclusive amount.
                good.setIncludeTaxAmount(good.getAmount().setScale(2, RoundingMode.HALF_UP));
            } else if (BaseCheckService.checkStringNotZore(good.getQuantity())
                    && BaseCheckService.checkStringNotZore(good.getPrice())) {
                good.setIncludeTaxAmount(new BigDecimal(good.getPrice()).multiply(new BigDecimal(good.getQuantity())).setScale(2, RoundingMode.HALF_UP));
            } else {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_AMOUNT_NUM_PRICE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_AMOUNT_NUM_PRICE.getMsg());
            }
            // 2 税额
            if (!MathUtils.isNullOrZero(good.getTaxAmount())) {
                // When a tax is given, the tax is recomputed from the implied net amount
                // (inclusive amount minus given tax) to measure the difference. Otherwise the tax
                // is computed directly from the inclusive amount.
                BigDecimal taxAmount = TaxCalcUtil.calTax(good.getIncludeTaxAmount().subtract(good.getTaxAmount()), good.getLineProperty() == 1 ? null : deduction, new BigDecimal(good.getTaxRate()), Boolean.FALSE, Boolean.FALSE, 8);
                diffTax = taxAmount.subtract(good.getTaxAmount());
            } else {//由含税金额计算税额
                good.setTaxAmount(TaxCalcUtil.calTax(good.getIncludeTaxAmount(), good.getLineProperty() == 1 ? null : deduction, new BigDecimal(good.getTaxRate()), Boolean.TRUE, Boolean.FALSE, 2));
            }
            // 3 不含税=含税-税额
            good.setAmount(good.getIncludeTaxAmount().subtract(good.getTaxAmount()).setScale(2, RoundingMode.HALF_UP));
        }
        // Each line's tax difference may not exceed DIFFF_06 in absolute value. This runs before
        // the per-line signs are checked.
        if(diffTax.abs().compareTo(InvoiceConstant.DIFFF_06) > 0){
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODTAXAMOUNT.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODTAXAMOUNT.getMsg());
        }
        if (red) {
            // Red lines must not be discount lines and must not have a positive amount. On blue
            // invoices, a negative amount is allowed only on discount lines, and a positive amount
            // never on them.
            if (good.getLineProperty() == 1 || good.getAmount().doubleValue() > 0) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_LINEPROPERTYRED.getCode(), ApiErrCodeEnum.INVOICE_OPEN_LINEPROPERTYRED.getMsg());
            }
        } else {
            if (good.getAmount().doubleValue() < 0 && good.getLineProperty() != 1) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_LINE_ERROR1.getCode(), ApiErrCodeEnum.INVOICE_OPEN_LINE_ERROR1.getMsg());
            }
            if (good.getAmount().doubleValue() > 0 && good.getLineProperty() == 1) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_LINE_ERROR2.getCode(), ApiErrCodeEnum.INVOICE_OPEN_LINE_ERROR2.getMsg());
            }
        }

        //计算单价、含税单价或数量
        calculateUnitPrice(good, includeTaxFlag, deduction);

        //处理折扣金额
        if (!MathUtils.isNullOrZero(good.getDiscountAmount()) && good.getDiscountAmount().doubleValue() > 0) {
            good.setDiscountAmount(good.getDiscountAmount().negate());
        }

        //处理折扣率，折扣率有值，且折扣金额没有值得时候。计算折扣金额,
        if (BaseCheckService.checkStringNotZore(good.getDiscountRate())) {
            String disRate = good.getDiscountRate();
            boolean equals = "%".equals(disRate.substring(disRate.length() - 1));
            if (!RegexUtil.isFloat(disRate) && !equals) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODDISRATE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODDISRATE.getMsg());
            }
            if (equals) {
                good.setDiscountRate(TaxRateUtil.percent2Point(disRate));
            }
            if (MathUtils.isNullOrZero(good.getDiscountAmount())) {
                BigDecimal discountAmount ;
                if (includeTaxFlag == 0) {
                    discountAmount = good.getAmount().multiply(new BigDecimal(good.getDiscountRate()));
                }else {
                    discountAmount = good.getIncludeTaxAmount().multiply(new BigDecimal(good.getDiscountRate()));
                }
                if (discountAmount.compareTo(BigDecimal.ZERO) > 0)
                    discountAmount = discountAmount.setScale(2,4).negate();
                good.setDiscountAmount(discountAmount);
            }
        }
        if (StringUtils.isBlank(good.getGoodsCode()) && StringUtils.isBlank(good.getRevenueCode())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODCODES.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODCODES.getMsg());
        }

        // The revenue (tax class) code must resolve to a tax class record, whose simple name
        // becomes the line's revenue name.
        DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(good.getRevenueCode());
        if (null == taxClassCode) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_REVENUECODE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_REVENUECODE.getMsg());
        } else {
            good.setRevenueName(taxClassCode.getString("simplename"));
        }

        String goodsName = good.getGoodsName();
        // The name gets the "*revenue name*" prefix unless it already contains it. For example,
        // revenue name "ABC" and goods "Pen" give "*ABC*Pen".
        if (!good.getGoodsName().contains(String.format("*%s*", good.getRevenueName()))) {
            goodsName = String.format("*%s*%s", good.getRevenueName(), good.getGoodsName());
        }
        // Only TO_LONG_SPLIT allows an overlong prefixed name. It cuts the whole string to 92 and
        // then drops the prefix by skipping the revenue name length plus its two asterisks, so the
        // stored name has no prefix in this case.
        if (GBKUtils.getGBKLength(goodsName) > 92) {
            if (!(BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()).equals(issueInvSetting.getString("fieldtolong"))) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODNAMEISGBK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODNAMEISGBK.getMsg());
            }
            good.setGoodsName(GBKUtils.cutGBKString(goodsName, 92).substring(good.getRevenueName().length() + 2));
        } else {
            good.setGoodsName(goodsName);
        }

        int privilegeFlag = good.getPrivilegeFlag();
        // Privilege flag 1 requires privilege content and flag 0 forbids it. Other flag values are
        // not checked.
        if (1 == privilegeFlag && StringUtils.isBlank(good.getPrivilegeContent())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_PRIVILEGEFLAGY.getCode(), ApiErrCodeEnum.INVOICE_OPEN_PRIVILEGEFLAGY.getMsg());
        }
        if (0 == privilegeFlag && !StringUtils.isBlank(good.getPrivilegeContent())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_PRIVILEGEFLAGN.getCode(), ApiErrCodeEnum.INVOICE_OPEN_PRIVILEGEFLAGN.getMsg());
        }
        return VerifyResult.succeed(diffTax);
    }

    /**
     * Fills in whichever of price, quantity and tax-inclusive price is missing. The branch depends
     * on which of quantity and price are non-zero, and when both are zero nothing changes.
     */
    private static void calculateUnitPrice(InvoiceDetailVo good, int includeTaxFlag, BigDecimal deduction) {
        //有数量无单价时计算单价
        if (BaseCheckService.checkStringNotZore(good.getQuantity()) && !BaseCheckService.checkStringNotZore(good.getPrice())) {
            // Quantity only: in tax-inclusive mode the net price comes from getUnitPriceByHS,
            // otherwise it is amount divided by quantity. The tax-inclusive price is always the
            // inclusive amount divided by quantity.
            if (includeTaxFlag == 1) {
                getUnitPriceByHS(good, deduction);
            } else {
                good.setPrice(UnitPriceHelper.calcPriceOrNum(good.getAmount(), new BigDecimal(good.getQuantity())).toPlainString());
            }
            good.setIncludeTaxPrice(UnitPriceHelper.calcPriceOrNum(good.getIncludeTaxAmount(), new BigDecimal(good.getQuantity())).toPlainString());
        } else if (!BaseCheckService.checkStringNotZore(good.getQuantity()) && BaseCheckService.checkStringNotZore(good.getPrice())) {
            // Price only and tax-exclusive: the quantity is derived first, because the
            // tax-inclusive price divides by the new quantity.
            if (includeTaxFlag == 0) {
                good.setQuantity(UnitPriceHelper.calcPriceOrNum(good.getAmount(), new BigDecimal(good.getPrice())).toPlainString());
                good.setIncludeTaxPrice(UnitPriceHelper.calcPriceOrNum(good.getIncludeTaxAmount(), new BigDecimal(good.getQuantity())).toPlainString());
            } else {
                // Price only and tax-inclusive: the given price is read as tax-inclusive. Quantity
                // must be set before getUnitPriceByHS divides by it, and the net price then
                // overwrites price.
                good.setIncludeTaxPrice(good.getPrice());
                good.setQuantity(UnitPriceHelper.calcPriceOrNum(good.getIncludeTaxAmount(), new BigDecimal(good.getIncludeTaxPrice())).toPlainString());
                getUnitPriceByHS(good, deduction);
            }
        } else if (BaseCheckService.checkStringNotZore(good.getQuantity()) && BaseCheckService.checkStringNotZore(good.getPrice())) {
            if (includeTaxFlag == 0) {
                good.setIncludeTaxPrice(UnitPriceHelper.calcPriceOrNum(good.getIncludeTaxAmount(), new BigDecimal(good.getQuantity())).toPlainString());
            } else {
                // Both given and tax-inclusive: the given price becomes the tax-inclusive price,
                // and the net price is recomputed from the amounts.
                good.setIncludeTaxPrice(good.getPrice());
                getUnitPriceByHS(good, deduction);
            }
        }
    }

    private static void getUnitPriceByHS(InvoiceDetailVo good, BigDecimal deduction) {
        // The net unit price is the inclusive amount divided by (1 + rate) at 15 decimals, then
        // divided by quantity. For example, 113.00 at rate 0.13 and quantity 2 gives 100 / 2. With
        // a non-zero deduction the net amount divided by quantity is used instead.
        BigDecimal unitPrice = UnitPriceHelper.calcPriceOrNum(good.getIncludeTaxAmount().divide(BigDecimal.ONE.add(new BigDecimal(good.getTaxRate())),15, RoundingMode.HALF_UP), new BigDecimal(good.getQuantity()));
        if(!MathUtils.isZero(deduction)){
            unitPrice = UnitPriceHelper.calcPriceOrNum(good.getAmount(), new BigDecimal(good.getQuantity()));
        }
        good.setPrice(unitPrice.toString());
    }

    /**
     * Splits a line carrying a discount into a discounted line and the copy that becomes its
     * discount line.
     */
    public static void copyInvoiceDetailVo(InvoiceDetailVo good, InvoiceDetailVo copyGood) {
        // 原行改为被折扣行(2)，复制行作为折扣行(1)
        good.setLineProperty(2);
        // The original's discount is cleared so the loop in checkItem does not expand it a second
        // time.
        good.setDiscountAmount(null);
        good.setDiscountRate("");
        copyGood.setLineProperty(1);
        // The copy's amount takes its discount amount, which must happen before that amount is
        // nulled below. The other price and tax fields are nulled so that checking the copy
        // recomputes them.
        copyGood.setAmount(copyGood.getDiscountAmount());
        copyGood.setTaxAmount(null);
        copyGood.setDiscountAmount(null);
        copyGood.setDiscountRate("");
        copyGood.setIncludeTaxAmount(null);
        copyGood.setSpecification(null);
        copyGood.setPrice(null);
        copyGood.setUnits(null);
        copyGood.setQuantity(null);
        copyGood.setIncludeTaxPrice(null);
    }
}
