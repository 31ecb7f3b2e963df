package kd.imc.sim.formplugin.openapi.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * The QR-code settings and bills scan-to-invoice works on.
 */
public class ScanApiHelper {

    /** The QR-code setting (bdm_scaninvoice_setting) with the key; an unknown key is refused. */
    public static DynamicObject getQrKeyDynamicObject(String qrKey) {
        DynamicObject qrKeyDO = BusinessDataServiceHelper.loadSingle("bdm_scaninvoice_setting", PropertieUtil.getAllPropertiesSplitByComma("bdm_scaninvoice_setting"),
                new QFilter("number", "=", qrKey).toArray());
        if (qrKeyDO == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("二维码[%s]不存在或已失效", "ScanApiHelper_0", "imc-sim-webapi"), qrKey));
        }
        return qrKeyDO;
    }

    /** The bill waiting for invoicing (sim_original_bill) with the number, with its details, or null. */
    public static DynamicObject getOriginalBillDynamicObject(String billNo) {
        return BusinessDataServiceHelper.loadSingle("sim_original_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true),
                new QFilter("billno", "=", billNo).toArray());
    }
}
