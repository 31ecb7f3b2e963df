/*
 * Holds one void request as four text fields set and read through plain accessors; nothing is
 * checked here, so any field never set stays null.
 */
package kd.imc.sim.common.vo.openapi;

/**
 * A request to void one invoice by code and number: who voids it and why.
 */
public class InvoiceCancelVo {

    /**
     * Read together with invoiceNumber to pick out the invoice; neither field alone is enough.
     */
    private String invoiceCode;

    private String invoiceNumber;

    private String canceler;

    private String abolishReason;

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getCanceler() {
        return canceler;
    }

    public void setCanceler(String canceler) {
        this.canceler = canceler;
    }

    public String getAbolishReason() {
        return abolishReason;
    }

    public void setAbolishReason(String abolishReason) {
        this.abolishReason = abolishReason;
    }
}
