/*
 * Carries one request to create a reverse or reissue bill for an invoice, naming the invoice by
 * code and number and nesting one item object for each kind of bill.
 */
package kd.imc.sim.common.vo;

/**
 * A request to create a reverse bill (type B red flush, C cancellation) or a reissue bill for an invoice made from bills.
 */
public class BillReverseCreateRequestVo {

    /**
     * Free text. The B and C values are not checked here, so any other value passes through.
     */
    private String type;

    /**
     * May be blank. getInvoiceByCodeAndNo adds the code to its filter only when it is not blank,
     * so a lookup by number alone still works.
     */
    private String invoiceCode;

    private String invoiceNo;

    /**
     * This and reIssueBill may both be set or both be null; the class does not choose between
     * them.
     */
    private BillReverseCreateRequestItemVo reverseBill;

    private BillReIssueCreateRequestItemVo reIssueBill;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public BillReverseCreateRequestItemVo getReverseBill() {
        return reverseBill;
    }

    public void setReverseBill(BillReverseCreateRequestItemVo reverseBill) {
        this.reverseBill = reverseBill;
    }

    public BillReIssueCreateRequestItemVo getReIssueBill() {
        return reIssueBill;
    }

    public void setReIssueBill(BillReIssueCreateRequestItemVo reIssueBill) {
        this.reIssueBill = reIssueBill;
    }
}
