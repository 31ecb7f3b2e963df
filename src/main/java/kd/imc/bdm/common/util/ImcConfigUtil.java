package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Settings of the invoice-management apps, kept as rows of bdm_imc_config (type, key, value).
 */
public class ImcConfigUtil {

    /** The value of the setting, or null when it is not set. */
    public static String getValue(String type, String key) {
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("bdm_imc_config",
                new QFilter("configtype", "=", type).and("configkey", "=", key).toArray());
        return config == null ? null : config.getString("configvalue");
    }
}
