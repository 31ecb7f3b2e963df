package kd.imc.sim.common.constant;

import java.math.BigDecimal;

/**
 * Tolerances of invoice amounts.
 */
public class InvoiceConstant {

    /** Quantity times price may differ from the amount by this much. */
    public static final BigDecimal DIFF_01 = new BigDecimal("0.01");
}
