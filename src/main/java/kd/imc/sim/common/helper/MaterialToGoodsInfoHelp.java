package kd.imc.sim.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.MaterialInfoUtil;

/**
 * Maps the materials (bdm_material: number, name, goods) and goods a pushed bill names to the goods
 * (bdm_goods_info) its details are invoiced as, filling the tax code, rate, unit and specification.
 */
public class MaterialToGoodsInfoHelp {

    /** Loads the materials the bills' details name (by number or name) for this request. */
    public static void instanceMaterialInfoUtilByBillList(List<BillVo> bills, long orgId, boolean byNameOnly) {
        Set<String> keys = keys(bills);
        for (DynamicObject material : BusinessDataServiceHelper.load("bdm_material", "number,name,goods",
                (byNameOnly ? new QFilter("name", "in", keys) : new QFilter("number", "in", keys).or("name", "in", keys)).toArray())) {
            MaterialInfoUtil.get().put(material.getString("number"), material);
            MaterialInfoUtil.get().put(material.getString("name"), material);
        }
    }

    /** Whether any bill asks for its details to be mapped by a match rule. */
    public static boolean getLoadTag(List<BillVo> bills) {
        return bills.stream().anyMatch(bill -> bill.getPushMatchRules() != null && !bill.getPushMatchRules().isEmpty());
    }

    /** The goods of the materials the bills name, by material number and name. */
    public static Map<String, DynamicObject> loadPushGoodsInfoData(long orgId, List<BillVo> bills) {
        Map<String, DynamicObject> goods = new HashMap<>();
        Set<String> keys = keys(bills);
        for (DynamicObject material : BusinessDataServiceHelper.load("bdm_material", "number,name,goods",
                new QFilter("number", "in", keys).or("name", "in", keys).toArray())) {
            if (material.getDynamicObject("goods") != null) {
                goods.put(material.getString("number"), material.getDynamicObject("goods"));
                goods.put(material.getString("name"), material.getDynamicObject("goods"));
            }
        }
        return goods;
    }

    /** Whether details are completed from the goods catalogue (setting sim/bill_goods_completion, on unless "0"). */
    public static boolean getCompletion(long orgId) {
        return !"0".equals(ImcConfigUtil.getValue("sim", "bill_goods_completion"));
    }

    /** Fills the detail from the goods of its number, else of its name; with onlyBlank only what the detail lacks. */
    public static void fillInGoodsInfo(BillDetailVo detail, Map<String, DynamicObject> goodsNameMap, Map<String, DynamicObject> goodsCodeMap, boolean onlyBlank) {
        DynamicObject goods = goodsCodeMap.containsKey(detail.getGoodsCode()) ? goodsCodeMap.get(detail.getGoodsCode()) : goodsNameMap.get(detail.getGoodsName());
        if (goods != null) {
            fill(detail, goods, onlyBlank);
        }
    }

    /** The goods of the material with the number, else the name, loaded for this request. */
    public static DynamicObject getGoodInfoByMaterial(BillVo bill, String goodsCode, String goodsName, long orgId) {
        DynamicObject material = MaterialInfoUtil.get().containsKey(goodsCode) ? MaterialInfoUtil.get().get(goodsCode) : MaterialInfoUtil.get().get(goodsName);
        return material == null ? null : material.getDynamicObject("goods");
    }

    /** The goods mapped to the detail's material number, else its name. */
    public static DynamicObject getMappingGoodsInfo(BillDetailVo detail, String pushMatchRules, Map<String, DynamicObject> pushGoodsInfoData) {
        return pushGoodsInfoData.containsKey(detail.getGoodsCode()) ? pushGoodsInfoData.get(detail.getGoodsCode()) : pushGoodsInfoData.get(detail.getGoodsName());
    }

    /** Fills the detail from the goods: all of it when the rule is "1", else only what the detail lacks. */
    public static void setDetail(BillDetailVo detail, DynamicObject goods, String fillValueRule) {
        fill(detail, goods, !"1".equals(fillValueRule));
    }

    private static void fill(BillDetailVo detail, DynamicObject goods, boolean onlyBlank) {
        if (!onlyBlank || isBlank(detail.getRevenueCode())) {
            detail.setRevenueCode(goods.getDynamicObject("taxcode").getString("number"));
        }
        if ((!onlyBlank || isBlank(detail.getTaxRate())) && goods.getBigDecimal("taxrate") != null) {
            detail.setTaxRate(goods.getBigDecimal("taxrate").stripTrailingZeros().toPlainString());
        }
        if (!onlyBlank || isBlank(detail.getUnits())) {
            detail.setUnits(goods.getString("unit"));
        }
        if (!onlyBlank || isBlank(detail.getSpecification())) {
            detail.setSpecification(goods.getString("specifications"));
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static Set<String> keys(List<BillVo> bills) {
        Set<String> keys = new HashSet<>();
        for (BillVo bill : bills) {
            for (BillDetailVo detail : bill.getBillDetail()) {
                keys.add(detail.getGoodsCode());
                keys.add(detail.getGoodsName());
            }
        }
        keys.remove(null);
        return keys;
    }
}
