package kd.imc.bdm.common.constant.allele;

/**
 * Interfaces of the all-electronic tax platform, each with the path it is requested at.
 */
public enum AllEleInterfaceTypeEnum {

    LOGIN_CHECK("/login/check");

    private final String requestPath;

    AllEleInterfaceTypeEnum(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getRequestPath() {
        return requestPath;
    }
}
