package kd.imc.sim.common.service.issueinvoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;

/**
 * Picks the issuing channel of an invoice by its type.
 */
public class IssueInvoiceFactory {

    /** The all-electronic channel for all-electronic invoices; null for a type no channel here issues. */
    public static IIssueInvoice getIssueInvoice(DynamicObject invoice) {
        String invoiceType = invoice.getString("invoicetype");
        if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
            return new AllEleIssueInvoiceImpl();
        }
        return null;
    }
}
