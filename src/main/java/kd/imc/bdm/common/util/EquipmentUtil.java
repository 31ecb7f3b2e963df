package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The tax-control devices (bdm_tax_equipment) organisations issue paper and electronic invoices on.
 */
public class EquipmentUtil {

    /** The organisation's authorised device that is in use, or null. */
    public static DynamicObject getDefaultDev(long orgId) {
        QFilter filter = new QFilter("org", "=", orgId).and("authstatus", "=", "1").and("disen", "=", "1");
        return BusinessDataServiceHelper.loadSingle("bdm_tax_equipment", "equipmentno", filter.toArray());
    }
}
