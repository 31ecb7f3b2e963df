/*
 * Sends an invoice to the tax-control device named by its jqbh and records the outcome on the
 * invoice. It posts to the same device "/issue" endpoint that
 * IssueInvoiceService.doIssueVehicleInvoice uses. IssueInvoiceFactory selects this class for any
 * non-all-electronic invoice whose jqbh is not empty.
 */
package kd.imc.sim.common.service.issueinvoice.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.helper.OutsideHttpHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.lqpt.service.ElectInvoiceUploadService;
import kd.imc.sim.common.service.issueinvoice.IIssueInvoice;

/**
 * Issues paper and electronic VAT invoices on the seller's tax-control device (jqbh).
 */
public class TaxDeviceIssueInvoiceImpl implements IIssueInvoice {

    /** Sends the invoice to its device and keeps the code, number and time it was issued under; a refusal throws. */
    @Override
    public void issueInvoice(DynamicObject invoice) {
        JSONObject request = new JSONObject();
        request.put("jqbh", invoice.getString("jqbh"));
        request.put("taxNo", invoice.getString("salertaxno"));
        request.put("orderNo", invoice.getString("orderno"));
        request.put("invoiceType", invoice.getString("invoicetype"));
        // The total amount is read from invoiceamount.
        request.put("totalAmount", invoice.getBigDecimal("invoiceamount"));
        request.put("totalTax", invoice.getBigDecimal("totaltax"));
        // The original code and number are sent on every request, whatever those fields hold.
        request.put("originalInvoiceCode", invoice.getString("originalinvoicecode"));
        request.put("originalInvoiceNo", invoice.getString("originalinvoiceno"));
        JSONObject reply = JSON.parseObject(OutsideHttpHelper.post("device", "/issue", request.toJSONString()));
        // getBooleanValue yields false when the key is missing, so a reply without a success flag
        // counts as refused.
        if (!reply.getBooleanValue("success")) {
            throw new MsgException(reply.getString("errorCode"), reply.getString("description"));
        }
        // The code is set on the invoice before the data goes to saveIssuedInvoice.
        invoice.set("invoicecode", reply.getJSONObject("data").getString("invoiceCode"));
        new ElectInvoiceUploadService().saveIssuedInvoice(invoice, reply.getJSONObject("data"));
    }
}
