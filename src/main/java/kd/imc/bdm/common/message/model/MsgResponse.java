package kd.imc.bdm.common.message.model;

/**
 * The message centre's reply: an error code (0000 is success), its description and the data as JSON text.
 */
public class MsgResponse {

    private String errorCode;

    private String description;

    private String respData;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRespData() {
        return respData;
    }

    public void setRespData(String respData) {
        this.respData = respData;
    }
}
