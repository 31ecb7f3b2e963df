package kd.imc.bdm.common.util;

/**
 * Rules on invoice kinds.
 */
public class TaxUtils {

    /** Special type 02 is a purchase invoice, issued by the buyer for what it buys. */
    public static boolean isPurchaseInvoice(String specialType) {
        return "02".equals(specialType);
    }
}
