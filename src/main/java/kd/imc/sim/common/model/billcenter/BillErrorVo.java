package kd.imc.sim.common.model.billcenter;

import kd.imc.bdm.common.dto.BillVo;

/**
 * A pulled bill that stands for the business system's refusal, carrying its message.
 */
public class BillErrorVo extends BillVo {

    private String errorMsg;

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
