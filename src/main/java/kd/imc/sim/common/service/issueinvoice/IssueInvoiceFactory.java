package kd.imc.sim.common.service.issueinvoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;
import kd.imc.sim.common.service.issueinvoice.impl.TaxDeviceIssueInvoiceImpl;

/**
 * Picks the issuing channel of an invoice by its type.
 */
public class IssueInvoiceFactory {

    /** The all-electronic channel for all-electronic invoices, the tax-control device for an invoice with a device; else null. */
    public static IIssueInvoice getIssueInvoice(DynamicObject invoice) {
        String invoiceType = invoice.getString("invoicetype");
        if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
            return new AllEleIssueInvoiceImpl();
        }
        if (!invoice.getString("jqbh").isEmpty()) {
            return new TaxDeviceIssueInvoiceImpl();
        }
        return null;
    }
}
