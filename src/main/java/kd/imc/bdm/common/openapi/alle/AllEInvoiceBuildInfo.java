/*
 * Plain holder of building-service details, set and read only through its accessors with no checks
 * on any value. None of its fields carries DynamicField, so DynamicObjectUtil's bean-record copies
 * skip it, as they skip the request's unannotated buildInfo that holds it.
 */
package kd.imc.bdm.common.openapi.alle;

/**
 * The building-service details of an invoice of special type 03.
 */
public class AllEInvoiceBuildInfo {

    private String buildingName;

    private String simpleAddress;

    private String detailAddress;

    private String crossCitySign;

    private String landTaxNo;

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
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

    public String getLandTaxNo() {
        return landTaxNo;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.landTaxNo = landTaxNo;
    }
}
