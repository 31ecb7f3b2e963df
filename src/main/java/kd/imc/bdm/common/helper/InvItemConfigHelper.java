package kd.imc.bdm.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Invoicing-item settings (bdm_invitem_setting) of an organisation.
 */
public class InvItemConfigHelper {

    /** Whether each business type is on for the organisation, by business type. */
    public static Map<String, Object> getInvItemConfig(long orgId) {
        Map<String, Object> config = new HashMap<>();
        for (DynamicObject setting : BusinessDataServiceHelper.load("bdm_invitem_setting", "bustype,enable", new QFilter("org", "=", orgId).toArray())) {
            config.put(setting.getString("bustype"), setting.getBoolean("enable"));
        }
        return config;
    }
}
