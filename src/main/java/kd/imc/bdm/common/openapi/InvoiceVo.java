package kd.imc.bdm.common.openapi;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.imc.bdm.common.util.DynamicField;

/**
 * An invoice as the open API gives and takes it; DynamicField names the sim_vatinvoice field each value is kept in.
 */
public class InvoiceVo {

    @DynamicField("billno")
    private String serialNo;

    @DynamicField("invoicetype")
    private String invoiceType;

    @DynamicField("invoicecode")
    private String invoiceCode;

    @DynamicField("invoiceno")
    private String invoiceNum;

    @DynamicField("issuetime")
    private Date invoiceDate;

    @DynamicField("issuestatus")
    private String issueStatus;

    @DynamicField("invoicestatus")
    private String invoiceStatus;

    @DynamicField("salertaxno")
    private String sellerTaxpayerId;

    @DynamicField("salername")
    private String sellerName;

    @DynamicField("buyertaxno")
    private String buyerTaxpayerId;

    @DynamicField("buyername")
    private String buyerName;

    @DynamicField("invoiceamount")
    private BigDecimal totalAmount;

    @DynamicField("totaltax")
    private BigDecimal totalTaxAmount;

    @DynamicField("totalamount")
    private BigDecimal includeTaxAmount;

    @DynamicField("drawer")
    private String drawer;

    @DynamicField("remark")
    private String remark;

    @DynamicField("redreason")
    private String redReason;

    @DynamicField("infocode")
    private String redInfoBillNo;

    @DynamicField("originalinvoicecode")
    private String originalInvoiceCode;

    @DynamicField("originalinvoiceno")
    private String originalInvoiceNumber;

    private List<InvoiceDetailVo> invoiceDetail;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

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

    public String getInvoiceNum() {
        return invoiceNum;
    }

    public void setInvoiceNum(String invoiceNum) {
        this.invoiceNum = invoiceNum;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getIssueStatus() {
        return issueStatus;
    }

    public void setIssueStatus(String issueStatus) {
        this.issueStatus = issueStatus;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyerTaxpayerId = buyerTaxpayerId;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getIncludeTaxAmount() {
        return includeTaxAmount;
    }

    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.includeTaxAmount = includeTaxAmount;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getRedInfoBillNo() {
        return redInfoBillNo;
    }

    public void setRedInfoBillNo(String redInfoBillNo) {
        this.redInfoBillNo = redInfoBillNo;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNumber() {
        return originalInvoiceNumber;
    }

    public void setOriginalInvoiceNumber(String originalInvoiceNumber) {
        this.originalInvoiceNumber = originalInvoiceNumber;
    }

    public List<InvoiceDetailVo> getInvoiceDetail() {
        return invoiceDetail;
    }

    public void setInvoiceDetail(List<InvoiceDetailVo> invoiceDetail) {
        this.invoiceDetail = invoiceDetail;
    }
}
