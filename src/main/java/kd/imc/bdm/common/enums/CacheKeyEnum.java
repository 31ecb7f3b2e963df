package kd.imc.bdm.common.enums;

/**
 * Settings of the sales-invoice app kept in bdm_imc_config: type, key and the value when none is kept.
 */
public enum CacheKeyEnum {

    /** Whether a bill marked to be merged may be pushed without being marked to be issued automatically (1 allows). */
    SIM_BILL_AUTO_MERGE_1_ALLOW_PUSH("sim", "bill_auto_merge_allow_push", "0"),

    /** Which systems' pushed bills get a random active device ("ALL", or JSON of system code to device type); "0" none. */
    SIM_BILL_RANDOM_EQUIPMENT("sim", "bill_random_equipment", "0"),

    /** Characters removed from pushed goods names and specifications, comma separated. */
    SIM_REPLACE_SPCIAL_CHARACTERS("sim", "replace_special_characters", ""),

    /** The most bills one push may carry. */
    SIM_BILL_PUSH_DISPOSE_LIMIT("sim", "bill_push_dispose_limit", "100"),

    /** The most details one pushed bill may carry. */
    SIM_BILL_PUSH_DETAIL_LIMIT("sim", "bill_push_detail_limit", "2000");

    private final String configType;

    private final String configKey;

    private final String defaultValue;

    CacheKeyEnum(String configType, String configKey, String defaultValue) {
        this.configType = configType;
        this.configKey = configKey;
        this.defaultValue = defaultValue;
    }

    public String getConfigType() {
        return configType;
    }

    public String getConfigKey() {
        return configKey;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
