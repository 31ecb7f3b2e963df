package kd.imc.sim.formplugin.invoicebatch.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.lqpt.service.InvoiceNoService;

/**
 * Checks of invoices waiting to be issued.
 */
public class WaitInvoiceControl {

    /** The tax platform's records of those of the all-electronic invoices that it has issued. */
    public JSONArray checkAllEInvoiceIssue(DynamicObject[] invoices) {
        JSONArray issued = new JSONArray();
        for (DynamicObject invoice : invoices) {
            AllEleResponseDTO<JSONObject> response = new InvoiceNoService().queryInvoiceNo(invoice);
            if (Boolean.TRUE.equals(response.getSuccess())) {
                issued.add(response.getData());
            }
        }
        return issued;
    }
}
