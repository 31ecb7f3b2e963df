package kd.imc.bdm.lqpt.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;

/**
 * Asks the tax platform which number an invoice was issued under.
 */
public class InvoiceNoService {

    /** The platform's record of the invoice issued for the invoice's order number; not successful when it has none. */
    public AllEleResponseDTO<JSONObject> queryInvoiceNo(DynamicObject invoice) {
        JSONObject request = new JSONObject();
        request.put("request_path", "/invoice/query");
        request.put("orderNo", invoice.getString("orderno"));
        return AllEleServiceHelper.doPost(invoice.getString("salertaxno"), request, JSONObject.class);
    }
}
