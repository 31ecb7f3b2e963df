package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;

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

    /** The value of the setting, or its default when it is not set. */
    public static String getValue(CacheKeyEnum setting) {
        String value = getValue(setting.getConfigType(), setting.getConfigKey());
        return value == null ? setting.getDefaultValue() : value;
    }
}
