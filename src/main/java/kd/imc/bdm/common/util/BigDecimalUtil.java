package kd.imc.bdm.common.util;

import java.math.BigDecimal;

/**
 * Comparisons of amounts that may be missing.
 */
public class BigDecimalUtil {

    /** Whether the value is given and below zero. */
    public static boolean lessZero(BigDecimal value) {
        return value != null && value.signum() < 0;
    }

    /** Whether the text is a number. */
    public static boolean isNumber(String text) {
        try {
            new BigDecimal(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
