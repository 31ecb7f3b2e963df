/*
 * Holds a request's property-lease details as plain text, set and read through accessors. Nothing
 * here parses the dates or checks that the start comes before the end. No field carries
 * DynamicField, so DynamicObjectUtil's copies skip this object, as they skip the request's
 * unannotated estateLeaseInfo.
 */
package kd.imc.bdm.common.openapi.alle;

/**
 * The estate-lease details of an invoice of special type 06; lease dates as yyyyMMdd.
 */
public class AllEInvoiceEstateLeaseInfo {

    private String estateId;

    private String simpleAddress;

    private String detailAddress;

    private String crossCitySign;

    private String areaUnit;

    /**
     * Text, not a Date: DateUtils.stringToDate(text, "yyyyMMdd") would turn it into one, giving
     * null for empty text and throwing MsgException when it does not fit.
     */
    private String startLeaseDate;

    private String endLeaseDate;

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

    public String getStartLeaseDate() {
        return startLeaseDate;
    }

    public void setStartLeaseDate(String startLeaseDate) {
        this.startLeaseDate = startLeaseDate;
    }

    public String getEndLeaseDate() {
        return endLeaseDate;
    }

    public void setEndLeaseDate(String endLeaseDate) {
        this.endLeaseDate = endLeaseDate;
    }
}
