/*
 * Carries the seller data an invoice is issued with: organisation, name, tax number, default
 * device and terminal, address and bank texts, and the organisation's device ids. It is a plain
 * bean with no checks, and every value stays null until its setter is called, except the device
 * list.
 */
package kd.imc.bdm.common.model;

/**
 * The seller an invoice is issued for: its organisation, name and tax number.
 */
public class SaleInfo {

    /**
     * Boxed, so null means no organisation has been set yet.
     */
    private Long orgId;

    private String saleName;

    private String saleTaxNo;

    private String defaultDev;

    private String defaultTerminal;

    private String saleAddrAndPhone;

    private String saleBankAndBankAcc;

    /**
     * Starts empty and has no setter, so it is never null; callers fill it through the getter.
     */
    private java.util.List<Long> devNoList = new java.util.ArrayList<>();

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSaleName() {
        return saleName;
    }

    public void setSaleName(String saleName) {
        this.saleName = saleName;
    }

    public String getSaleTaxNo() {
        return saleTaxNo;
    }

    public void setSaleTaxNo(String saleTaxNo) {
        this.saleTaxNo = saleTaxNo;
    }

    /** The number of the organisation's default device. */
    public String getDefaultDev() {
        return defaultDev;
    }

    public void setDefaultDev(String defaultDev) {
        this.defaultDev = defaultDev;
    }

    /** The terminal the default device issues on. */
    public String getDefaultTerminal() {
        return defaultTerminal;
    }

    public void setDefaultTerminal(String defaultTerminal) {
        this.defaultTerminal = defaultTerminal;
    }

    public String getSaleAddrAndPhone() {
        return saleAddrAndPhone;
    }

    public void setSaleAddrAndPhone(String saleAddrAndPhone) {
        this.saleAddrAndPhone = saleAddrAndPhone;
    }

    public String getSaleBankAndBankAcc() {
        return saleBankAndBankAcc;
    }

    public void setSaleBankAndBankAcc(String saleBankAndBankAcc) {
        this.saleBankAndBankAcc = saleBankAndBankAcc;
    }

    /** The ids of the organisation's devices. */
    public java.util.List<Long> getDevNoList() {
        // Returns the held list itself, so additions made by the caller change this object.
        return devNoList;
    }
}
