package kd.imc.sim.common.helper.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;

/**
 * Goods (bdm_goods_info) looked up by one of their fields.
 */
public class GoodsInfoCacheHelper {

    /** The goods whose field (name or number) has one of the values, by that value. */
    public static Map<String, DynamicObject> getGoodsInfo(String field, long orgId, Set<String> values) {
        Map<String, DynamicObject> goods = new HashMap<>();
        for (DynamicObject item : BusinessDataServiceHelper.load("bdm_goods_info", GoodsInfoConstant.SELECT_PROPERTIES, new QFilter(field, "in", values).toArray())) {
            goods.put(item.getString(field), item);
        }
        return goods;
    }
}
