/*
 * Carries the request to void a bill's paper invoices as plain text fields with getters and
 * setters; nothing here validates them.
 */
package kd.imc.sim.common.vo;

/**
 * A request to void the paper invoices of a bill: who voids them and why.
 */
public class BillCancelVo {

    /**
     * The bill is named by its number. Its organisation comes from orgCode or sellerTaxpayerId,
     * and this class does not require either.
     */
    private String billNo;

    private String orgCode;

    private String sellerTaxpayerId;

    private String canceler;

    /**
     * Free text; it may be null or blank.
     */
    private String abolishReason;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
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

    public String getCanceler() {
        return canceler;
    }

    public void setCanceler(String canceler) {
        this.canceler = canceler;
    }

    public String getAbolishReason() {
        return abolishReason;
    }

    public void setAbolishReason(String abolishReason) {
        this.abolishReason = abolishReason;
    }
}
