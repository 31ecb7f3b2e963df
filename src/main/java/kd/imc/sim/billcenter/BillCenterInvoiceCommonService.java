/*
 * The payload is parsed, turned into a list whatever its shape, and each bill is saved in turn by
 * saveBill. saveBill finds the selling organisation, reuses the stored bill of the same number
 * when there is one (found through BillCenterInvoiceCoreService), overwrites its header, rebuilds
 * its detail lines and total from the payload, and saves it.
 */
package kd.imc.sim.billcenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.TaxUtils;

/**
 * Keeps the bills a business system sends (one bill or a list) as bills waiting for invoicing
 * (sim_original_bill, confirm state 0, source 2: received through the interface); a bill number
 * sent again replaces the bill's data and details.
 */
public class BillCenterInvoiceCommonService {

    public void dealSaveBillInvoiceCoreDataMethod(String data) {
        // A single object is wrapped into a one-element list below; a payload that is neither an
        // object nor an array leaves the list empty, so nothing is saved.
        Object parsed = JSON.parse(data);
        JSONArray bills = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray();
        if (parsed instanceof JSONObject) {
            bills.add(parsed);
        }
        for (int i = 0; i < bills.size(); i++) {
            saveBill(bills.getJSONObject(i));
        }
    }

    private void saveBill(JSONObject bill) {
        // An orgCode, when sent, decides the organisation; only without it is the organisation
        // looked up by the seller's tax number.
        DynamicObject org = bill.getString("orgCode") == null ? TaxUtils.getOrgDynamicObjectByTaxNo(bill.getString("sellerTaxpayerId"))
                : TaxUtils.getOrgDynamicObjectByOrgNumber(bill.getString("orgCode"));
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrgDynamicObject(org);
        // The lookup loads every property, details included, so a reused bill still holds its old
        // lines until they are cleared below.
        DynamicObject billObject = BillCenterInvoiceCoreService.queryBillInvoiceByCondition(new QFilter("billno", "=", bill.getString("billNo")));
        if (billObject == null) {
            billObject = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        }
        billObject.set("billno", bill.getString("billNo"));
        billObject.set("systemsource", bill.getString("systemSource"));
        // Every save, a resend included, puts the bill back to source 2 and confirm state 0, even
        // when it had been confirmed before.
        billObject.set("billsource", "2");
        billObject.set("confirmstate", "0");
        billObject.set("orgid", saleInfo.getOrgId());
        billObject.set("salertaxno", saleInfo.getSaleTaxNo());
        billObject.set("salername", saleInfo.getSaleName());
        billObject.set("buyertaxno", bill.getString("buyerTaxpayerId"));
        billObject.set("buyername", bill.getString("buyerName"));
        billObject.set("invoicetype", bill.getString("invoiceType"));
        billObject.set("invoiceremark", bill.getString("remark"));
        billObject.set("billdate", DateUtils.stringToDate(bill.getString("billDate")));
        DynamicObjectCollection items = billObject.getDynamicObjectCollection("sim_original_bill_item");
        // Clearing first makes a resend replace the details rather than add to them: a bill resent
        // with two lines instead of three keeps only the two.
        items.clear();
        BigDecimal totalAmount = BigDecimal.ZERO;
        JSONArray details = bill.getJSONArray("billDetail");
        // A bill without billDetail gets no lines and a total of zero.
        for (int i = 0; details != null && i < details.size(); i++) {
            JSONObject detail = details.getJSONObject(i);
            DynamicObject item = items.addNew();
            item.set("goodsname", detail.getString("goodsName"));
            item.set("goodscode", detail.getString("revenueCode"));
            item.set("specification", detail.getString("specification"));
            item.set("unit", detail.getString("units"));
            item.set("num", detail.getBigDecimal("quantity"));
            item.set("unitprice", detail.getBigDecimal("price"));
            item.set("amount", detail.getBigDecimal("amount"));
            item.set("taxrate", detail.getBigDecimal("taxRate"));
            BigDecimal tax = detail.getBigDecimal("taxAmount");
            // A sent tax is kept as it is; otherwise amount times rate, rounded half-up to 2
            // places: 33.33 at 0.06 gives 1.9998, kept as 2.00.
            item.set("tax", tax != null ? tax : detail.getBigDecimal("amount").multiply(detail.getBigDecimal("taxRate")).setScale(2, RoundingMode.HALF_UP));
            // The total adds the lines' untaxed amounts only, never their tax: lines of 100 and
            // 50.50 give 150.50.
            totalAmount = totalAmount.add(detail.getBigDecimal("amount"));
        }
        billObject.set("totalamount", totalAmount);
        ImcSaveServiceHelper.save(billObject);
    }
}
