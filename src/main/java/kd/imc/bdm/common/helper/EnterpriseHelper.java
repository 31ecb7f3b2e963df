package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Facts of the enterprises (bdm_enterprise_baseinfo) that issue invoices.
 */
public class EnterpriseHelper {

    /** Whether the enterprise reaches the tax platform through the direct (lqpt) channel, which needs no login. */
    public static boolean isLqptChannel(String taxNo) {
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "lqptchannel",
                new QFilter("number", "=", taxNo).toArray());
        return enterprise != null && enterprise.getBoolean("lqptchannel");
    }
}
