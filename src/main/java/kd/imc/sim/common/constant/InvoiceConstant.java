package kd.imc.sim.common.constant;

import java.math.BigDecimal;

/**
 * Tolerances of invoice amounts.
 */
public class InvoiceConstant {

    /** Quantity times price may differ from the amount by this much. */
    public static final BigDecimal DIFF_01 = new BigDecimal("0.01");

    /** A line's tax may differ from amount times rate by this much. */
    public static final BigDecimal DIFFF_06 = new BigDecimal("0.06");

    /** The lines' tax differences together may come to this much. */
    public static final BigDecimal DIFF_127 = new BigDecimal("1.27");
}
