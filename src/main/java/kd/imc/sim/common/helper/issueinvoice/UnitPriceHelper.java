package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Unit prices and quantities of invoice lines.
 */
public class UnitPriceHelper {

    /** The amount divided by the quantity (giving the price) or by the price (giving the quantity), to 8 places; null when the divisor is zero. */
    public static BigDecimal calcPriceOrNum(BigDecimal amount, BigDecimal divisor) {
        if (amount == null || divisor == null || divisor.signum() == 0) {
            return null;
        }
        return amount.divide(divisor, 8, RoundingMode.HALF_UP);
    }

    /** The number as plain text (no trailing zeros); empty for none; text that is not a number is an error naming the field. */
    public static String getStrValue(String value, String fieldName) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        try {
            return new BigDecimal(value.trim()).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            throw new kd.bos.exception.KDBizException(fieldName + value + "不是数字");
        }
    }
}
