/*
 * Carries the request to red a bill's ordinary invoices as plain text fields with getters and
 * setters; no field is validated here.
 */
package kd.imc.sim.common.vo;

/**
 * A request to red the ordinary invoices of a bill, with the red reason and drawer.
 */
public class BillQuickRedVo {

    /**
     * The bill is named by its number. Its organisation comes from orgCode or sellerTaxpayerId,
     * and neither is required by this class.
     */
    private String billNo;

    private String orgCode;

    private String sellerTaxpayerId;

    /**
     * Free text; it may be null.
     */
    private String redReason;

    private String drawer;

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

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }
}
