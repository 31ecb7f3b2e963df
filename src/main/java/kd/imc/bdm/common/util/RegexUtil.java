package kd.imc.bdm.common.util;

import java.util.regex.Pattern;

/**
 * Formats of taxpayer data.
 */
public class RegexUtil {

    /** A taxpayer identification number: 15, 17, 18 or 20 capital letters and digits. */
    private static final Pattern NSRSBH = Pattern.compile("^([0-9A-Z]{15}|[0-9A-Z]{17}|[0-9A-Z]{18}|[0-9A-Z]{20})$");

    public static boolean isNsrsbh(String taxNo) {
        return taxNo != null && NSRSBH.matcher(taxNo.toUpperCase()).matches();
    }

    public static boolean isEmail(String email) {
        return email != null && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    /** A whole number, signed or not. */
    public static boolean isInteger(String text) {
        return text != null && text.matches("-?\\d+");
    }

    public static boolean isIntegerLargeZero(String text) {
        return isInteger(text) && new java.math.BigDecimal(text).signum() > 0;
    }

    /** A number with or without decimals, signed or not. */
    public static boolean isFloat(String text) {
        return text != null && text.matches("-?\\d+(\\.\\d+)?");
    }

    public static boolean isFloatLargeZero(String text) {
        return isFloat(text) && new java.math.BigDecimal(text).signum() > 0;
    }
}
