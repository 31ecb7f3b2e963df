package kd.imc.bdm.common.constant;

import com.google.common.collect.ImmutableSet;

/**
 * Invoice types, each with the code kept in the invoice's invoicetype field and the code the
 * tax platform and the open API use (01 special, 02 normal).
 */
public enum InvoiceType {

    ALL_E_SPECIAL("81", "01"),

    ALL_E_NORMAL("82", "02");

    /** Paper and electronic special invoice types, which turn into all-electronic special ones. */
    private static final ImmutableSet<String> SPECIAL_TYPES = ImmutableSet.of("004", "028", "08xd", "81");

    private final String typeCode;

    private final String lqptCode;

    InvoiceType(String typeCode, String lqptCode) {
        this.typeCode = typeCode;
        this.lqptCode = lqptCode;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getLqptCode() {
        return lqptCode;
    }

    /** The all-electronic type a red invoice of the blue invoice's type is issued as. */
    public static String blueTypeToAllEType(String blueType) {
        return SPECIAL_TYPES.contains(blueType) ? ALL_E_SPECIAL.typeCode : ALL_E_NORMAL.typeCode;
    }
}
