/*
 * Holds one invoice for the open API, with seller and buyer, totals, red invoice references and
 * its lines. Each field marked with DynamicField names the sim_vatinvoice field it corresponds to,
 * while unmarked fields such as orgCode, org, invoiceProperty, includeTaxFlag, deduction,
 * taxedType, payee, reviewer, originalInvoiceType and originalIssueTime have no such field.
 * Several API names differ from their stored names, so the annotation, not the Java name, tells
 * where a value belongs. Nothing is validated or computed, and the two totals that start at zero
 * are the only initialised fields.
 */
package kd.imc.bdm.common.openapi;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.imc.bdm.common.util.DynamicField;

/**
 * An invoice as the open API gives and takes it (invoiceProperty 0 blue, 1 red); DynamicField names the sim_vatinvoice field each value is kept in.
 */
public class InvoiceVo {

    /**
     * Stored as billno, the bill number.
     */
    @DynamicField("billno")
    private String serialNo;

    /**
     * Two ways to name the organisation, orgCode as text and org as an id; neither is mapped and
     * nothing here keeps them consistent.
     */
    private String orgCode;

    private Long org;

    @DynamicField("invoicetype")
    private String invoiceType;

    /**
     * An int, so an unset value reads as 0, a blue invoice.
     */
    private int invoiceProperty;

    @DynamicField("specialtype")
    private String specialType;

    @DynamicField("invoicecode")
    private String invoiceCode;

    /**
     * The Java name ends in Num, the stored field is invoiceno and OrderDetailVo calls it
     * invoiceNo.
     */
    @DynamicField("invoiceno")
    private String invoiceNum;

    /**
     * Stored as issuetime; OrderDetailVo names the same value issueTime.
     */
    @DynamicField("issuetime")
    private Date invoiceDate;

    /**
     * Issue status and invoice status are separate stored fields; both are free text here.
     */
    @DynamicField("issuestatus")
    private String issueStatus;

    @DynamicField("invoicestatus")
    private String invoiceStatus;

    /**
     * Stored as jqbh.
     */
    @DynamicField("jqbh")
    private String deviceNo;

    @DynamicField("salertaxno")
    private String sellerTaxpayerId;

    @DynamicField("salername")
    private String sellerName;

    @DynamicField("saleraddr")
    private String sellerAddressAndTel;

    @DynamicField("salerbank")
    private String sellerBankAndAccount;

    @DynamicField("buyertaxno")
    private String buyerTaxpayerId;

    @DynamicField("buyername")
    private String buyerName;

    /**
     * Mapped but an int, so an invoice that never sets it carries 0.
     */
    @DynamicField("buyerproperty")
    private int buyerProperty;

    @DynamicField("buyeraddr")
    private String buyerAddressAndTel;

    @DynamicField("buyerbank")
    private String buyerBankAndAccount;

    @DynamicField("buyeremail")
    private String buyerRecipientMail;

    @DynamicField("buyerphone")
    private String buyerRecipientPhone;

    /**
     * Unmapped whole-invoice flags; as ints they read 0 when not set.
     */
    private int includeTaxFlag;

    /**
     * Unmapped, and null until set.
     */
    private BigDecimal deduction;

    private int taxedType;

    @DynamicField("inventorymark")
    private String inventoryMark;

    /**
     * Starts at zero and is stored as invoiceamount, the value OrderDetailVo calls invoiceAmount.
     */
    @DynamicField("invoiceamount")
    private BigDecimal totalAmount = BigDecimal.ZERO;

    /**
     * Starts at zero; calling the setter with null replaces that zero.
     */
    @DynamicField("totaltax")
    private BigDecimal totalTaxAmount = BigDecimal.ZERO;

    /**
     * Unlike the two totals above it starts as null, and it is stored as totalamount, so the API's
     * totalAmount and the stored totalamount are different values.
     */
    @DynamicField("totalamount")
    private BigDecimal includeTaxAmount;

    /**
     * Only drawer is mapped; payee and reviewer are API fields only.
     */
    @DynamicField("drawer")
    private String drawer;

    private String payee;

    private String reviewer;

    @DynamicField("remark")
    private String remark;

    @DynamicField("redreason")
    private String redReason;

    /**
     * Stored as infocode, the field RemarkTemplateHelper.generateRedInfoRemark reads to build a
     * red invoice's remark.
     */
    @DynamicField("infocode")
    private String redInfoBillNo;

    /**
     * The original invoice's code and number are mapped; its type and issue time below are not.
     */
    @DynamicField("originalinvoicecode")
    private String originalInvoiceCode;

    @DynamicField("originalinvoiceno")
    private String originalInvoiceNumber;

    private String originalInvoiceType;

    private Date originalIssueTime;

    /**
     * No initialiser, so it is null until set and callers must check before iterating.
     */
    private List<InvoiceDetailVo> invoiceDetail;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public int getInvoiceProperty() {
        return invoiceProperty;
    }

    public void setInvoiceProperty(int invoiceProperty) {
        this.invoiceProperty = invoiceProperty;
    }

    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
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

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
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

    public String getSellerAddressAndTel() {
        return sellerAddressAndTel;
    }

    public void setSellerAddressAndTel(String sellerAddressAndTel) {
        this.sellerAddressAndTel = sellerAddressAndTel;
    }

    public String getSellerBankAndAccount() {
        return sellerBankAndAccount;
    }

    public void setSellerBankAndAccount(String sellerBankAndAccount) {
        this.sellerBankAndAccount = sellerBankAndAccount;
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

    public int getBuyerProperty() {
        return buyerProperty;
    }

    public void setBuyerProperty(int buyerProperty) {
        this.buyerProperty = buyerProperty;
    }

    public String getBuyerAddressAndTel() {
        return buyerAddressAndTel;
    }

    public void setBuyerAddressAndTel(String buyerAddressAndTel) {
        this.buyerAddressAndTel = buyerAddressAndTel;
    }

    public String getBuyerBankAndAccount() {
        return buyerBankAndAccount;
    }

    public void setBuyerBankAndAccount(String buyerBankAndAccount) {
        this.buyerBankAndAccount = buyerBankAndAccount;
    }

    public String getBuyerRecipientMail() {
        return buyerRecipientMail;
    }

    public void setBuyerRecipientMail(String buyerRecipientMail) {
        this.buyerRecipientMail = buyerRecipientMail;
    }

    public String getBuyerRecipientPhone() {
        return buyerRecipientPhone;
    }

    public void setBuyerRecipientPhone(String buyerRecipientPhone) {
        this.buyerRecipientPhone = buyerRecipientPhone;
    }

    public int getIncludeTaxFlag() {
        return includeTaxFlag;
    }

    public void setIncludeTaxFlag(int includeTaxFlag) {
        this.includeTaxFlag = includeTaxFlag;
    }

    public BigDecimal getDeduction() {
        return deduction;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    public int getTaxedType() {
        return taxedType;
    }

    public void setTaxedType(int taxedType) {
        this.taxedType = taxedType;
    }

    public String getInventoryMark() {
        return inventoryMark;
    }

    public void setInventoryMark(String inventoryMark) {
        this.inventoryMark = inventoryMark;
    }

    /**
     * Returns zero, not null, when the total was never set.
     */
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

    /**
     * Returns null when never set, unlike the two totals above.
     */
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

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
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

    public String getOriginalInvoiceType() {
        return originalInvoiceType;
    }

    public void setOriginalInvoiceType(String originalInvoiceType) {
        this.originalInvoiceType = originalInvoiceType;
    }

    public Date getOriginalIssueTime() {
        return originalIssueTime;
    }

    public void setOriginalIssueTime(Date originalIssueTime) {
        this.originalIssueTime = originalIssueTime;
    }

    public List<InvoiceDetailVo> getInvoiceDetail() {
        return invoiceDetail;
    }

    /**
     * Keeps the given list as it is, with no check of its lines.
     */
    public void setInvoiceDetail(List<InvoiceDetailVo> invoiceDetail) {
        this.invoiceDetail = invoiceDetail;
    }
}
