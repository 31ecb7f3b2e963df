package kd.imc.sim.common.dto.vehicle;

/**
 * What the device answers for an issued vehicle invoice: its code, number and time.
 */
public class VehicleInvoiceIssueResponseDTO {

    private String invoiceCode;

    private String invoiceNo;

    private String issueTime;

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

    public String getIssueTime() {
        return issueTime;
    }

    public void setIssueTime(String issueTime) {
        this.issueTime = issueTime;
    }
}
