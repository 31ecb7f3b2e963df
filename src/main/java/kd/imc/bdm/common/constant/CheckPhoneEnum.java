package kd.imc.bdm.common.constant;

/**
 * Whether an electronic invoice needs the buyer's phone or e-mail to be delivered to.
 */
public enum CheckPhoneEnum {

    /** Needed (the default). */
    DEFAULT("1"),

    NOT_CHECK("0");

    private final String code;

    CheckPhoneEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
