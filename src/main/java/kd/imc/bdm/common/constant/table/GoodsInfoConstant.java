package kd.imc.bdm.common.constant.table;

/**
 * The goods entity bdm_goods_info.
 */
public class GoodsInfoConstant {

    public static final String SELECT_PROPERTIES = "id,number,name,taxcode,taxrate,unit,specification";
}
