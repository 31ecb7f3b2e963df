package kd.imc.bdm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Organisations as another cloud system numbers them (bdm_org.thirdnumber).
 */
public class ThirdOrgHelper {

    /** The number of the organisation the other system numbers so; null when none is mapped. */
    public static String getOrgNumberByThirdOrgNumber(String thirdOrgNumber) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "number", new QFilter("thirdnumber", "=", thirdOrgNumber).toArray());
        return org == null ? null : org.getString("number");
    }
}
