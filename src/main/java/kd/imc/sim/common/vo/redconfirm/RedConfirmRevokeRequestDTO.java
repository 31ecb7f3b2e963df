package kd.imc.sim.common.vo.redconfirm;

/**
 * A request to confirm, refuse (qrlx Y or N) or revoke (qrlx C) a red-confirmation bill, by the party with the tax number.
 */
public class RedConfirmRevokeRequestDTO {

    private String number;

    private String enteridentity;

    private String taxNo;

    private String qrlx;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEnteridentity() {
        return enteridentity;
    }

    public void setEnteridentity(String enteridentity) {
        this.enteridentity = enteridentity;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getQrlx() {
        return qrlx;
    }

    public void setQrlx(String qrlx) {
        this.qrlx = qrlx;
    }
}
