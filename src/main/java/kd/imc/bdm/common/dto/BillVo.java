/*
 * Holds one business-system bill with its detail lines for the bill centre. Fields marked
 * DynamicField name the bill field they map to, the detail list mapping to the
 * sim_original_bill_item entry; unmarked fields carry request data with no field name. Two fields
 * start with values, confirmState as "0" and deduction as zero, while the rest start null, 0 or
 * false. The only method with logic is the string overload of setInvoiceTypes, which asks
 * EquipmentHelper whether the seller's device is in use and InvoiceUtils which types are
 * all-electronic, and from that builds the type map.
 */
package kd.imc.bdm.common.dto;

import com.alibaba.fastjson.JSONObject;

import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.imc.bdm.common.openapi.alle.AllEInvoiceBuildInfo;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceEstateLeaseInfo;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceEstateSaleInfo;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.util.DynamicField;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * A bill of a business system, as it is pushed or sent to the bill centre: number, system, seller, buyer, invoice type, amounts, red-invoice references and details; DynamicField names the sim_original_bill field each value is kept in.
 */
public class BillVo {

    /**
     * Stored in billno; nothing on this object keeps it non-empty or unique.
     */
    @DynamicField("billno")
    private String billNo;

    @DynamicField("systemsource")
    private String systemSource;

    /**
     * Kept apart from systemSource: billSource goes to billsource, systemSource to systemsource.
     */
    @DynamicField("billsource")
    private String billSource;

    /**
     * Starts as "0", so a bill whose sender never sets a confirm state is stored with 0 rather
     * than null.
     */
    @DynamicField("confirmstate")
    private String confirmState = "0";

    /**
     * orgCode has no DynamicField; only orgId, a Long that stays null until set, is stored in
     * orgid.
     */
    private String orgCode;

    @DynamicField("orgid")
    private Long orgId;

    /**
     * Seller tax number and name go to salertaxno and salername; the seller's address, bank and
     * taxation style further down have no DynamicField.
     */
    @DynamicField("salertaxno")
    private String sellerTaxpayerId;

    @DynamicField("salername")
    private String sellerName;

    @DynamicField("buyername")
    private String buyerName;

    @DynamicField("buyertaxno")
    private String buyerTaxpayerId;

    @DynamicField("buyerphone")
    private String buyerRecipientPhone;

    @DynamicField("buyeremail")
    private String buyerRecipientMail;

    @DynamicField("buyeraddr")
    private String buyerAddressAndTel;

    @DynamicField("buyerbank")
    private String buyerBankAndAccount;

    /**
     * An int, so a buyer type that was never sent is 0, not null.
     */
    @DynamicField("buyerproperty")
    private int buyerProperty;

    /**
     * oriBuyerName, oriBuyerAddr and oriBuyerBank have no DynamicField, unlike buyerName,
     * buyerAddressAndTel and buyerBankAndAccount above.
     */
    private String oriBuyerName;

    private String oriBuyerAddr;

    private String oriBuyerBank;

    @DynamicField("invoicetype")
    private String invoiceType;

    @DynamicField("specialtype")
    private String specialType;

    @DynamicField("iselepaper")
    private String isElePaper;

    @DynamicField("invoiceremark")
    private String remark;

    @DynamicField("drawer")
    private String drawer;

    @DynamicField("payee")
    private String payee;

    @DynamicField("reviewer")
    private String reviewer;

    private String creator;

    /**
     * autoInvoice, autoMerge and billProperty are ints with no DynamicField; they start at 0.
     */
    private int autoInvoice;

    private int autoMerge;

    @DynamicField("hsbz")
    private int includeTaxFlag;

    private int billProperty;

    /**
     * The totals cross names with the entity: totalAmount goes to invoiceamount, the tax to
     * totaltax and includeTaxAmount to totalamount, so the entity's totalamount is not this
     * object's totalAmount.
     */
    @DynamicField("invoiceamount")
    private BigDecimal totalAmount;

    @DynamicField("totaltax")
    private BigDecimal totalTaxAmount;

    @DynamicField("totalamount")
    private BigDecimal includeTaxAmount;

    /**
     * originalIncludeTaxAmount, billDiscountAmount and taxRate have no DynamicField.
     */
    private BigDecimal originalIncludeTaxAmount;

    /**
     * Starts at BigDecimal.ZERO, the only amount here that is not null by default, so a bill sent
     * without a deduction is stored with zero.
     */
    @DynamicField("deduction")
    private BigDecimal deduction = BigDecimal.ZERO;

    private BigDecimal billDiscountAmount;

    private String taxRate;

    /**
     * Of the red-invoice references only infoCode and redReason are stored, in infocode and
     * redreason; applicant, the blue invoice code and number and the original issue time have no
     * DynamicField.
     */
    @DynamicField("infocode")
    private String infoCode;

    private String applicant;

    @DynamicField("redreason")
    private String redReason;

    private String blueinvoiceCode;

    private String blueinvoiceNo;

    private String originalIssueTime;

    /**
     * billDate, contractDate and exchangeDate are plain strings; nothing here parses them or
     * checks their format.
     */
    private String billDate;

    private String contractDate;

    private String exchangeDate;

    /**
     * Stored in jqbh; the string overload of setInvoiceTypes takes its device number as a
     * parameter and does not read this field.
     */
    @DynamicField("jqbh")
    private String deviceNo;

    private String terminalNo;

    private String issueBizType;

    private boolean condition;

    private String pushMatchRules;

    private String fillValueRule;

    private String textField1;

    private String textField2;

    private String textField3;

    private String textField4;

    private String textField5;

    private JSONObject extJson;

    /**
     * The real-estate lease, construction and real-estate sale blocks are each null unless set,
     * and none has a DynamicField.
     */
    private AllEInvoiceEstateLeaseInfo estateLeaseInfo;

    private AllEInvoiceBuildInfo buildInfo;

    private AllEInvoiceEstateSaleInfo estateSaleInfo;

    private String sellerAddressAndTel;

    private String sellerBankAndAccount;

    private String taxationStyle;

    /** The invoice types the bill may be invoiced as, each with its amount limit. */
    private Map<String, BigDecimal> invoiceTypes;

    /**
     * validState and priority are ints that start at 0; wxId between them is stored in wxid.
     */
    private int validState;

    @DynamicField("wxid")
    private String wxId;

    private int priority;

    /** 1 when the business system has cancelled the bill. */
    private int cancalState;

    /**
     * The detail lines, stored in the sim_original_bill_item entry; null until setBillDetail runs.
     */
    @DynamicField("sim_original_bill_item")
    private List<BillDetailVo> billDetail;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public void setSystemSource(String systemSource) {
        this.systemSource = systemSource;
    }

    public String getBillSource() {
        return billSource;
    }

    public void setBillSource(String billSource) {
        this.billSource = billSource;
    }

    /**
     * "0" unless set otherwise.
     */
    public String getConfirmState() {
        return confirmState;
    }

    public void setConfirmState(String confirmState) {
        this.confirmState = confirmState;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    /**
     * Null until setOrgId runs.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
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

    public int getBuyerProperty() {
        return buyerProperty;
    }

    public void setBuyerProperty(int buyerProperty) {
        this.buyerProperty = buyerProperty;
    }

    public String getOriBuyerName() {
        return oriBuyerName;
    }

    public void setOriBuyerName(String oriBuyerName) {
        this.oriBuyerName = oriBuyerName;
    }

    public String getOriBuyerAddr() {
        return oriBuyerAddr;
    }

    public void setOriBuyerAddr(String oriBuyerAddr) {
        this.oriBuyerAddr = oriBuyerAddr;
    }

    public String getOriBuyerBank() {
        return oriBuyerBank;
    }

    public void setOriBuyerBank(String oriBuyerBank) {
        this.oriBuyerBank = oriBuyerBank;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }

    public String getIsElePaper() {
        return isElePaper;
    }

    public void setIsElePaper(String isElePaper) {
        this.isElePaper = isElePaper;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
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

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public int getAutoInvoice() {
        return autoInvoice;
    }

    public void setAutoInvoice(int autoInvoice) {
        this.autoInvoice = autoInvoice;
    }

    public int getAutoMerge() {
        return autoMerge;
    }

    public void setAutoMerge(int autoMerge) {
        this.autoMerge = autoMerge;
    }

    public int getIncludeTaxFlag() {
        return includeTaxFlag;
    }

    public void setIncludeTaxFlag(int includeTaxFlag) {
        this.includeTaxFlag = includeTaxFlag;
    }

    public int getBillProperty() {
        return billProperty;
    }

    public void setBillProperty(int billProperty) {
        this.billProperty = billProperty;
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

    /**
     * This value, not getTotalAmount, is the one stored in totalamount.
     */
    public BigDecimal getIncludeTaxAmount() {
        return includeTaxAmount;
    }

    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.includeTaxAmount = includeTaxAmount;
    }

    public BigDecimal getOriginalIncludeTaxAmount() {
        return originalIncludeTaxAmount;
    }

    public void setOriginalIncludeTaxAmount(BigDecimal originalIncludeTaxAmount) {
        this.originalIncludeTaxAmount = originalIncludeTaxAmount;
    }

    /**
     * Zero rather than null unless setDeduction was given null.
     */
    public BigDecimal getDeduction() {
        return deduction;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    public BigDecimal getBillDiscountAmount() {
        return billDiscountAmount;
    }

    public void setBillDiscountAmount(BigDecimal billDiscountAmount) {
        this.billDiscountAmount = billDiscountAmount;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getInfoCode() {
        return infoCode;
    }

    public void setInfoCode(String infoCode) {
        this.infoCode = infoCode;
    }

    public String getApplicant() {
        return applicant;
    }

    public void setApplicant(String applicant) {
        this.applicant = applicant;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getBlueinvoiceCode() {
        return blueinvoiceCode;
    }

    public void setBlueinvoiceCode(String blueinvoiceCode) {
        this.blueinvoiceCode = blueinvoiceCode;
    }

    public String getBlueinvoiceNo() {
        return blueinvoiceNo;
    }

    public void setBlueinvoiceNo(String blueinvoiceNo) {
        this.blueinvoiceNo = blueinvoiceNo;
    }

    public String getOriginalIssueTime() {
        return originalIssueTime;
    }

    public void setOriginalIssueTime(String originalIssueTime) {
        this.originalIssueTime = originalIssueTime;
    }

    public String getBillDate() {
        return billDate;
    }

    public void setBillDate(String billDate) {
        this.billDate = billDate;
    }

    public String getContractDate() {
        return contractDate;
    }

    public void setContractDate(String contractDate) {
        this.contractDate = contractDate;
    }

    public String getExchangeDate() {
        return exchangeDate;
    }

    public void setExchangeDate(String exchangeDate) {
        this.exchangeDate = exchangeDate;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    public String getIssueBizType() {
        return issueBizType;
    }

    public void setIssueBizType(String issueBizType) {
        this.issueBizType = issueBizType;
    }

    /**
     * False unless setCondition(true) has run.
     */
    public boolean getCondition() {
        return condition;
    }

    public void setCondition(boolean condition) {
        this.condition = condition;
    }

    public String getPushMatchRules() {
        return pushMatchRules;
    }

    public void setPushMatchRules(String pushMatchRules) {
        this.pushMatchRules = pushMatchRules;
    }

    public String getFillValueRule() {
        return fillValueRule;
    }

    public void setFillValueRule(String fillValueRule) {
        this.fillValueRule = fillValueRule;
    }

    public String getTextField1() {
        return textField1;
    }

    public void setTextField1(String textField1) {
        this.textField1 = textField1;
    }

    public String getTextField2() {
        return textField2;
    }

    public void setTextField2(String textField2) {
        this.textField2 = textField2;
    }

    public String getTextField3() {
        return textField3;
    }

    public void setTextField3(String textField3) {
        this.textField3 = textField3;
    }

    public String getTextField4() {
        return textField4;
    }

    public void setTextField4(String textField4) {
        this.textField4 = textField4;
    }

    public String getTextField5() {
        return textField5;
    }

    public void setTextField5(String textField5) {
        this.textField5 = textField5;
    }

    public JSONObject getExtJson() {
        return extJson;
    }

    public void setExtJson(JSONObject extJson) {
        this.extJson = extJson;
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

    public AllEInvoiceEstateSaleInfo getEstateSaleInfo() {
        return estateSaleInfo;
    }

    public void setEstateSaleInfo(AllEInvoiceEstateSaleInfo estateSaleInfo) {
        this.estateSaleInfo = estateSaleInfo;
    }

    /**
     * Returns the held list itself, so lines added through it belong to this bill.
     */
    public List<BillDetailVo> getBillDetail() {
        return billDetail;
    }

    /**
     * Keeps the caller's list, not a copy.
     */
    public void setBillDetail(List<BillDetailVo> billDetail) {
        this.billDetail = billDetail;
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

    public String getTaxationStyle() {
        return taxationStyle;
    }

    public void setTaxationStyle(String taxationStyle) {
        this.taxationStyle = taxationStyle;
    }

    /**
     * Null until one of the setInvoiceTypes overloads runs.
     */
    public Map<String, BigDecimal> getInvoiceTypes() {
        return invoiceTypes;
    }

    /**
     * Keeps the caller's map itself; a later call of the string overload replaces it with a new
     * one.
     */
    public void setInvoiceTypes(Map<String, BigDecimal> invoiceTypes) {
        this.invoiceTypes = invoiceTypes;
    }

    /** The listed types (comma-separated) the seller can issue, without a limit: all-electronic ones, and the others when its device is in use. */
    public void setInvoiceTypes(String invoiceTypes, String taxNo, String deviceNo) {
        // Asked once before the loop, even for an empty or null list, and its answer holds for
        // every listed type.
        boolean deviceInUse = EquipmentHelper.isEnable(taxNo, deviceNo);
        // A fresh map replaces whatever was set before, so a null or blank list ends with an empty
        // map, not null.
        this.invoiceTypes = new HashMap<>();
        // Null counts as an empty list; entries are trimmed and empty ones dropped, so " 81,
        // 004,,026 " yields 81, 004 and 026, and a type listed twice ends up under one key.
        for (String type : Splitter.on(",").trimResults().omitEmptyStrings().split(invoiceTypes == null ? "" : invoiceTypes)) {
            // With the device in use every listed type is kept; with it out of use only those
            // InvoiceUtils.isAllEInvoice accepts, so for "81,004" each of the two stays only if
            // that check accepts it.
            if (deviceInUse || InvoiceUtils.isAllEInvoice(type)) {
                // Each kept type maps to its own BigDecimal of 99999999999; all types get the same
                // value, so the map's amounts do not tell them apart.
                this.invoiceTypes.put(type, new BigDecimal("99999999999"));
            }
        }
    }

    public int getValidState() {
        return validState;
    }

    public void setValidState(int validState) {
        this.validState = validState;
    }

    public String getWxId() {
        return wxId;
    }

    public void setWxId(String wxId) {
        this.wxId = wxId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * 0 for a bill whose cancel state was never set.
     */
    public int getCancalState() {
        return cancalState;
    }

    public void setCancalState(int cancalState) {
        this.cancalState = cancalState;
    }
}
