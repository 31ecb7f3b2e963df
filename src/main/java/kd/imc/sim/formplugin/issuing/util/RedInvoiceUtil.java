package kd.imc.sim.formplugin.issuing.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * Red invoices made from blue ones.
 */
public class RedInvoiceUtil {

    private static final String[] AMOUNTS = {"invoiceamount", "totaltax", "totalamount"};

    private static final String[] ITEM_AMOUNTS = {"num", "amount", "tax", "taxamount"};

    /**
     * A new, unsaved red invoice of the whole blue invoice: its fields and lines, each line
     * pointing at its blue line, not yet issued and with no order number of its own yet; with negate set the amounts and quantities turn
     * negative.
     */
    public static DynamicObject blueInvoiceConvertToRed(DynamicObject blueInvoice, boolean negate) {
        DynamicObject red = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectUtil.copyDynamicObject(blueInvoice, red);
        red.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        red.set("issuestatus", IssueStatusEnum.none.getCode());
        red.set("invoicestatus", null);
        red.set("invoiceno", "");
        red.set("orderno", "");
        red.set("issuetime", null);
        red.set("originalinvoicecode", blueInvoice.getString("invoicecode"));
        red.set("originalinvoiceno", blueInvoice.getString("invoiceno"));
        red.set("remainredamount", BigDecimal.ZERO);
        for (int i = 0; i < red.getDynamicObjectCollection("items").size(); i++) {
            DynamicObject item = red.getDynamicObjectCollection("items").get(i);
            item.set("originalinvoiceitemid", blueInvoice.getDynamicObjectCollection("items").get(i).getPkValue());
            item.set("itemremainredamount", BigDecimal.ZERO);
            negate(item, negate ? ITEM_AMOUNTS : new String[0]);
        }
        negate(red, negate ? AMOUNTS : new String[0]);
        return red;
    }

    /** Turns the given amount fields of the record to their negatives; fields not set stay so. */
    public static void negate(DynamicObject record, String[] fields) {
        for (String field : fields) {
            if (record.getBigDecimal(field) != null) {
                record.set(field, record.getBigDecimal(field).negate());
            }
        }
    }

    /** A new, unsaved red invoice of the whole blue invoice, amounts and quantities negative. */
    public static DynamicObject blueInvoiceConvertToRed(DynamicObject blueInvoice) {
        return blueInvoiceConvertToRed(blueInvoice, true);
    }
}
