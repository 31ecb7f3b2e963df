package kd.imc.sim.common.dto.redinfo;

import kd.imc.bdm.common.util.DynamicField;

/**
 * The answer to a red information sheet application: the sheet's number, its serial number and status; DynamicField names the sim_red_info field each is kept in.
 */
public class RedInfoApplyResponseDTO {

    @DynamicField("infocode")
    private String infoCode;

    @DynamicField("infoserialno")
    private String infoSerialNo;

    @DynamicField("infostatus")
    private String infoStatus;

    @DynamicField("statusdescribe")
    private String statusDescribe;

    public String getInfoCode() {
        return infoCode;
    }

    public void setInfoCode(String infoCode) {
        this.infoCode = infoCode;
    }

    public String getInfoSerialNo() {
        return infoSerialNo;
    }

    public void setInfoSerialNo(String infoSerialNo) {
        this.infoSerialNo = infoSerialNo;
    }

    public String getInfoStatus() {
        return infoStatus;
    }

    public void setInfoStatus(String infoStatus) {
        this.infoStatus = infoStatus;
    }

    public String getStatusDescribe() {
        return statusDescribe;
    }

    public void setStatusDescribe(String statusDescribe) {
        this.statusDescribe = statusDescribe;
    }
}
