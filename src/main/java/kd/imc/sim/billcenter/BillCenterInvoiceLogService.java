package kd.imc.sim.billcenter;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * The interface log (sim_interface_log) of the bill centre: each payload received, as it came.
 */
public class BillCenterInvoiceLogService {

    public void dealSaveInterfaceLogDataByType(String data) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("sim_interface_log");
        log.set("interfacetype", "billreceive");
        log.set("content", data);
        log.set("createtime", new Date());
        ImcSaveServiceHelper.save(log);
    }
}
