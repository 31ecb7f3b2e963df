package kd.imc.sim.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.GBKUtils;

/**
 * Checks of open-API invoice requests: the seller's organisation, text lengths and tax rates.
 */
public class ApiVerifyUtil {

    private static final String[] PERCENT_TAX_RATES = {"0%", "1%", "1.5%", "3%", "5%", "6%", "9%", "10%", "11%", "13%", "16%", "17%"};

    private static final String[] FLOAT_TAX_RATES = {"0.0", "0.00", "0.01", "0.015", "0.03", "0.05", "0.06", "0.09", "0.1", "0.10", "0.11", "0.13", "0.16", "0.17"};

    private static final String[] INT_TAX_RATES = {"0", "1", "3", "5", "6", "9", "10", "11", "13", "16", "17"};

    /**
     * The organisation of the seller (of the org code when one is given): its id under "orgId", or
     * why there is none under "checkMsg". The device, when given, must be the enterprise's.
     */
    public static Map<String, String> checkAndFillOrgCode(String taxNo, String orgCode, String deviceNo) {
        Map<String, String> result = new HashMap<>(2);
        QFilter filter = new QFilter("epinfo.number", "=", taxNo);
        if (orgCode != null && !orgCode.isEmpty()) {
            filter.and("number", "=", orgCode);
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "id", filter.toArray());
        if (org == null) {
            result.put("checkMsg", String.format(ResManager.loadKDString("税号%1$s下未找到组织%2$s", "ApiVerifyUtil_0", "imc-sim-common"), taxNo,
                    orgCode == null ? "" : orgCode));
        } else if (deviceNo != null && !deviceNo.isEmpty() && BusinessDataServiceHelper.loadSingle("bdm_tax_equipment", "id",
                new QFilter("equipmentno", "=", deviceNo).and("epinfo.number", "=", taxNo).toArray()) == null) {
            result.put("checkMsg", String.format(ResManager.loadKDString("税号%1$s下未找到设备%2$s", "ApiVerifyUtil_1", "imc-sim-common"), taxNo, deviceNo));
        } else {
            result.put("orgId", String.valueOf(org.getPkValue()));
        }
        return result;
    }

    /** Whether the text is longer than 100 GBK bytes. */
    public static boolean checkLength100(String text) {
        return GBKUtils.getGBKLength(text) > 100;
    }

    /** Tax rates as percentages ("13%"). */
    public static String[] getPercentTaxRate() {
        return PERCENT_TAX_RATES.clone();
    }

    /** Tax rates as fractions ("0.13"). */
    public static String[] getFloatTaxRate() {
        return FLOAT_TAX_RATES.clone();
    }

    /** Tax rates as whole percents ("13"). */
    public static String[] getIntTaxRate() {
        return INT_TAX_RATES.clone();
    }
}
