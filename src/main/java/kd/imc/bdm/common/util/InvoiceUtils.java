package kd.imc.bdm.common.util;

import kd.imc.bdm.common.constant.InvoiceType;

/**
 * Kinds of invoice types.
 */
public class InvoiceUtils {

    /** Whether the type is an all-electronic one, which needs no tax-control device. */
    public static boolean isAllEInvoice(String invoiceType) {
        return InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType);
    }
}
