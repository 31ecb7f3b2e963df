package kd.imc.bdm.common.constant;

/**
 * Invoice types, each with the code kept in the invoice's invoicetype field.
 */
public enum InvoiceType {

    ALL_E_SPECIAL("81"),

    ALL_E_NORMAL("82");

    private final String typeCode;

    InvoiceType(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
