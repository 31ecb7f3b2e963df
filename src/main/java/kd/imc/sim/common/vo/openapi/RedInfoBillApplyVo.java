/*
 * Carries one red information sheet application through plain getters and setters, with no checks
 * or arithmetic of its own. The applicant, original invoice, buyer, seller and device are plain
 * text. The totals are also text, and the lines come as a list of InvoiceDetailVo. Any field never
 * set stays null, includeTaxFlag included, since it is an Integer.
 */
package kd.imc.sim.common.vo.openapi;

import java.util.List;

import kd.imc.bdm.common.openapi.InvoiceDetailVo;

/**
 * One red information sheet application as the open API takes it: applicant, original invoice, buyer, seller, device and lines (negative amounts); the totals are worked out from the lines.
 */
public class RedInfoBillApplyVo {

    /** The caller's number of the application, kept as the sheet's billno. */
    private String serialNo;

    /**
     * Tax number of the party that applies; applyExplain says which side that party is.
     */
    private String applyTaxpayerId;

    /** Who applies: RedInfoConstant.ApplicantEnum. */
    private String applyExplain;

    /**
     * With originalInvoiceNumber, names the invoice the sheet is raised against.
     */
    private String originalInvoiceCode;

    private String originalInvoiceNumber;

    /** yyyy-MM-dd. */
    private String originalInvoiceDate;

    private String invoiceType;

    /**
     * Integer rather than int, so an unset flag is null and not 0; code that unboxes it must
     * handle null.
     */
    private Integer includeTaxFlag;

    /**
     * The device the application goes through, as text.
     */
    private String deviceNo;

    /**
     * Kept beside orgId; both are free text and neither is derived from the other here.
     */
    private String orgCode;

    private String orgId;

    private String buyerName;

    private String buyerTaxpayerId;

    private String buyerAddressAndTel;

    private String buyerBankAndAccount;

    private String sellerName;

    private String sellerTaxpayerId;

    private String sellerAddressAndTel;

    private String sellerBankAndAccount;

    /**
     * Held as text, not as a number; any parsing and any check against the lines is left to the
     * code that reads it.
     */
    private String totalamount;

    /**
     * Tax total, also as text; like totalamount, it may be empty or null when it is not sent.
     */
    private String totaltax;

    /**
     * A third amount, held apart from totalamount and totaltax; nothing here keeps the three in
     * step.
     */
    private String invoiceAmount;

    /**
     * Free text naming the source system; no value is required by this class.
     */
    private String systemSource;

    /**
     * The lines of the sheet; the class comment gives their amounts as negative.
     */
    private List<InvoiceDetailVo> redInfoBillDetail;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getApplyTaxpayerId() {
        return applyTaxpayerId;
    }

    public void setApplyTaxpayerId(String applyTaxpayerId) {
        this.applyTaxpayerId = applyTaxpayerId;
    }

    public String getApplyExplain() {
        return applyExplain;
    }

    public void setApplyExplain(String applyExplain) {
        this.applyExplain = applyExplain;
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

    public String getOriginalInvoiceDate() {
        return originalInvoiceDate;
    }

    public void setOriginalInvoiceDate(String originalInvoiceDate) {
        this.originalInvoiceDate = originalInvoiceDate;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public Integer getIncludeTaxFlag() {
        return includeTaxFlag;
    }

    public void setIncludeTaxFlag(Integer includeTaxFlag) {
        this.includeTaxFlag = includeTaxFlag;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyerTaxpayerId = buyerTaxpayerId;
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

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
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

    public String getTotalamount() {
        return totalamount;
    }

    public void setTotalamount(String totalamount) {
        this.totalamount = totalamount;
    }

    public String getTotaltax() {
        return totaltax;
    }

    public void setTotaltax(String totaltax) {
        this.totaltax = totaltax;
    }

    public String getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(String invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public void setSystemSource(String systemSource) {
        this.systemSource = systemSource;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this object.
     */
    public List<InvoiceDetailVo> getRedInfoBillDetail() {
        return redInfoBillDetail;
    }

    /**
     * Stores the reference as given, with no copy and no null check.
     */
    public void setRedInfoBillDetail(List<InvoiceDetailVo> redInfoBillDetail) {
        this.redInfoBillDetail = redInfoBillDetail;
    }
}
