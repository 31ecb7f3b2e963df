package kd.imc.bdm.common.constant.table;

/**
 * Values of red information and red-confirmation bills.
 */
public class RedInfoConstant {

    /** Who applies for the bill. */
    public enum ApplicantEnum {

        SALER("0"),

        /** The buyer, who has deducted the original invoice's tax. */
        BUYERDEDUCTED("1"),

        /** The buyer, who has not deducted it. */
        BUYERNODEDUCTED("2");

        private final String code;

        ApplicantEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
