package kd.imc.bdm.common.constant;

/**
 * Whether an invoice is issued blue or red.
 */
public enum IssueType {

    BLUE_INVOICE("0"),

    RED_INVOICE("1");

    private final String typeCode;

    IssueType(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
