package kd.imc.bdm.common.openapi.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceRequestDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * Turns stored all-electronic invoices into what the open API returns.
 */
public class AllEApiHelper {

    /** The invoice and its lines as the open API gives them, with its number and issue state. */
    public AllEInvoiceRequestDTO transferAllEInvoiceVO(DynamicObject invoice) {
        AllEInvoiceRequestDTO invoiceVo = DynamicObjectUtil.dynamicObject2Bean(invoice, new AllEInvoiceRequestDTO());
        invoiceVo.setInvoiceNo(invoice.getString("invoiceno"));
        invoiceVo.setIssueTime(invoice.getDate("issuetime"));
        invoiceVo.setIssueStatus(invoice.getString("issuestatus"));
        return invoiceVo;
    }
}
