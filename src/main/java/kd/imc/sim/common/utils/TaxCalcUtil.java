package kd.imc.sim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Taxes of amounts.
 */
public class TaxCalcUtil {

    /**
     * The tax of the amount less the deduction at the rate, to 2 places: of a tax-inclusive amount
     * when includeTax is set (amount / (1 + rate) × rate), else amount × rate.
     */
    public static BigDecimal calTax(BigDecimal amount, BigDecimal deduction, String taxRate, boolean includeTax) {
        BigDecimal rate = new BigDecimal(taxRate);
        BigDecimal taxable = amount.subtract(deduction == null ? BigDecimal.ZERO : deduction);
        return includeTax ? taxable.subtract(taxable.divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP))
                : taxable.multiply(rate).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The tax of the amount less the deduction at the rate, to the scale: of a tax-inclusive amount
     * when includeTax is set, else amount × rate; cut off rather than rounded when truncate is set.
     */
    public static BigDecimal calTax(BigDecimal amount, BigDecimal deduction, BigDecimal taxRate, Boolean includeTax, Boolean truncate, int scale) {
        RoundingMode mode = Boolean.TRUE.equals(truncate) ? RoundingMode.DOWN : RoundingMode.HALF_UP;
        BigDecimal taxable = amount.subtract(deduction == null ? BigDecimal.ZERO : deduction);
        return Boolean.TRUE.equals(includeTax) ? taxable.subtract(taxable.divide(BigDecimal.ONE.add(taxRate), scale, mode)).setScale(scale, mode)
                : taxable.multiply(taxRate).setScale(scale, mode);
    }
}
