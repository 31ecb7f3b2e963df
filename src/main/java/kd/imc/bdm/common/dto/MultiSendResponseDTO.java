package kd.imc.bdm.common.dto;

/**
 * The outcome of sending one invoice by mail or SMS: flag 1 when every recipient got it, 0 when not,
 * empty when nothing was sent.
 */
public class MultiSendResponseDTO {

    private String flag = "";

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
