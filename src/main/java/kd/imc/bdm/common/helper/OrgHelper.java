package kd.imc.bdm.common.helper;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Organisations (bdm_org) by the enterprise they issue for.
 */
public class OrgHelper {

    /** The ids of the organisations of the enterprise with the tax number. */
    public Object[] getOrgIdsByTaxNo(String taxNo) {
        return Arrays.stream(BusinessDataServiceHelper.load("bdm_org", "id", new QFilter("epinfo.number", "=", taxNo).toArray()))
                .map(org -> org.getPkValue()).toArray();
    }
}
