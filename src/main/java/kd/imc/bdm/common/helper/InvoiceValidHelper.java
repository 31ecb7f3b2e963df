package kd.imc.bdm.common.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.RegexUtil;

/**
 * Checks of the buyer's contacts an invoice is delivered to.
 */
public class InvoiceValidHelper {

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isMobile(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    /** Each number (separated by ;) must be a mobile number; none is fine. */
    public static void checkMultiMobile(String phones) {
        for (String phone : phones == null ? new String[0] : phones.split(";")) {
            if (!phone.isEmpty() && !isMobile(phone)) {
                throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_PHONE.getCode(), String.format(ResManager.loadKDString("手机号码%s不正确",
                        "InvoiceValidHelper_0", "imc-bdm-common"), phone));
            }
        }
    }

    /** Each address (separated by ;) must be an e-mail address; none is fine. */
    public static void checkMultiEmail(String emails) {
        for (String email : emails == null ? new String[0] : emails.split(";")) {
            if (!email.isEmpty() && !RegexUtil.isEmail(email)) {
                throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getCode(), String.format(ResManager.loadKDString("邮箱%s不正确",
                        "InvoiceValidHelper_1", "imc-bdm-common"), email));
            }
        }
    }
}
