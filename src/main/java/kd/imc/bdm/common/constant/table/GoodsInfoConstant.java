package kd.imc.bdm.common.constant.table;

/**
 * The goods entity bdm_goods_info.
 */
public class GoodsInfoConstant {

    public static final String SELECT_PROPERTIES = "id,number,name,taxcode,taxrate,unit,specifications";

    /** How a pushed bill's details are matched to goods: as goods of the catalogue, or by their default material. */
    public enum PushMatchRulesEnum {

        GOODS_INFO("1"),

        DEFAULT_MATERIAL("2");

        private final String code;

        PushMatchRulesEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
