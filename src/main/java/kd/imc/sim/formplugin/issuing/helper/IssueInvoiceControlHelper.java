package kd.imc.sim.formplugin.issuing.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

/**
 * Turns bills waiting for invoicing (sim_original_bill) into invoices and issues them.
 */
public class IssueInvoiceControlHelper {

    /**
     * Makes one unissued blue invoice a bill, with its details as lines and the amounts summed,
     * links it to the bill (sim_bill_inv_relation) and marks the bill applied (confirm state 1);
     * with save set the bills and invoices are stored, with submit set the invoices go to the
     * issuing queue. issueSource is kept as the invoices' bill source.
     */
    public static void issueInvoice(DynamicObject[] bills, int issueSource, boolean save, boolean submit) {
        List<DynamicObject> invoices = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            DynamicObjectUtil.copyDynamicObject(bill, invoice);
            for (DynamicObject billItem : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                DynamicObjectUtil.copyDynamicObject(billItem, invoice.getDynamicObjectCollection("items").addNew());
            }
            invoice.set("orderno", UUID.next());
            invoice.set("billsource", String.valueOf(issueSource));
            invoice.set("remark", bill.getString("invoiceremark"));
            invoice.set("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
            invoice.set("issuestatus", IssueStatusEnum.none.getCode());
            invoice.set("createtime", new Date());
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            int seq = 1;
            for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
                item.set("seq", seq++);
                item.set("taxamount", item.getBigDecimal("amount").add(item.getBigDecimal("tax")));
                amount = amount.add(item.getBigDecimal("amount"));
                tax = tax.add(item.getBigDecimal("tax"));
            }
            invoice.set("invoiceamount", amount);
            invoice.set("totaltax", tax);
            invoice.set("totalamount", amount.add(tax));
            bill.set("confirmstate", "1");
            if (save) {
                ImcSaveServiceHelper.save(invoice);
                ImcSaveServiceHelper.save(bill);
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation");
                relation.set("sbillno", bill.getString("billno"));
                relation.set("sbillid", bill.getPkValue());
                relation.set("tbillid", invoice.getPkValue());
                ImcSaveServiceHelper.save(relation);
            }
            invoices.add(invoice);
        }
        if (submit) {
            IssueInvoiceMqHelper.submitInvoice2MQ(invoices.toArray(new DynamicObject[0]));
        }
    }
}
