/*
 * Writes the platform's answer onto a locally held invoice and saves it, branching on issue type.
 * A blue invoice gets its red-able remainders set to its full amount and quantity, on the header
 * and on each line. A red invoice first updates the blue invoice it names, matched by invoice
 * number, and the red-confirmation bill matched by its infocode. Those writes happen before the
 * red invoice itself is saved, and they rely on the invoice number set at the start.
 */
package kd.imc.bdm.lqpt.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;

/**
 * Takes an invoice that the tax platform issued into the invoice record.
 */
public class ElectInvoiceUploadService {

    /**
     * Keeps the platform's number (invoiceNo) and time (issueTime) on the invoice, marks it issued
     * and saves it. A blue invoice may then be reded for its whole amount; a red one lowers what its
     * blue invoice and blue lines have left (status 3 once nothing is left) and marks its
     * red-confirmation bill issued.
     */
    public void saveIssuedInvoice(DynamicObject invoice, JSONObject issued) {
        // Must run before writeBackBlue, which copies this number onto the red-confirmation bill.
        invoice.set("invoiceno", issued.getString("invoiceNo"));
        // The platform's time must match this pattern to be parsed.
        invoice.set("issuetime", DateUtils.stringToDate(issued.getString("issueTime"), "yyyy-MM-dd HH:mm:ss"));
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        // Every issued invoice, blue or red, is set to status "0" here.
        invoice.set("invoicestatus", "0");
        invoice.set("result", "");
        invoice.set("fileurl", issued.getString("fileUrl"));
        // Any issue type other than the red code, null included, takes the blue branch.
        if (!IssueType.RED_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
            // Amount and quantity are red-able in full at first: an invoice of 100 can later take
            // reds adding up to -100.
            invoice.set("remainredamount", invoice.getBigDecimal("invoiceamount"));
            for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
                item.set("itemremainredamount", item.getBigDecimal("amount"));
                item.set("itemremainrednum", item.getBigDecimal("num"));
            }
        } else {
            writeBackBlue(invoice);
        }
        ImcSaveServiceHelper.save(invoice);
    }

    /**
     * Runs before the red invoice is saved, so the blue invoice and the confirmation bill are
     * updated even if that later save fails.
     */
    private void writeBackBlue(DynamicObject red) {
        // Blue is matched by invoice number alone; when none is found the line updates are skipped
        // but the confirmation bill is still written.
        DynamicObject blue = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "",
                new QFilter("invoiceno", "=", red.getString("originalinvoiceno")).toArray());
        if (blue != null) {
            // The red amount is added, which lowers the remainder only when it is negative: 100 +
            // (-40) leaves 60.
            blue.set("remainredamount", blue.getBigDecimal("remainredamount").add(red.getBigDecimal("invoiceamount")));
            // Status becomes "3" only at exactly zero: 60 + (-60) gives 0; any other result keeps
            // the current status.
            blue.set("invoicestatus", blue.getBigDecimal("remainredamount").signum() == 0 ? "3" : blue.getString("invoicestatus"));
            for (DynamicObject redItem : red.getDynamicObjectCollection("items")) {
                for (DynamicObject blueItem : blue.getDynamicObjectCollection("items")) {
                    // A red line refers to its blue line by primary key; equals is strict, so both
                    // values must be of the same type.
                    if (blueItem.getPkValue().equals(redItem.get("originalinvoiceitemid"))) {
                        blueItem.set("itemremainredamount", blueItem.getBigDecimal("itemremainredamount").add(redItem.getBigDecimal("amount")));
                        // Quantity is adjusted only when both sides have one; the amount above has
                        // no such guard.
                        if (blueItem.getBigDecimal("itemremainrednum") != null && redItem.getBigDecimal("num") != null) {
                            blueItem.set("itemremainrednum", blueItem.getBigDecimal("itemremainrednum").add(redItem.getBigDecimal("num")));
                        }
                    }
                }
            }
            ImcSaveServiceHelper.update(blue);
        }
        // The confirmation bill's number must equal the red invoice's infocode.
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "",
                new QFilter("number", "=", red.getString("infocode")).toArray());
        if (redConfirm != null) {
            redConfirm.set("invoiceno", red.getString("invoiceno"));
            redConfirm.set("issuestatus", IssueStatusEnum.ok.getCode());
            ImcSaveServiceHelper.update(redConfirm);
        }
    }
}
