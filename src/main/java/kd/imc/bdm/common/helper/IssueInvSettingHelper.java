package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;

/**
 * Issuing settings (bdm_issueinv_setting) of an organisation.
 */
public class IssueInvSettingHelper {

    /** The organisation's settings; without any, the defaults (too long a text is refused with a hint). */
    public static DynamicObject getIssueInvSetting(Long orgId) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("bdm_issueinv_setting", "fieldtolong", new QFilter("org", "=", orgId).toArray());
        if (setting == null) {
            setting = BusinessDataServiceHelper.newDynamicObject("bdm_issueinv_setting");
            setting.set("fieldtolong", BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue());
        }
        return setting;
    }
}
