package kd.imc.bdm.common.util;

import java.math.BigDecimal;

/**
 * Tax rates written as percentages.
 */
public class TaxRateUtil {

    /** The fraction of a percentage: "13%" gives "0.13". */
    public static String percent2Point(String percent) {
        return new BigDecimal(percent.replace("%", "").trim()).movePointLeft(2).stripTrailingZeros().toPlainString();
    }
}
