/*
 * Carries a red-confirmation apply request as text fields and a list of line items, set and read
 * through plain accessors with no checks.
 */
package kd.imc.sim.common.vo.redconfirm;

import java.util.List;

import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestItemsDTO;

/**
 * A request to apply for a red-confirmation bill on a blue invoice, in whole or for the lines given.
 */
public class RedConfirmApplyRequestDTO {

    /**
     * The caller's own number for this request.
     */
    private String serialNo;

    private String orderNo;

    /**
     * With invoiceNo, names the blue invoice the red-confirmation bill is raised against.
     */
    private String invoiceCode;

    private String invoiceNo;

    /**
     * Free text; no set of reasons is enforced here.
     */
    private String redReason;

    /**
     * The lines to red, as AllEQuickRedRequestItemsDTO entries; nothing here checks them against
     * the blue invoice.
     */
    private List<AllEQuickRedRequestItemsDTO> invoiceDetail;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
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

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    /**
     * Returns the stored list itself, so it may be null and any change made through it shows up in
     * this request.
     */
    public List<AllEQuickRedRequestItemsDTO> getInvoiceDetail() {
        return invoiceDetail;
    }

    public void setInvoiceDetail(List<AllEQuickRedRequestItemsDTO> invoiceDetail) {
        this.invoiceDetail = invoiceDetail;
    }
}
