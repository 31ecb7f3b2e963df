package kd.imc.bdm.common.constant.table;

/**
 * Values of the issuing settings (bdm_issueinv_setting).
 */
public class BdmIssueInvSettingConstant {

    /** What is done with a goods name, specification or unit longer than the invoice allows (field fieldtolong). */
    public enum FieldToLongValueEnum {

        /** Cut to the length allowed. */
        TO_LONG_SPLIT("1"),

        /** Refused with a hint. */
        TO_LONG_HINT("2");

        private final String value;

        FieldToLongValueEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
