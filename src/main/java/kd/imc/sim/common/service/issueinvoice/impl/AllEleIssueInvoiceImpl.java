/*
 * Issues all-electronic invoices. It builds a JSON request from the invoice header and its lines,
 * posts it under the seller's tax number and throws when the platform refuses. On success it hands
 * the returned data to ElectInvoiceUploadService to be stored with the invoice.
 * IssueInvoiceFactory selects this class for the two all-electronic invoice types.
 */
package kd.imc.sim.common.service.issueinvoice.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.lqpt.service.ElectInvoiceUploadService;
import kd.imc.sim.common.service.issueinvoice.IIssueInvoice;

/**
 * Issues all-electronic invoices on the all-electronic tax platform.
 */
public class AllEleIssueInvoiceImpl implements IIssueInvoice {

    /** Sends the invoice to the platform and keeps the number and time it was issued under; a refusal throws. */
    @Override
    public void issueInvoice(DynamicObject invoice) {
        JSONObject request = new JSONObject();
        // The route travels inside the request body as request_path, not as a separate argument to
        // doPost.
        request.put("request_path", "/invoice/issue");
        request.put("orderNo", invoice.getString("orderno"));
        request.put("invoiceType", invoice.getString("invoicetype"));
        // Taken from infocode. An invoice without a red confirmation number sends whatever that
        // field holds.
        request.put("redConfirmNo", invoice.getString("infocode"));
        request.put("buyerName", invoice.getString("buyername"));
        request.put("buyerTaxNo", invoice.getString("buyertaxno"));
        // The total amount is read from invoiceamount.
        request.put("totalAmount", invoice.getBigDecimal("invoiceamount"));
        request.put("totalTax", invoice.getBigDecimal("totaltax"));
        JSONArray items = new JSONArray();
        // Lines are sent in collection order. An empty collection sends an empty array; this
        // method does not check for that.
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            JSONObject line = new JSONObject();
            line.put("goodsName", item.getString("goodsname"));
            line.put("revenueCode", item.getString("goodscode"));
            line.put("amount", item.getBigDecimal("amount"));
            line.put("taxRate", item.getString("taxrate"));
            line.put("tax", item.getBigDecimal("tax"));
            items.add(line);
        }
        request.put("items", items);
        // The seller's tax number picks the account that AllEleServiceHelper posts under.
        AllEleResponseDTO<JSONObject> response = AllEleServiceHelper.doPost(invoice.getString("salertaxno"), request, JSONObject.class);
        // Boolean.TRUE.equals treats a missing (null) success flag as a refusal.
        if (!Boolean.TRUE.equals(response.getSuccess())) {
            // The exception is unchecked, since issueInvoice declares no throws. When it is a
            // RuntimeException, doIssueInvoice catches it, marks the invoice failed with this
            // description and saves it.
            throw new MsgException(response.getErrorCode(), response.getDescription());
        }
        // Reached only after success, so a refused request leaves the invoice untouched here.
        new ElectInvoiceUploadService().saveIssuedInvoice(invoice, response.getData());
    }
}
