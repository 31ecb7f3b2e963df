/*
 * Static helpers for the all-electronic red flow that share no state. queryBlueInvoice looks in
 * the store for the invoice to red. downloadBlueInvoice fetches it from the tax platform by number
 * and saves it with its whole amount still open to red. checkRedItems checks the caller's lines in
 * turn, stopping at the first bad one. createReturnFail builds the failure that names a
 * red-confirmation bill and its state.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestDTO;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestItemsDTO;
import kd.imc.sim.formplugin.openapi.service.impl.alle.constant.EInvoiceErrCodeEnum;

/**
 * The blue invoice a red request is made against, the checks of the red lines, and the answer
 * when a red-confirmation bill waits for the other party.
 */
public class ApiRedService {

    /** The stored invoice with the code and number, or null. */
    public static DynamicObject queryBlueInvoice(String invoiceCode, String invoiceNo) {
        // The true flag loads all properties with lines, as ScanApiHelper does for bills with
        // their details.
        return BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
    }

    /** Takes the blue invoice the tax platform issued for the seller into the store; null when done, else the failure. */
    public static ApiResult downloadBlueInvoice(Long orgId, AllEQuickRedRequestDTO requestDTO) {
        DynamicObject org = TaxUtils.getOrgDynamicObject(orgId);
        // The seller tax number comes from the organisation's enterprise info, not from the
        // request's sellerTaxpayerId. The platform call and the stored invoice both use it.
        String taxNo = org.getDynamicObject("epinfo").getString("number");
        JSONObject request = new JSONObject();
        request.put("request_path", "/invoice/download");
        // Only the number is sent; the request's invoice code plays no part in the download.
        request.put("invoiceNo", requestDTO.getInvoiceNo());
        AllEleResponseDTO<JSONObject> response = AllEleServiceHelper.doPost(taxNo, request, JSONObject.class);
        // Any answer that is not success, including a null success flag, gives AllE_RED_20033 and
        // saves nothing.
        if (!Boolean.TRUE.equals(response.getSuccess())) {
            return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20033.getCode(), EInvoiceErrCodeEnum.AllE_RED_20033.getMsg());
        }
        JSONObject issued = response.getData();
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        invoice.set("orgid", orgId);
        invoice.set("orderno", issued.getString("orderNo"));
        invoice.set("salertaxno", taxNo);
        invoice.set("salername", org.getDynamicObject("epinfo").getString("name"));
        invoice.set("buyername", issued.getString("buyerName"));
        invoice.set("buyertaxno", issued.getString("buyerTaxNo"));
        invoice.set("invoicetype", issued.getString("invoiceType"));
        invoice.set("invoiceno", issued.getString("invoiceNo"));
        invoice.set("issuetime", DateUtils.handleDate(issued.getString("issueTime")));
        // Marked issued (ok) with invoice status 0, since the platform has already issued it.
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoice.set("invoicestatus", "0");
        invoice.set("invoiceamount", issued.getBigDecimal("totalAmount"));
        invoice.set("totaltax", issued.getBigDecimal("totalTax"));
        // For example, totalAmount 100.00 and totalTax 13.00 give 113.00.
        invoice.set("totalamount", issued.getBigDecimal("totalAmount").add(issued.getBigDecimal("totalTax")));
        // Nothing has been reddened from this copy yet, so the whole amount stays open; each
        // line's itemremainredamount is set to its amount the same way.
        invoice.set("remainredamount", issued.getBigDecimal("totalAmount"));
        JSONArray lines = issued.getJSONArray("items");
        for (int i = 0; i < lines.size(); i++) {
            JSONObject line = lines.getJSONObject(i);
            DynamicObject item = invoice.getDynamicObjectCollection("items").addNew();
            // Lines are numbered from 1 in the platform's order.
            item.set("seq", i + 1);
            item.set("goodsname", line.getString("goodsName"));
            item.set("goodscode", line.getString("revenueCode"));
            item.set("amount", line.getBigDecimal("amount"));
            item.set("taxrate", line.getString("taxRate"));
            item.set("tax", line.getBigDecimal("tax"));
            item.set("itemremainredamount", line.getBigDecimal("amount"));
        }
        ImcSaveServiceHelper.save(invoice);
        // A null result means the download and save worked; any failure comes back as a result
        // instead.
        return null;
    }

    /** Checks each red line (a tax rate, a negative amount, no positive quantity or tax) and gives the sum of the amounts. */
    public static BigDecimal checkRedItems(List<AllEQuickRedRequestItemsDTO> items) {
        BigDecimal total = BigDecimal.ZERO;
        // The index is kept so the message can name the line, counting from 1.
        for (int j = 0; j < items.size(); j++) {
            AllEQuickRedRequestItemsDTO item = items.get(j);
            EInvoiceErrCodeEnum error = null;
            // Checks run in this order and only the first failure of a line is reported. For
            // example, a blank tax rate with a positive amount gives AllE_RED_20024, not 20034.
            if (StringUtils.isBlank(item.getTaxRate())) {
                error = EInvoiceErrCodeEnum.AllE_RED_20024;
            } else if (item.getAmount() == null || item.getAmount().signum() == 0) {
                error = EInvoiceErrCodeEnum.AllE_RED_20032;
            } else if (item.getAmount().signum() > 0) {
                error = EInvoiceErrCodeEnum.AllE_RED_20034;
            } else if (StringUtils.isNotBlank(item.getQuantity()) && new BigDecimal(item.getQuantity()).signum() > 0) {
                error = EInvoiceErrCodeEnum.AllE_RED_20035;
            } else if (item.getTaxAmount() != null && item.getTaxAmount().signum() > 0) {
                error = EInvoiceErrCodeEnum.AllE_RED_20036;
            }
            if (error != null) {
                // The first bad line ends the method; the amounts summed so far are dropped.
                throw new MsgException(error.getCode(), String.format(ResManager.loadKDString("第%1$s行明细，%2$s", "PartRedService_1", "imc-sim-webapi"),
                        j + 1, error.getMsg()));
            }
            // Every amount reaching this line is negative, so the total is negative. For example,
            // -60.00 and -40.00 give -100.00. An empty list gives zero.
            total = total.add(item.getAmount());
        }
        return total;
    }

    /** The answer when the bill may not be issued on yet: its number and the state the other party must change. */
    public static ApiResult createReturnFail(DynamicObject redConfirm) {
        // The bill's number and confirmstatus go into the message as stored, under the general
        // ERROR code.
        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("红字确认单%1$s状态为%2$s，确认后方可开具红票",
                "ApiRedService_0", "imc-sim-webapi"), redConfirm.getString("number"), redConfirm.getString("confirmstatus")));
    }
}
