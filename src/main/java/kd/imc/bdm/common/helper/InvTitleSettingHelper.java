package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Invoice-title settings (bdm_invtitle_setting): where an organisation maps buyers to their invoice titles.
 */
public class InvTitleSettingHelper {

    public static DynamicObject getInvTitleSetting(long orgId) {
        return BusinessDataServiceHelper.loadSingle("bdm_invtitle_setting", "billpush", new QFilter("org", "=", orgId).toArray());
    }

    /** The switches of the setting, by field. */
    public enum InvTitleMappingEnum {

        TIT_MAPP_BILL_PUSH("billpush");

        private final String code;

        InvTitleMappingEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
