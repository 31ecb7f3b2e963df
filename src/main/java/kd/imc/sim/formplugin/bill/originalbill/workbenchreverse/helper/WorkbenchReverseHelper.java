package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;

/**
 * Reverse bills (a red flush or a cancellation of an invoice made from bills) and the reissue
 * bills that follow them, in the bill workbench.
 */
public class WorkbenchReverseHelper {

    private static final String[] AMOUNTS = {"invoiceamount", "totaltax", "totalamount"};

    private static final String[] ITEM_AMOUNTS = {"num", "amount", "tax", "taxamount"};

    /**
     * A new reverse bill of the source bill for the invoice: "bill_red" reds it (source type B,
     * amounts negative, the invoice as the blue invoice), "bill_invalid" cancels it (source type C,
     * the invoice's own code and number).
     */
    public static DynamicObject createReverseBill(DynamicObject sourceBill, DynamicObject invoice, String reverseType) {
        DynamicObject reverseBill = newBill(sourceBill);
        boolean red = "bill_red".equals(reverseType);
        reverseBill.set("billsourcetype", red ? "B" : "C");
        reverseBill.set(red ? "blueinvoicecode" : "invoicecode", invoice.getString("invoicecode"));
        reverseBill.set(red ? "blueinvoiceno" : "invoiceno", invoice.getString("invoiceno"));
        if (red) {
            negate(reverseBill);
        }
        return reverseBill;
    }

    /** A new bill to issue again what the reverse bill (as JSON) took back, amounts positive again after a red flush. */
    public static DynamicObject createReIssueBill(JSONObject reverseBillJson, boolean isRedFlush) {
        DynamicObject reIssueBill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        overrideJson2Dynamic(reverseBillJson, reIssueBill, true);
        JSONArray items = reverseBillJson.getJSONArray("sim_original_bill_item");
        for (int i = 0; items != null && i < items.size(); i++) {
            overrideJson2Dynamic(items.getJSONObject(i), reIssueBill.getDynamicObjectCollection("sim_original_bill_item").addNew(), true);
        }
        reIssueBill.set("billno", "CK" + UUID.getBatchNumber());
        reIssueBill.set("billsourcetype", "D");
        reIssueBill.set("confirmstate", "0");
        reIssueBill.set("createdate", new Date());
        for (String field : new String[]{"invoicecode", "invoiceno", "blueinvoicecode", "blueinvoiceno"}) {
            reIssueBill.set(field, "");
        }
        if (isRedFlush) {
            negate(reIssueBill);
        }
        return reIssueBill;
    }

    /**
     * Sets each value of the JSON whose key (lower case) is a plain field of the record; a blank
     * value only with overrideBlank. Ids and entries are left alone.
     */
    public static void overrideJson2Dynamic(JSONObject json, DynamicObject record, boolean overrideBlank) {
        List<String> fields = EntityMetadataCache.getFieldNames(record.getEntityName(), false);
        for (String key : json.keySet()) {
            Object value = json.get(key);
            String field = key.toLowerCase();
            boolean blank = value == null || "".equals(value);
            if (fields.contains(field) && !(value instanceof JSONArray) && (overrideBlank || !blank)) {
                record.set(field, value);
            }
        }
    }

    private static DynamicObject newBill(DynamicObject sourceBill) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        DynamicObjectUtil.copyDynamicObject(sourceBill, bill);
        bill.set("billno", "NX" + UUID.getBatchNumber());
        bill.set("confirmstate", "0");
        bill.set("createdate", new Date());
        return bill;
    }

    private static void negate(DynamicObject bill) {
        RedInvoiceUtil.negate(bill, AMOUNTS);
        for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
            RedInvoiceUtil.negate(item, ITEM_AMOUNTS);
        }
    }
}
