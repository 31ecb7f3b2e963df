/*
 * Carries an all-electronic invoice both ways. DynamicObjectUtil.bean2DynamicObject writes its
 * annotated values onto an invoice record, turning invoiceDetail into new items entries.
 * dynamicObject2Bean fills it back from a record, and AllEApiHelper.transferAllEInvoiceVO then
 * adds the invoice number, issue time and issue status, read from the record by hand. Fields
 * without DynamicField (type codes, agent data, red-invoice links and the three special-type
 * holders) take part in neither copy. On reading, a reference record yields its id, and null or
 * empty-string values leave the field null.
 */
package kd.imc.bdm.common.openapi.alle;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.imc.bdm.common.util.DynamicField;

/**
 * An all-electronic invoice as the open API takes and returns it; DynamicField names the invoice field each value is kept in.
 */
public class AllEInvoiceRequestDTO {

    /**
     * Kept in billno. bean2DynamicObject skips it while it is null, so writing a bean with no
     * serial number leaves any billno already on the record in place.
     */
    @DynamicField("billno")
    private String serialNo;

    @DynamicField("salertaxno")
    private String sellerTaxpayerId;

    @DynamicField("salername")
    private String sellerName;

    @DynamicField("salerbankaccount")
    private String sellerBankAccount;

    @DynamicField("buyertaxno")
    private String buyerTaxpayerId;

    @DynamicField("buyername")
    private String buyerName;

    /**
     * This field and the next five, up to account, have no DynamicField: a value here reaches a
     * record only through code that sets it itself.
     */
    private String naturalPersonFlag;

    private String invoiceType;

    private String invoiceProperty;

    /**
     * The class does not tie this code to buildInfo, estateSaleInfo or estateLeaseInfo, and any
     * combination can be set, so checking that they match is left to the caller.
     */
    private String specialType;

    private String orgCode;

    private String account;

    @DynamicField("drawer")
    private String drawer;

    @DynamicField("remark")
    private String remark;

    /**
     * This field and the five agent fields below are unannotated as well, so both copies pass them
     * by.
     */
    private String issueBizType;

    private String agentUser;

    private String agentCardType;

    private String agentCardNo;

    private String agentTaxNo;

    private String agentCountry;

    /**
     * Maps to the items entry field. Writing adds one new entry per element after any entries
     * already there and never clears them. Reading builds a new list whose element type comes from
     * the generic argument, so the field must stay a parameterised List. An empty items collection
     * gives an empty list, not null.
     */
    @DynamicField("items")
    private List<AllEInvoiceDetailDTO> invoiceDetail;

    /**
     * The three special-type holders are unannotated, so they stay null unless set through their
     * setters.
     */
    private AllEInvoiceEstateSaleInfo estateSaleInfo;

    private AllEInvoiceEstateLeaseInfo estateLeaseInfo;

    private AllEInvoiceBuildInfo buildInfo;

    /**
     * The total without tax, kept in invoiceamount, not in the record's totalamount, which holds
     * includeTaxAmount below.
     */
    @DynamicField("invoiceamount")
    private BigDecimal totalAmount;

    @DynamicField("totaltax")
    private BigDecimal totalTaxAmount;

    /**
     * Mapped to totalamount. Nothing checks that it equals totalAmount plus totalTaxAmount (100.00
     * and 13.00 giving 113.00); each total is copied on its own.
     */
    @DynamicField("totalamount")
    private BigDecimal includeTaxAmount;

    @DynamicField("batchno")
    private String batch;

    /**
     * A Date on the record is set as it is; another type goes through ConvertUtils, and an empty
     * string leaves it null.
     */
    @DynamicField("billdate")
    private Date billDate;

    @DynamicField("orderno")
    private String orderNo;

    @DynamicField("systemsource")
    private String systemSource;

    /**
     * This field and the next three, the red-invoice links, are unannotated and skipped by both
     * copies.
     */
    private String originalInvoiceNumber;

    private String redInfoBillNo;

    private String govRedConfirmBillUuid;

    private String redReason;

    /**
     * Filled, with issueTime and issueStatus below, by AllEApiHelper.transferAllEInvoiceVO from
     * the record's invoiceno after the annotated copy. bean2DynamicObject never writes these three
     * back.
     */
    private String invoiceNo;

    private Date issueTime;

    private String issueStatus;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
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

    public String getNaturalPersonFlag() {
        return naturalPersonFlag;
    }

    public void setNaturalPersonFlag(String naturalPersonFlag) {
        this.naturalPersonFlag = naturalPersonFlag;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceProperty() {
        return invoiceProperty;
    }

    public void setInvoiceProperty(String invoiceProperty) {
        this.invoiceProperty = invoiceProperty;
    }

    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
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

    public String getIssueBizType() {
        return issueBizType;
    }

    public void setIssueBizType(String issueBizType) {
        this.issueBizType = issueBizType;
    }

    public String getAgentUser() {
        return agentUser;
    }

    public void setAgentUser(String agentUser) {
        this.agentUser = agentUser;
    }

    public String getAgentCardType() {
        return agentCardType;
    }

    public void setAgentCardType(String agentCardType) {
        this.agentCardType = agentCardType;
    }

    public String getAgentCardNo() {
        return agentCardNo;
    }

    public void setAgentCardNo(String agentCardNo) {
        this.agentCardNo = agentCardNo;
    }

    public String getAgentTaxNo() {
        return agentTaxNo;
    }

    public void setAgentTaxNo(String agentTaxNo) {
        this.agentTaxNo = agentTaxNo;
    }

    public String getAgentCountry() {
        return agentCountry;
    }

    public void setAgentCountry(String agentCountry) {
        this.agentCountry = agentCountry;
    }

    public List<AllEInvoiceDetailDTO> getInvoiceDetail() {
        return invoiceDetail;
    }

    public void setInvoiceDetail(List<AllEInvoiceDetailDTO> invoiceDetail) {
        this.invoiceDetail = invoiceDetail;
    }

    public AllEInvoiceEstateSaleInfo getEstateSaleInfo() {
        return estateSaleInfo;
    }

    public void setEstateSaleInfo(AllEInvoiceEstateSaleInfo estateSaleInfo) {
        this.estateSaleInfo = estateSaleInfo;
    }

    public AllEInvoiceEstateLeaseInfo getEstateLeaseInfo() {
        return estateLeaseInfo;
    }

    public void setEstateLeaseInfo(AllEInvoiceEstateLeaseInfo estateLeaseInfo) {
        this.estateLeaseInfo = estateLeaseInfo;
    }

    public AllEInvoiceBuildInfo getBuildInfo() {
        return buildInfo;
    }

    public void setBuildInfo(AllEInvoiceBuildInfo buildInfo) {
        this.buildInfo = buildInfo;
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

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public Date getBillDate() {
        return billDate;
    }

    public void setBillDate(Date billDate) {
        this.billDate = billDate;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public void setSystemSource(String systemSource) {
        this.systemSource = systemSource;
    }

    public String getOriginalInvoiceNumber() {
        return originalInvoiceNumber;
    }

    public void setOriginalInvoiceNumber(String originalInvoiceNumber) {
        this.originalInvoiceNumber = originalInvoiceNumber;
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

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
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
}
