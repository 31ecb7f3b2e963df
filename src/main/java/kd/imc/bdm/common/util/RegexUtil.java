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
}
