package kd.imc.bdm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;

/**
 * Tax rates written as percentages, whole numbers or fractions, and the preferential policies of tax codes.
 */
public class TaxRateUtil {

    /** The fraction of a percentage: "13%" gives "0.13". */
    public static String percent2Point(String percent) {
        return new BigDecimal(percent.replace("%", "").trim()).movePointLeft(2).stripTrailingZeros().toPlainString();
    }

    /** The rate as a fraction: "13%" and "13" give "0.13", "0.13" stays. */
    public static String okTaxRate(String taxRate) {
        BigDecimal rate = new BigDecimal(taxRate.replace("%", "").trim());
        return (taxRate.contains("%") || rate.compareTo(BigDecimal.ONE) >= 0 ? rate.movePointLeft(2) : rate).stripTrailingZeros().toPlainString();
    }

    /**
     * Why the preferential policy does not fit the tax code and rate, or "" when it does: the code must
     * exist and list the policy (zzstsgl), and tax-free or non-taxable lines are rated 0.
     */
    public static String checkPrivilegeTypeByTaxCode(String taxCode, String privilegeType, String taxRate) {
        DynamicObject code = TaxClassCodeCheckHelper.geTaxCode(taxCode);
        if (code == null) {
            return String.format("税收分类编码[%s]不存在", taxCode);
        }
        if (code.getString("zzstsgl").isEmpty() || !java.util.Arrays.asList(code.getString("zzstsgl").split(",")).contains(privilegeType)) {
            return String.format("税收分类编码[%1$s]不支持优惠政策[%2$s]", taxCode, privilegeType);
        }
        if (("免税".equals(privilegeType) || "不征税".equals(privilegeType)) && new BigDecimal(taxRate).signum() != 0) {
            return String.format("优惠政策[%s]的税率必须为0", privilegeType);
        }
        return "";
    }
}
