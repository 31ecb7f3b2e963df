package kd.imc.bdm.common.openapi;

/**
 * The ERP system's answer: code "0" when it succeeded, its message, and the data it gives back as JSON text.
 */
public class CallbackResponseVo {

    private String code;

    private String message;

    private String data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
