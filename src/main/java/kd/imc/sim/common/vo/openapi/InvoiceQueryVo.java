/*
 * Carries the filters of an invoice query as text and two int paging values, set and read through
 * plain accessors with no checks or parsing. The dates and invoice numbers come as start and end
 * pairs, where the S field opens a range and the E field closes it. Any String filter left unset
 * stays null.
 */
package kd.imc.sim.common.vo.openapi;

/**
 * A query for a seller's invoices: dates of issue, creation and cancellation, serial number, code and number range, statuses, types and the page.
 */
public class InvoiceQueryVo {

    /**
     * The seller whose invoices are asked for; the other fields narrow that seller's invoices.
     */
    private String sellerTaxpayerId;

    /**
     * Start of the issue-date range, kept as text; its format is not checked here.
     */
    private String invoiceDateS;

    private String invoiceDateE;

    private String createDateS;

    private String createDateE;

    private String cancelDateS;

    private String cancelDateE;

    private String serialNo;

    private String invoiceCode;

    /**
     * Start of the invoice-number range, with invoiceNumberE as its end; both are strings, so
     * leading zeros are kept as given.
     */
    private String invoiceNumberS;

    private String invoiceNumberE;

    /**
     * Status filter as text; the class does not limit it to any set of values.
     */
    private String invoiceStatus;

    private String invoiceType;

    /**
     * An int, so a request that leaves it unset reads as 0 rather than null; a value of 0 cannot
     * be told apart from a missing one.
     */
    private int pageNo;

    /**
     * Also defaults to 0 when unset; for example a caller that sends only pageNo 2 gets pageSize 0
     * here.
     */
    private int pageSize;

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getInvoiceDateS() {
        return invoiceDateS;
    }

    public void setInvoiceDateS(String invoiceDateS) {
        this.invoiceDateS = invoiceDateS;
    }

    public String getInvoiceDateE() {
        return invoiceDateE;
    }

    public void setInvoiceDateE(String invoiceDateE) {
        this.invoiceDateE = invoiceDateE;
    }

    public String getCreateDateS() {
        return createDateS;
    }

    public void setCreateDateS(String createDateS) {
        this.createDateS = createDateS;
    }

    public String getCreateDateE() {
        return createDateE;
    }

    public void setCreateDateE(String createDateE) {
        this.createDateE = createDateE;
    }

    public String getCancelDateS() {
        return cancelDateS;
    }

    public void setCancelDateS(String cancelDateS) {
        this.cancelDateS = cancelDateS;
    }

    public String getCancelDateE() {
        return cancelDateE;
    }

    public void setCancelDateE(String cancelDateE) {
        this.cancelDateE = cancelDateE;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNumberS() {
        return invoiceNumberS;
    }

    public void setInvoiceNumberS(String invoiceNumberS) {
        this.invoiceNumberS = invoiceNumberS;
    }

    public String getInvoiceNumberE() {
        return invoiceNumberE;
    }

    public void setInvoiceNumberE(String invoiceNumberE) {
        this.invoiceNumberE = invoiceNumberE;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
