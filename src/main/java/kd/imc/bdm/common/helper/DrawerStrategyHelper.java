package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Drawer strategies (bdm_drawer_strategy): who draws, receives and reviews an organisation's invoices.
 */
public class DrawerStrategyHelper {

    public static DynamicObject[] queryDrawerStrategyByOrg(long orgId) {
        return BusinessDataServiceHelper.load("bdm_drawer_strategy", "drawerstrategy,drawer,payee,reviewer", new QFilter("org", "=", orgId).toArray());
    }
}
