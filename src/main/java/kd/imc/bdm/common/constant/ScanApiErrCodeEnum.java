/*
 * Pairs one error code with a fixed Chinese message for scan-to-invoice; unlike ApiErrCodeEnum,
 * getMsg returns the text as written, with no resource lookup.
 */
package kd.imc.bdm.common.constant;

/**
 * Error codes of the scan-to-invoice and callback interfaces.
 */
public enum ScanApiErrCodeEnum {

    ERROR("1", "扫码开票服务异常，请稍后重试");

    private final String code;

    private final String msg;

    ScanApiErrCodeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
