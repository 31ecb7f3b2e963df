package kd.imc.bdm.common.helper.invoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * Remarks an invoice must carry.
 */
public class RemarkTemplateHelper {

    /** The remark of a red special invoice: the number of its red information sheet. */
    public static String generateRedInfoRemark(DynamicObject redInvoice) {
        return ResManager.loadKDString("开具红字增值税专用发票信息表编号", "RemarkTemplateHelper_0", "imc-bdm-common") + redInvoice.getString("infocode");
    }
}
