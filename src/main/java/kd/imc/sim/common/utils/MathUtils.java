package kd.imc.sim.common.utils;

import java.math.BigDecimal;

/**
 * Tests of amounts that may be missing.
 */
public class MathUtils {

    /** Whether the value is missing or zero. */
    public static boolean isZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    /** Whether the value is given and below zero. */
    public static boolean bigDecimalIsNegativeValue(BigDecimal value) {
        return value != null && value.signum() < 0;
    }

    /** Whether the value is missing or zero. */
    public static boolean isNullOrZero(BigDecimal value) {
        return isZero(value);
    }

    /** The tax-inclusive amount of an amount without tax at the rate, to 2 places. */
    public static BigDecimal notIncludeTaxConvertToHs(BigDecimal amount, BigDecimal taxRate) {
        return amount.multiply(BigDecimal.ONE.add(taxRate)).setScale(2, java.math.RoundingMode.HALF_UP);
    }
}
