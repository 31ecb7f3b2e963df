package kd.imc.sim.formplugin.openapi.service.impl.vehicle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.openapi.dto.VehicleInvoiceOpenDTO;

/**
 * Vehicle invoices as the open API gives them.
 */
public class VehicleInvoiceQueryServiceImpl {

    /** The vehicle invoice as the open API gives it: the fields it was issued with, and its code, number and time. */
    public static VehicleInvoiceOpenDTO vehicleInvoiceObj2Bean(DynamicObject invoice) {
        return DynamicObjectUtil.dynamicObject2Bean(invoice, new VehicleInvoiceOpenDTO());
    }
}
