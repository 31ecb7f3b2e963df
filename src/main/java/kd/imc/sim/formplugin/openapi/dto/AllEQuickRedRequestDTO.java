/*
 * Carries one quick red request for an all-electronic invoice as plain fields with getters and
 * setters. Only some fields have a DynamicField annotation; the rest name no bill field at all.
 * ApiRedService uses two parts of the request: downloadBlueInvoice sends only invoiceNo to the tax
 * platform, and checkRedItems checks invoiceDetail line by line and sums its amounts.
 */
package kd.imc.sim.formplugin.openapi.dto;

import java.math.BigDecimal;
import java.util.List;

import kd.imc.bdm.common.util.DynamicField;

/**
 * An all-electronic quick red request: the blue invoice, the reason, and the lines to red when not all; DynamicField names the red-confirmation bill field each value is kept in.
 */
public class AllEQuickRedRequestDTO {

    /**
     * The caller's serial number, kept as the bill number (billno).
     */
    @DynamicField("billno")
    private String serialNo;

    /**
     * Has no DynamicField, so no bill field is named for the organisation code.
     */
    private String orgCode;

    /**
     * Seller and buyer tax ids and names are the only party fields named onto bill fields
     * (salertaxno, salername, buyertaxno, buyername).
     */
    @DynamicField("salertaxno")
    private String sellerTaxpayerId;

    @DynamicField("salername")
    private String sellerName;

    /**
     * The seller's address, phone, bank and account below are plain text and name no bill field.
     */
    private String sellerAddress;

    private String sellerTel;

    private String sellerBank;

    private String sellerBankAccount;

    @DynamicField("buyertaxno")
    private String buyerTaxpayerId;

    @DynamicField("buyername")
    private String buyerName;

    /**
     * Plain text, with no bill field named; the request gives no set of allowed values.
     */
    private String buyerProperty;

    private String buyerAddress;

    private String buyerTel;

    private String buyerBank;

    private String buyerBankAccount;

    /**
     * Recipient phone and mail name no bill field.
     */
    private String buyerRecipientPhone;

    private String buyerRecipientMail;

    private String invoiceType;

    private String invoiceCode;

    /**
     * The blue invoice number. downloadBlueInvoice puts only this number into its
     * /invoice/download request, so it must be set for a download even when invoiceCode is empty.
     */
    private String invoiceNo;

    private String invoiceNum;

    /**
     * Text rather than a Date, unlike VehicleInvoiceOpenDTO.issueTime.
     */
    private String originalIssueTime;

    private String specialType;

    private String redReason;

    /**
     * The red information bill number and the confirmation bill uuid below name no bill field.
     */
    private String redInfoBillNo;

    private String govRedConfirmBillUuid;

    /**
     * Goes to invoiceamount, the amount without tax, not to totalamount: downloadBlueInvoice
     * likewise stores the platform's totalAmount in invoiceamount and adds totalTax only for
     * totalamount.
     */
    @DynamicField("invoiceamount")
    private BigDecimal totalAmount;

    /**
     * Kept as the bill's items. Each line must pass checkRedItems: for example amount -100.00 with
     * tax -13.00 passes, while amount 100.00 is refused.
     */
    @DynamicField("items")
    private List<AllEQuickRedRequestItemsDTO> invoiceDetail;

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

    public String getSellerAddress() {
        return sellerAddress;
    }

    public void setSellerAddress(String sellerAddress) {
        this.sellerAddress = sellerAddress;
    }

    public String getSellerTel() {
        return sellerTel;
    }

    public void setSellerTel(String sellerTel) {
        this.sellerTel = sellerTel;
    }

    public String getSellerBank() {
        return sellerBank;
    }

    public void setSellerBank(String sellerBank) {
        this.sellerBank = sellerBank;
    }

    public String getSellerBankAccount() {
        return sellerBankAccount;
    }

    public void setSellerBankAccount(String sellerBankAccount) {
        this.sellerBankAccount = sellerBankAccount;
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

    public String getBuyerProperty() {
        return buyerProperty;
    }

    public void setBuyerProperty(String buyerProperty) {
        this.buyerProperty = buyerProperty;
    }

    public String getBuyerAddress() {
        return buyerAddress;
    }

    public void setBuyerAddress(String buyerAddress) {
        this.buyerAddress = buyerAddress;
    }

    public String getBuyerTel() {
        return buyerTel;
    }

    public void setBuyerTel(String buyerTel) {
        this.buyerTel = buyerTel;
    }

    public String getBuyerBank() {
        return buyerBank;
    }

    public void setBuyerBank(String buyerBank) {
        this.buyerBank = buyerBank;
    }

    public String getBuyerBankAccount() {
        return buyerBankAccount;
    }

    public void setBuyerBankAccount(String buyerBankAccount) {
        this.buyerBankAccount = buyerBankAccount;
    }

    public String getBuyerRecipientPhone() {
        return buyerRecipientPhone;
    }

    public void setBuyerRecipientPhone(String buyerRecipientPhone) {
        this.buyerRecipientPhone = buyerRecipientPhone;
    }

    public String getBuyerRecipientMail() {
        return buyerRecipientMail;
    }

    public void setBuyerRecipientMail(String buyerRecipientMail) {
        this.buyerRecipientMail = buyerRecipientMail;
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

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceNum() {
        return invoiceNum;
    }

    public void setInvoiceNum(String invoiceNum) {
        this.invoiceNum = invoiceNum;
    }

    public String getOriginalIssueTime() {
        return originalIssueTime;
    }

    public void setOriginalIssueTime(String originalIssueTime) {
        this.originalIssueTime = originalIssueTime;
    }

    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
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

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public List<AllEQuickRedRequestItemsDTO> getInvoiceDetail() {
        return invoiceDetail;
    }

    public void setInvoiceDetail(List<AllEQuickRedRequestItemsDTO> invoiceDetail) {
        this.invoiceDetail = invoiceDetail;
    }
}
