package kd.imc.bdm.common.openapi;

/**
 * Asks for the invoices issued for bills: the seller, the bill numbers (comma separated) and, optionally, the organisation.
 */
public class FindOrderOpenVo {

    private String sellerTaxpayerId;

    private String serialNo;

    private String orgCode;

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }
}
