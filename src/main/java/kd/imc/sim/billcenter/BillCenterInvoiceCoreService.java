package kd.imc.sim.billcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * The bills (sim_original_bill) the bill centre keeps.
 */
public class BillCenterInvoiceCoreService {

    /** The bill that meets the filter, with its details, or null. */
    public static DynamicObject queryBillInvoiceByCondition(QFilter filter) {
        return BusinessDataServiceHelper.loadSingle("sim_original_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true), filter.toArray());
    }
}
