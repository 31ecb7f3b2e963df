/*
 * Carries one vehicle sales invoice as plain fields with getters and setters. Every field is named
 * onto a sim_vatinvoice_vehicles field. There is no line list: a single tax rate, tax and amount
 * cover the whole vehicle.
 */
package kd.imc.sim.formplugin.openapi.dto;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.bdm.common.util.DynamicField;

/**
 * A vehicle sales invoice to issue (and, once issued, its code, number and time); DynamicField names the sim_vatinvoice_vehicles field each value is kept in.
 */
public class VehicleInvoiceOpenDTO {

    /**
     * The caller's serial number, kept as billno.
     */
    @DynamicField("billno")
    private String serialNo;

    @DynamicField("salertaxno")
    private String salerTaxNo;

    @DynamicField("salername")
    private String salerName;

    @DynamicField("buyername")
    private String buyerName;

    @DynamicField("buyertaxno")
    private String buyerTaxNo;

    /**
     * The buyer's card number is kept in its own field, buyercardno, beside buyertaxno.
     */
    @DynamicField("buyercardno")
    private String buyerCardNo;

    /**
     * Vehicle type, brand model, vehicle number, engine number and certificate number describe the
     * vehicle; each is kept under a field of the same spelling.
     */
    @DynamicField("vehicletype")
    private String vehicleType;

    @DynamicField("brandmodel")
    private String brandModel;

    @DynamicField("vehicleno")
    private String vehicleNo;

    @DynamicField("engineno")
    private String engineNo;

    @DynamicField("certificateno")
    private String certificateNo;

    /**
     * Kept as totalamount, unlike AllEQuickRedRequestDTO, whose totalAmount goes to invoiceamount.
     * Here invoiceAmount has its own field, so the two DTOs' totalAmount fields land in different
     * places.
     */
    @DynamicField("totalamount")
    private BigDecimal totalAmount;

    /**
     * One rate for the whole invoice, as text.
     */
    @DynamicField("taxrate")
    private String taxRate;

    @DynamicField("totaltax")
    private BigDecimal totalTax;

    /**
     * Kept as invoiceamount; it sits apart from totalAmount and totalTax.
     */
    @DynamicField("invoiceamount")
    private BigDecimal invoiceAmount;

    /**
     * Kept under the field jqbh.
     */
    @DynamicField("jqbh")
    private String deviceNo;

    @DynamicField("drawer")
    private String drawer;

    /**
     * Kept as version, as the caller gives it.
     */
    @DynamicField("version")
    private String version;

    @DynamicField("invoicecode")
    private String invoiceCode;

    @DynamicField("invoiceno")
    private String invoiceNo;

    /**
     * A Date, unlike the text originalIssueTime of the quick red request.
     */
    @DynamicField("issuetime")
    private Date issueTime;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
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

    public String getBuyerCardNo() {
        return buyerCardNo;
    }

    public void setBuyerCardNo(String buyerCardNo) {
        this.buyerCardNo = buyerCardNo;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getBrandModel() {
        return brandModel;
    }

    public void setBrandModel(String brandModel) {
        this.brandModel = brandModel;
    }

    public String getVehicleNo() {
        return vehicleNo;
    }

    public void setVehicleNo(String vehicleNo) {
        this.vehicleNo = vehicleNo;
    }

    public String getEngineNo() {
        return engineNo;
    }

    public void setEngineNo(String engineNo) {
        this.engineNo = engineNo;
    }

    public String getCertificateNo() {
        return certificateNo;
    }

    public void setCertificateNo(String certificateNo) {
        this.certificateNo = certificateNo;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(BigDecimal totalTax) {
        this.totalTax = totalTax;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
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

    public Date getIssueTime() {
        return issueTime;
    }

    public void setIssueTime(Date issueTime) {
        this.issueTime = issueTime;
    }
}
