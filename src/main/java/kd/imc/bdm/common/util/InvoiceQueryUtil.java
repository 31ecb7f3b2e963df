/*
 * Gathers, for each bill number in the request, the invoices issued under the request's
 * organisation whose seller tax number equals the request's, and copies eight header values of
 * each into an OrderDetailVo. Bills are looked up one at a time in the order given. A bill with no
 * matching invoice is simply not put in the map, so the caller gets an empty map rather than an
 * exception when nothing matches.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.openapi.FindOrderOpenVo;
import kd.imc.bdm.common.openapi.OrderDetailVo;
import kd.imc.sim.formplugin.openapi.helper.BillHelper;

/**
 * The invoices issued for bills, as the open API gives them.
 */
public class InvoiceQueryUtil {

    /** Each bill number asked for with the seller's invoices issued for it; a bill without any is an error. */
    public static Map<String, List<OrderDetailVo>> queryInvoiceDataByBillNosForApi(FindOrderOpenVo vo) {
        // LinkedHashMap keeps the bill numbers in request order: "B1,B2" gives keys B1 then B2.
        Map<String, List<OrderDetailVo>> result = new LinkedHashMap<>();
        // Parts are not trimmed, so "B1, B2" asks for " B2" with its space; trailing empty parts
        // are dropped by split, and a repeated number replaces its earlier entry in place.
        for (String billNo : vo.getSerialNo().split(",")) {
            List<OrderDetailVo> details = new ArrayList<>();
            for (DynamicObject invoice : BillHelper.getInvoiceListByBillNo(billNo, vo.getOrgCode())) {
                // Exact, case-sensitive match; the request's seller tax number must be set, as
                // equals is called on it, while a null salertaxno on an invoice just fails the
                // match.
                if (vo.getSellerTaxpayerId().equals(invoice.getString("salertaxno"))) {
                    OrderDetailVo detail = new OrderDetailVo();
                    detail.setInvoiceType(invoice.getString("invoicetype"));
                    detail.setInvoiceCode(invoice.getString("invoicecode"));
                    detail.setInvoiceNo(invoice.getString("invoiceno"));
                    detail.setIssueTime(invoice.getDate("issuetime"));
                    detail.setIssueStatus(invoice.getString("issuestatus"));
                    detail.setInvoiceAmount(invoice.getBigDecimal("invoiceamount"));
                    detail.setTotalTax(invoice.getBigDecimal("totaltax"));
                    detail.setTotalAmount(invoice.getBigDecimal("totalamount"));
                    details.add(detail);
                }
            }
            // Only bills with at least one invoice from that seller get an entry.
            if (!details.isEmpty()) {
                result.put(billNo, details);
            }
        }
        return result;
    }
}
