package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.CheckPhoneEnum;

/**
 * Delivery settings (bdm_msgauth_setting) of an organisation.
 */
public class MsgAuthSettingCacheHelper {

    /** Whether the organisation's electronic invoices need a phone or e-mail (CheckPhoneEnum); needed when not set. */
    public static String getCacheCheckPhoneByOrgId(Long orgId) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("bdm_msgauth_setting", new QFilter("org", "=", orgId).toArray());
        return setting == null ? CheckPhoneEnum.DEFAULT.getCode() : setting.getString("checkphone");
    }
}
