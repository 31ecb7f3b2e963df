package kd.imc.bdm.common.enums;

/**
 * Issue status of an invoice, the code kept in its issuestatus field.
 */
public enum IssueStatusEnum {

    ok("0"),

    failed("1"),

    none("2"),

    /** Sent to its channel (issuing, cancelling), the outcome not yet back. */
    submit("3");

    private final String code;

    IssueStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
