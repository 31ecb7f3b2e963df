package kd.imc.bdm.common.enums;

/**
 * Whether an invoice was delivered to its buyer by mail or SMS, the code kept in its pushstatus field.
 */
public enum PushStatusEnum {

    none("0"),

    success("1"),

    failed("2");

    private final String code;

    PushStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
