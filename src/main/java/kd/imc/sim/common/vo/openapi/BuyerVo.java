/*
 * Plain holder for the buyer title that a scanner submits. Each field's DynamicField value names
 * the sim_scan_invoice field it is stored in, so that value, not the Java name, must match the
 * stored field. Getters and setters pass values through unchecked.
 */
package kd.imc.sim.common.vo.openapi;

import kd.imc.bdm.common.util.DynamicField;

/**
 * The buyer title a scanner enters for a scanned bill (or, without a QR key, for an organisation); DynamicField names the sim_scan_invoice field each value is kept in.
 */
public class BuyerVo {

    /**
     * Blank when the title belongs to an organisation rather than to a scanned bill.
     */
    @DynamicField("qrkey")
    private String qrKey;

    @DynamicField("billno")
    private String billNo;

    /**
     * The organisation is held as text.
     */
    @DynamicField("org")
    private String org;

    @DynamicField("invoicetype")
    private String invoiceType;

    @DynamicField("buyername")
    private String buyerName;

    @DynamicField("buyertaxno")
    private String buyerTaxNo;

    /**
     * A primitive int, so it reads 0 when never set, and an unset value cannot be told apart from
     * an explicit 0.
     */
    @DynamicField("buyerproperty")
    private int buyerProperty;

    @DynamicField("address")
    private String address;

    /**
     * The phone printed on the invoice, stored in invoicephone. This is separate from
     * mobileNumber, which is stored in buyerphone.
     */
    @DynamicField("invoicephone")
    private String invoicePhone;

    @DynamicField("bank")
    private String bank;

    @DynamicField("bankaccount")
    private String bankAccount;

    /**
     * The Java name differs from the stored field buyerphone. Renaming the Java field leaves
     * storage unchanged, but changing the annotation does change it.
     */
    @DynamicField("buyerphone")
    private String mobileNumber;

    /**
     * Stored in buyeremail, not in a field named mail.
     */
    @DynamicField("buyeremail")
    private String mail;

    /**
     * Free text stored in custommsg with no length check here.
     */
    @DynamicField("custommsg")
    private String customMsg;

    public String getQrKey() {
        return qrKey;
    }

    public void setQrKey(String qrKey) {
        this.qrKey = qrKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    /**
     * Returns 0 when the value was never set.
     */
    public int getBuyerProperty() {
        return buyerProperty;
    }

    public void setBuyerProperty(int buyerProperty) {
        this.buyerProperty = buyerProperty;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getInvoicePhone() {
        return invoicePhone;
    }

    public void setInvoicePhone(String invoicePhone) {
        this.invoicePhone = invoicePhone;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getCustomMsg() {
        return customMsg;
    }

    public void setCustomMsg(String customMsg) {
        this.customMsg = customMsg;
    }
}
