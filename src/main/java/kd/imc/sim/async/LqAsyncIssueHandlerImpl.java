package kd.imc.sim.async;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.lqpt.service.ElectInvoiceUploadService;
import kd.imc.bdm.lqpt.service.InvoiceNoService;

/**
 * Follows up invoices sent to the tax platform whose outcome is not known here.
 */
public class LqAsyncIssueHandlerImpl {

    /**
     * Asks the platform for the invoice; one it issued is taken into the record. The errorcode of
     * the result is an ErrorType code (SUCCESS, QUERY_NO_DATA or EXCEPTION), errormsg the reason.
     */
    public JSONObject handOneleLqptInvoice(ElectInvoiceUploadService uploadService, InvoiceNoService invoiceNoService, DynamicObject invoice) {
        JSONObject result = new JSONObject();
        try {
            AllEleResponseDTO<JSONObject> issued = invoiceNoService.queryInvoiceNo(invoice);
            if (Boolean.TRUE.equals(issued.getSuccess())) {
                uploadService.saveIssuedInvoice(invoice, issued.getData());
                result.put("errorcode", ErrorType.SUCCESS.getCode());
            } else {
                result.put("errorcode", ErrorType.QUERY_NO_DATA.getCode().equals(issued.getErrorCode()) ? ErrorType.QUERY_NO_DATA.getCode() : ErrorType.EXCEPTION.getCode());
                result.put("errormsg", issued.getDescription());
            }
        } catch (RuntimeException e) {
            result.put("errorcode", ErrorType.EXCEPTION.getCode());
            result.put("errormsg", e.getMessage());
        }
        return result;
    }
}
