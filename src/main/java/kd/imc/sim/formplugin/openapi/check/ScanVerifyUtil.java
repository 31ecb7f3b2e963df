/*
 * Validates buyer data sent to the scan-to-invoice open API. checkBuyerData runs its checks in a
 * fixed order and returns at the first failure, so a request with several faults reports only the
 * earliest; most failures use the QR_CHECK_ERROR code with a localized message from ResManager.
 * checkQrKeyPushTitle only requires that a qrKey and a bill number are both present.
 */
package kd.imc.sim.formplugin.openapi.check;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.vo.openapi.BuyerVo;

import org.apache.commons.lang3.StringUtils;

public class ScanVerifyUtil {

    public static VerifyResult checkBuyerData(BuyerVo vo) {
        if (StringUtils.isBlank(vo.getBuyerName())) {
            return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(),
                    ResManager.loadKDString("名称不能为空","ScanVerifyUtil_0","imc-sim-webapi",new Object[0]));
        }
        if (!GBKUtils.checkValidGbk(vo.getBuyerName())) {
            return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(),
                    ResManager.loadKDString("名称包含非GBK编码字符","ScanVerifyUtil_1","imc-sim-webapi",new Object[0]));
        }
        // The limit is counted in GBK bytes, not characters; common Chinese characters take two
        // bytes, so 50 of them reach the 100-byte limit.
        if(GBKUtils.getGBKLength(vo.getBuyerName()) > 100){
            return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(),
                    String.format(ResManager.loadKDString("名称[%1$s]超过发票可开具最大长度[%2$s]字节","ScanVerifyUtil_11","imc-sim-webapi",new Object[0]),vo.getBuyerName(),100));
        }
        // A buyerProperty of 0 makes the tax number mandatory; any other value lets it be blank.
        int buyerProperty = vo.getBuyerProperty();

        // A tax number over 20 characters is rejected whether or not it is required.
        if(StringUtils.isNotBlank(vo.getBuyerTaxNo()) && vo.getBuyerTaxNo().length() > 20){
            return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(),
                    String.format(ResManager.loadKDString("购方税号[%1$s]超过最大长度[%2$s]","ScanVerifyUtil_14","imc-sim-webapi",new Object[0]),vo.getBuyerTaxNo(),20));
        }  else if(StringUtils.isBlank(vo.getBuyerTaxNo()) && buyerProperty == 0) {
            return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(),
                    ResManager.loadKDString("购方税号不能为空","ScanVerifyUtil_4","imc-sim-webapi",new Object[0]));
        }

        // Blank optional fields skip the check; filled ones must be at most 230 GBK bytes.
        if (StringUtils.isNotBlank(vo.getCustomMsg())) {
            if (GBKUtils.getGBKLength(vo.getCustomMsg()) > 230){
                return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(),
                        String.format(ResManager.loadKDString("客户留言超过最大长度(GBK [%s])","ScanVerifyUtil_5","imc-sim-webapi",new Object[0]),230));
            }
        }
        if (StringUtils.isNotBlank(vo.getAddress())) {
            if (GBKUtils.getGBKLength(vo.getAddress()) > 230){
                return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(),
                        String.format(ResManager.loadKDString("公司地址超过最大长度(GBK [%s])","ScanVerifyUtil_6","imc-sim-webapi",new Object[0]),230));
            }
        }
        // For invoice types 028 and 026, when the organization's cached check-phone setting equals
        // the DEFAULT code (as it does for an org that is not a number), at least one of mail or
        // mobile must be given.
        if ("028".equals(vo.getInvoiceType()) || "026".equals(vo.getInvoiceType())) {
            String checkPhone = StringUtils.isNumeric(vo.getOrg()) ? MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(Long.parseLong(vo.getOrg())) : CheckPhoneEnum.DEFAULT.getCode();
            if (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone)) {
                if (StringUtils.isBlank(vo.getMail()) && StringUtils.isBlank(vo.getMobileNumber())) {
                    return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getMsg());
                }
            }
        }
        // The whole mail string goes through ApiVerifyUtil.checkLength100 before it is split, and
        // a true result rejects it.
        if (StringUtils.isNotBlank(vo.getMail())) {
            // 长度校验
            if (ApiVerifyUtil.checkLength100(vo.getMail())) {
                return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(),ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
            } else {
                // 邮箱校验
                String[] emails = vo.getMail().split(";");
                if (emails.length > 3){
                    return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(),ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
                }
                for (String email : emails) {
                    if (!RegexUtil.isEmail(email))
                        return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(),ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
                }
            }
        }
        if (StringUtils.isNotBlank(vo.getMobileNumber())) {
            if (!InvoiceValidHelper.isMobile(vo.getMobileNumber())) {
                return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), ApiErrCodeEnum.INVOICE_OPEN_PHONE.getMsg());
            }
        }
        // The org is only required when no qrKey is given; any exception from parsing or loading
        // the organization, including a non-numeric id, is reported as the organization not
        // existing.
        if(StringUtils.isEmpty(vo.getQrKey())){
            if(StringUtils.isEmpty(vo.getOrg())){
                return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(),
                        ResManager.loadKDString("org必传","ScanVerifyUtil_7","imc-sim-webapi",new Object[0]));
            }
            try {
                TaxUtils.getOrgDynamicObject(Long.parseLong(vo.getOrg()));
            }catch (Exception e){
                return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(),
                        String.format(ResManager.loadKDString("组织id %s 不存在","ScanVerifyUtil_16","imc-sim-webapi",new Object[0]),vo.getOrg()));
            }
        }

        return VerifyResult.succeed();
    }

    public static VerifyResult checkQrKeyPushTitle(BuyerVo vo) {
        // Both values must be non-empty; a missing one gives the QR_DATE_ISNULL code.
        if(StringUtils.isEmpty(vo.getQrKey()) || StringUtils.isEmpty(vo.getBillNo())){
            return VerifyResult.error(ApiErrCodeEnum.QR_DATE_ISNULL.getCode(),
                    ResManager.loadKDString("qrKey或单据编号不存在","ScanVerifyUtil_10","imc-sim-webapi",new Object[0]));
        }
        return VerifyResult.succeed();
    }

}
