package kd.imc.bdm.common.constant;

/**
 * Interface codes under which an issue result is called back to the business system.
 */
public enum OpenApiCallbackInterfaceCodeEnum {

    INVOICE_RED("INVOICE.RED");

    private final String code;

    OpenApiCallbackInterfaceCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
