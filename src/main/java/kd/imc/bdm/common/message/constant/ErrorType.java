package kd.imc.bdm.common.message.constant;

/**
 * Outcome codes of a query to the tax platform.
 */
public enum ErrorType {

    SUCCESS("0000"),

    FAIL("0001"),

    QUERY_NO_DATA("0010"),

    EXCEPTION("9999");

    private final String code;

    ErrorType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
