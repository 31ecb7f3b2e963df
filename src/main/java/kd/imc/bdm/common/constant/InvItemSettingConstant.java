package kd.imc.bdm.common.constant;

/**
 * The business types the invoicing-item settings (bdm_invitem_setting) are kept for.
 */
public class InvItemSettingConstant {

    public enum BusTypeEnum {

        /** Bills pushed through the open API: their materials are mapped to goods. */
        ORGINAL_BILL_NEW("originalbill_new");

        private final String value;

        BusTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
