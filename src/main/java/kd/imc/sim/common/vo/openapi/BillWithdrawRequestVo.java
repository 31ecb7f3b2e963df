package kd.imc.sim.common.vo.openapi;

import java.util.List;

/**
 * Asks to withdraw bills of one organisation (by org code or seller tax number) by their numbers.
 */
public class BillWithdrawRequestVo {

    private String orgCode;

    private String sellerTaxpayerId;

    private List<String> serialNos;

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

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }
}
