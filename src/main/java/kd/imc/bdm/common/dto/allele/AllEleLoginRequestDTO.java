/*
 * Holds the login check that AllEleServiceHelper.eleLogin fills and doPost turns into JSON, adding
 * the tax number.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * A login check request to the all-electronic tax platform.
 */
public class AllEleLoginRequestDTO {

    /**
     * doPost posts to the path under the JSON key "request_path", which fastjson takes from this
     * getter's name, so renaming it breaks the call.
     */
    private String request_path;

    private String longLinkName;

    private Boolean checkAuth;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getLongLinkName() {
        return longLinkName;
    }

    public void setLongLinkName(String longLinkName) {
        this.longLinkName = longLinkName;
    }

    public Boolean getCheckAuth() {
        return checkAuth;
    }

    public void setCheckAuth(Boolean checkAuth) {
        this.checkAuth = checkAuth;
    }
}
