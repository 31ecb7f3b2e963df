package kd.imc.bdm.common.constant;

/**
 * The callback configuration of an EAS system for the hold / resume callbacks: where to call back
 * and the credentials that authenticate the call.
 */
public class EasCallBackConfigVo {

    private String callBackUrl;

    private String userName;

    private String password;

    public String getCallBackUrl() {
        return callBackUrl;
    }

    public void setCallBackUrl(String callBackUrl) {
        this.callBackUrl = callBackUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
