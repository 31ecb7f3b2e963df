package kd.imc.sim.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * The red-confirmation bill (all-electronic) or red information sheet a negative bill names.
 */
public class RedInfoHelper {

    /**
     * The bill or sheet of the bill's infoCode, or null when it names none; one that does not exist,
     * or is named by two bills of the push, is an error.
     */
    public static DynamicObject checkInfoCode(BillVo bill, long orgId, Map<String, String> infoCodeMap, String billName) {
        String infoCode = bill.getInfoCode();
        if (infoCode == null || infoCode.trim().isEmpty()) {
            return null;
        }
        if (infoCodeMap.containsKey(infoCode)) {
            throw new MsgException(String.format(ResManager.loadKDString("单据编号[%1$s]与[%2$s]的%3$s编号%4$s重复", "RedInfoHelper_0", "imc-sim-common"),
                    bill.getBillNo(), infoCodeMap.get(infoCode), billName, infoCode));
        }
        String entity = InvoiceUtils.isEtcInvoice(bill.getInvoiceType()) ? "sim_red_confirm_bill" : "sim_red_info";
        DynamicObject redInfo = BusinessDataServiceHelper.loadSingle(entity, "", new QFilter("number", "=", infoCode).toArray());
        if (redInfo == null) {
            throw new MsgException(String.format(ResManager.loadKDString("单据编号[%1$s]的%2$s[%3$s]不存在", "RedInfoHelper_1", "imc-sim-common"),
                    bill.getBillNo(), billName, infoCode));
        }
        infoCodeMap.put(infoCode, bill.getBillNo());
        return redInfo;
    }
}
