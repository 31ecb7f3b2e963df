package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The issuing policies of an organisation.
 */
public class IssuePolicyHelper {

    /** The id of the organisation's business control (bdm_issue_biz_control) of the business type, or null. */
    public static Object getIssueBizControl(String bizType, long orgId) {
        DynamicObject control = BusinessDataServiceHelper.loadSingleFromCache("bdm_issue_biz_control",
                new QFilter("number", "=", bizType).and("org", "=", orgId).toArray());
        return control == null ? null : control.getPkValue();
    }
}
