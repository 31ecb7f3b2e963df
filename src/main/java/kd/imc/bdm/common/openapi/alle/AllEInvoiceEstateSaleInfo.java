/*
 * Holds a request's property-sale details as plain text, set and read through accessors with no
 * checks on any value. No field carries DynamicField, so DynamicObjectUtil's bean-record copies
 * skip it, as they skip the request's unannotated estateSaleInfo.
 */
package kd.imc.bdm.common.openapi.alle;

/**
 * The estate-sale details of an invoice of special type 05.
 */
public class AllEInvoiceEstateSaleInfo {

    private String estateId;

    private String simpleAddress;

    private String detailAddress;

    private String crossCitySign;

    private String areaUnit;

    private String landTaxNo;

    public String getEstateId() {
        return estateId;
    }

    public void setEstateId(String estateId) {
        this.estateId = estateId;
    }

    public String getSimpleAddress() {
        return simpleAddress;
    }

    public void setSimpleAddress(String simpleAddress) {
        this.simpleAddress = simpleAddress;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }

    public String getCrossCitySign() {
        return crossCitySign;
    }

    public void setCrossCitySign(String crossCitySign) {
        this.crossCitySign = crossCitySign;
    }

    public String getAreaUnit() {
        return areaUnit;
    }

    public void setAreaUnit(String areaUnit) {
        this.areaUnit = areaUnit;
    }

    public String getLandTaxNo() {
        return landTaxNo;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.landTaxNo = landTaxNo;
    }
}
