package kd.imc.sim.formplugin.openapi.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * The bills scan-to-invoice works on.
 */
public class ScanApiHelper {

    /** The bill waiting for invoicing (sim_original_bill) with the number, with its details, or null. */
    public static DynamicObject getOriginalBillDynamicObject(String billNo) {
        return BusinessDataServiceHelper.loadSingle("sim_original_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true),
                new QFilter("billno", "=", billNo).toArray());
    }
}
