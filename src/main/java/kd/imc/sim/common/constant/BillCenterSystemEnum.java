/*
 * Each constant carries a code, and getCode is the only way to read it. Code and constant name
 * differ by the SYSTEM_ prefix, so a lookup by code must compare getCode, not name().
 */
package kd.imc.sim.common.constant;

/**
 * The business systems the bill centre pulls bills from, each with the code it is known by
 * (the number of its front-system record, sim_front_system).
 */
public enum BillCenterSystemEnum {

    /**
     * As for every constant, the code is the name without SYSTEM_: this one's is JIE_SHUN.
     */
    SYSTEM_JIE_SHUN("JIE_SHUN"),

    SYSTEM_JIE_SHUN_GZPK("JIE_SHUN_GZPK"),

    SYSTEM_JIE_SHUN_ZHPK("JIE_SHUN_ZHPK"),

    SYSTEM_GALA_GZPW("GALA_GZPW"),

    SYSTEM_GALA_ZHPW("GALA_ZHPW"),

    SYSTEM_GALA_GZCY("GALA_GZCY"),

    SYSTEM_GALA_ZHCY("GALA_ZHCY"),

    SYSTEM_NEW_TAX("NEW_TAX"),

    SYSTEM_OPERA_GZCLXJH("OPERA_GZCLXJH"),

    SYSTEM_OPERA_CHIMEL("OPERA_CHIMEL"),

    SYSTEM_OPERA_PANDAH("OPERA_PANDAH"),

    SYSTEM_OPERA_HQBH("OPERA_HQBH"),

    SYSTEM_OPERA_PH("OPERA_PH"),

    SYSTEM_OPERA_CH("OPERA_CH"),

    SYSTEM_OPERA_YH("OPERA_YH"),

    SYSTEM_OPERA_MSH("OPERA_MSH"),

    SYSTEM_FU_SHI_IMAGE("FU_SHI_IMAGE"),

    SYSTEM_CENTER_ELECTRONICS_9999("CENTER_ELECTRONICS_9999"),

    SYSTEM_FU_JI("FU_JI"),

    SYSTEM_HERO_GZCLXJH1("HERO_GZCLXJH1"),

    SYSTEM_HERO_PANDAH1("HERO_PANDAH1"),

    SYSTEM_HERO_MSH1("HERO_MSH1"),

    SYSTEM_GOURMET_CHIMEL1("GOURMET_CHIMEL1"),

    SYSTEM_GOURMET_HQBH1("GOURMET_HQBH1"),

    SYSTEM_GOURMET_PH1("GOURMET_PH1"),

    SYSTEM_GOURMET_CH1("GOURMET_CH1");

    /**
     * Set once by the constructor and never changed.
     */
    private final String code;

    BillCenterSystemEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
