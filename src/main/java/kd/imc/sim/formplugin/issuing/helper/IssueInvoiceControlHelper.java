package kd.imc.sim.formplugin.issuing.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

/**
 * Turns bills waiting for invoicing (sim_original_bill) into invoices and issues them.
 */
public class IssueInvoiceControlHelper {

    /**
     * Makes unissued blue invoices of the bills, with their details as lines and the amounts
     * summed: one a bill, or with merge one for the bills of the same seller, buyer and invoice type. Each
     * invoice is linked to its bills (sim_bill_inv_relation), the bills are marked applied (confirm
     * state 1), and the invoices go to the issuing queue. A bill already applied is an error with
     * checkApplied, and left out without it; issueSource is kept as the invoices' bill source, and buyer type 4 marks them made from bills.
     */
    public static void issueInvoice(DynamicObject[] bills, int issueSource, boolean checkApplied, boolean merge) {
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            if (!"0".equals(bill.getString("confirmstate"))) {
                if (!checkApplied) {
                    continue;
                }
                throw new MsgException(String.format(ResManager.loadKDString("单据[%s]已申请开票", "IssueInvoiceControlHelper_0", "imc-sim-formplugin"),
                        bill.getString("billno")));
            }
            String key = merge ? bill.getString("salertaxno") + "|" + bill.getString("buyertaxno") + "|" + bill.getString("buyername") + "|" + bill.getString("invoicetype") : bill.getString("billno");
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(bill);
        }
        List<DynamicObject> invoices = new ArrayList<>(groups.size());
        for (List<DynamicObject> group : groups.values()) {
            DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            DynamicObjectUtil.copyDynamicObject(group.get(0), invoice);
            for (DynamicObject bill : group) {
                for (DynamicObject billItem : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                    DynamicObjectUtil.copyDynamicObject(billItem, invoice.getDynamicObjectCollection("items").addNew());
                }
            }
            invoice.set("orderno", UUID.next());
            invoice.set("billsource", String.valueOf(issueSource));
            invoice.set("remark", group.get(0).getString("invoiceremark"));
            invoice.set("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
            invoice.set("buyertype", "4");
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
            ImcSaveServiceHelper.save(invoice);
            for (DynamicObject bill : group) {
                bill.set("confirmstate", "1");
                ImcSaveServiceHelper.save(bill);
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation");
                relation.set("sbillno", bill.getString("billno"));
                relation.set("sbillid", bill.getPkValue());
                relation.set("tbillid", invoice.getPkValue());
                ImcSaveServiceHelper.save(relation);
            }
            invoices.add(invoice);
        }
        IssueInvoiceMqHelper.submitInvoice2MQ(invoices.toArray(new DynamicObject[0]));
    }
}
