package kd.imc.bdm.common.constant;

import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * Limits of the open API, kept in the invoicing settings (bdm_imc_config).
 */
public class ApiConfig {

    /** The most bills one push may carry. */
    public static int getDisposeLimit() {
        return Integer.parseInt(ImcConfigUtil.getValue(CacheKeyEnum.SIM_BILL_PUSH_DISPOSE_LIMIT));
    }

    public static boolean checkDisposeLimit(int size) {
        return size <= getDisposeLimit();
    }

    /** The most details one pushed bill may carry. */
    public static int getDetailLimit() {
        return Integer.parseInt(ImcConfigUtil.getValue(CacheKeyEnum.SIM_BILL_PUSH_DETAIL_LIMIT));
    }

    public static boolean checkDetailLimit(int size) {
        return size <= getDetailLimit();
    }
}
