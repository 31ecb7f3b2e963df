package kd.imc.bdm.lqpt.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;

/**
 * Takes an invoice that the tax platform issued into the invoice record.
 */
public class ElectInvoiceUploadService {

    /** Keeps the platform's number (invoiceNo) and time (issueTime) on the invoice, marks it issued and saves it. */
    public void saveIssuedInvoice(DynamicObject invoice, JSONObject issued) {
        invoice.set("invoiceno", issued.getString("invoiceNo"));
        invoice.set("issuetime", DateUtils.stringToDate(issued.getString("issueTime"), "yyyy-MM-dd HH:mm:ss"));
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoice.set("invoicestatus", "0");
        invoice.set("result", "");
        ImcSaveServiceHelper.save(invoice);
    }
}
