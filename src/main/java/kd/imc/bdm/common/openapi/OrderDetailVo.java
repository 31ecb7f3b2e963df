/*
 * Describes one invoice found for a bill, in a flat shape with no DynamicField marks and no lines.
 * Its field names, lowercased, are the sim_vatinvoice names that InvoiceVo's annotations give, so
 * invoiceAmount matches InvoiceVo.totalAmount and totalAmount matches InvoiceVo.includeTaxAmount.
 */
package kd.imc.bdm.common.openapi;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One invoice issued for a bill.
 */
public class OrderDetailVo {

    private String invoiceType;

    private String invoiceCode;

    private String invoiceNo;

    private Date issueTime;

    /**
     * Text; no status values are checked here.
     */
    private String issueStatus;

    /**
     * No initial value, so unlike InvoiceVo's totals these three amounts are null until set.
     */
    private BigDecimal invoiceAmount;

    private BigDecimal totalTax;

    private BigDecimal totalAmount;

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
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

    public Date getIssueTime() {
        return issueTime;
    }

    public void setIssueTime(Date issueTime) {
        this.issueTime = issueTime;
    }

    public String getIssueStatus() {
        return issueStatus;
    }

    public void setIssueStatus(String issueStatus) {
        this.issueStatus = issueStatus;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(BigDecimal totalTax) {
        this.totalTax = totalTax;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
