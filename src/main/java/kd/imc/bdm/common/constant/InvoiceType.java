package kd.imc.bdm.common.constant;

import com.google.common.collect.ImmutableSet;

/**
 * Invoice types, each with the code kept in the invoice's invoicetype field, the code the
 * tax platform and the open API use for all-electronic ones (01 special, 02 normal), and its name.
 */
public enum InvoiceType {

    ALL_E_SPECIAL("81", "01", "数电专票"),

    ALL_E_NORMAL("82", "02", "数电普票"),

    PAPER_SPECIAL_INVOICE("004", null, "增值税专用发票"),

    PAPER_NORMAL_INVOICE("007", null, "增值税普通发票"),

    ELECTRICAL_NORMAL_INVOICE("026", null, "增值税电子普通发票"),

    ELECTRICAL_SPECIAL_INVOICE("028", null, "增值税电子专用发票"),

    PAPER_VEHICLE_INVOICE("005", null, "机动车销售统一发票"),

    PAPER_VOLUME_INVOICE("025", null, "增值税普通发票（卷票）");

    /** Paper and electronic special invoice types, which turn into all-electronic special ones. */
    private static final ImmutableSet<String> SPECIAL_TYPES = ImmutableSet.of("004", "028", "08xd", "81");

    private final String typeCode;

    private final String lqptCode;

    private final String description;

    InvoiceType(String typeCode, String lqptCode, String description) {
        this.typeCode = typeCode;
        this.lqptCode = lqptCode;
        this.description = description;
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

    /** The name of the type; the code itself for an unknown one. */
    public static String getDescription(String typeCode) {
        for (InvoiceType type : values()) {
            if (type.typeCode.equals(typeCode)) {
                return type.description;
            }
        }
        return typeCode;
    }
}
