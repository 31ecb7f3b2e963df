package kd.imc.sim.common.model.invoice;

/**
 * Special invoice types (construction, real estate, purchase ...).
 */
public class InvoiceSpecialType {

    /** Each special type with the code the invoice keeps and the code the tax platform uses. */
    public enum InvoiceSpecialTypeEnum {

        NORMAL("00", "00"),

        PURCHASE("02", "02"),

        BUILD("03", "03"),

        ESTATE_SALE("05", "05"),

        ESTATE_LEASE("06", "06");

        private final String code;

        private final String lqCode;

        InvoiceSpecialTypeEnum(String code, String lqCode) {
            this.code = code;
            this.lqCode = lqCode;
        }

        /** The invoice's code of the platform's code; an empty or unknown one is the normal type. */
        public static String getCodeByLqCode(String lqCode) {
            for (InvoiceSpecialTypeEnum type : values()) {
                if (type.lqCode.equals(lqCode)) {
                    return type.code;
                }
            }
            return NORMAL.code;
        }

        /** The platform's code of the invoice's special type; an empty or unknown one is the normal type. */
        public static String getCodeBySpecialType(String specialType) {
            for (InvoiceSpecialTypeEnum type : values()) {
                if (type.code.equals(specialType)) {
                    return type.lqCode;
                }
            }
            return NORMAL.lqCode;
        }
    }
}
