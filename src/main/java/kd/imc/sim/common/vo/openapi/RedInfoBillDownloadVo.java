/*
 * Carries the filters of a red information sheet download through plain getters and setters, with
 * no checks. The dates and the sheet number are text. downloadScope is an int, so it can never be
 * null.
 */
package kd.imc.sim.common.vo.openapi;

/**
 * A request for the red information sheets of a device: applicant, device, seller, buyer, invoice type, scope (0 all, 1 applied by the applicant, 2 by others), apply dates (yyyy-MM-dd) and sheet number.
 */
public class RedInfoBillDownloadVo {

    /**
     * The applicant's tax number; downloadScope measures "applied by the applicant" against this
     * party.
     */
    private String applyTaxpayerId;

    /**
     * The device whose sheets are wanted.
     */
    private String deviceNo;

    private String sellerTaxpayerId;

    private String buyerTaxpayerId;

    private String invoiceType;

    /**
     * Defaults to 0 when the caller sets nothing, which by the class comment means all sheets; for
     * example, a request that sends only the device number asks for every sheet.
     */
    private int downloadScope;

    /**
     * Start of the apply-date range and applyDateE its end; both are text and their format is not
     * checked here.
     */
    private String applyDateS;

    private String applyDateE;

    /**
     * A single sheet number, for asking about one sheet.
     */
    private String redInfoBillNo;

    public String getApplyTaxpayerId() {
        return applyTaxpayerId;
    }

    public void setApplyTaxpayerId(String applyTaxpayerId) {
        this.applyTaxpayerId = applyTaxpayerId;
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

    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyerTaxpayerId = buyerTaxpayerId;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public int getDownloadScope() {
        return downloadScope;
    }

    public void setDownloadScope(int downloadScope) {
        this.downloadScope = downloadScope;
    }

    public String getApplyDateS() {
        return applyDateS;
    }

    public void setApplyDateS(String applyDateS) {
        this.applyDateS = applyDateS;
    }

    public String getApplyDateE() {
        return applyDateE;
    }

    public void setApplyDateE(String applyDateE) {
        this.applyDateE = applyDateE;
    }

    public String getRedInfoBillNo() {
        return redInfoBillNo;
    }

    public void setRedInfoBillNo(String redInfoBillNo) {
        this.redInfoBillNo = redInfoBillNo;
    }
}
