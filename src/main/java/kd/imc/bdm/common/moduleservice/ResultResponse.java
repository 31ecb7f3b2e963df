/*
 * Plain bean with no checks; the code values and their meaning are left to the modules that
 * exchange it.
 */
package kd.imc.bdm.common.moduleservice;

/**
 * The outcome of a check or call between modules: code, message and data.
 */
public class ResultResponse {

    private String resultCode;

    private String resultMsg;

    /**
     * Untyped; the reader must know what the sender put here and cast it.
     */
    private Object resultData;

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public Object getResultData() {
        return resultData;
    }

    public void setResultData(Object resultData) {
        this.resultData = resultData;
    }
}
