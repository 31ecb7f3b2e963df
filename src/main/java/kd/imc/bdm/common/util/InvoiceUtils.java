package kd.imc.bdm.common.util;

import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;

/**
 * Kinds of invoice types.
 */
public class InvoiceUtils {

    /** Whether the type is an all-electronic one, which needs no tax-control device. */
    public static boolean isAllEInvoice(String invoiceType) {
        return InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType);
    }

    /** Whether the type is an all-electronic one (the red-confirmation bill replaces the red information sheet for it). */
    public static boolean isEtcInvoice(String invoiceType) {
        return isAllEInvoice(invoiceType);
    }

    /** Whether the type is a special VAT invoice (paper 004, electronic 028, all-electronic 81). */
    public static boolean isSpecialInvoice(String invoiceType) {
        return "004".equals(invoiceType) || "028".equals(invoiceType) || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType);
    }

    /** The invoice with the number, and the code when one is given. */
    public static QFilter getInvoiceFilter(String invoiceCode, String invoiceNo) {
        return InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo);
    }

    /** Whether the type is a paper invoice (special 004, normal 007), which is voided on its device. */
    public static boolean isPaperInvoice(String invoiceType) {
        return InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType) || InvoiceType.PAPER_NORMAL_INVOICE.getTypeCode().equals(invoiceType);
    }

    /** Whether the type is an ordinary (not special) VAT invoice: paper 007, electronic 026, all-electronic 82. */
    public static boolean isNormalInvoice(String invoiceType) {
        return InvoiceType.PAPER_NORMAL_INVOICE.getTypeCode().equals(invoiceType) || InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType);
    }
}
