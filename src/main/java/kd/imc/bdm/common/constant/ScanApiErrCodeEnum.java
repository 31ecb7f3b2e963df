package kd.imc.bdm.common.constant;

/**
 * Error codes of the scan-to-invoice and callback interfaces.
 */
public enum ScanApiErrCodeEnum {

    ERROR("1");

    private final String code;

    ScanApiErrCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
