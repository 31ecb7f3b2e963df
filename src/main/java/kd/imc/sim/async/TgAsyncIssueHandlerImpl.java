package kd.imc.sim.async;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DateUtils;

/**
 * Takes the issue results that the invoicing platform calls back with (fields named as the
 * invoice's: billno, invoiceno, issuetime, result) into the invoice.
 */
public class TgAsyncIssueHandlerImpl {

    /** Marks the invoice issued under the number and time of the callback. */
    public void handleTGInvoiceSuccess(JSONObject invoiceJson) {
        DynamicObject invoice = load(invoiceJson);
        invoice.set("invoiceno", invoiceJson.getString("invoiceno"));
        invoice.set("issuetime", DateUtils.stringToDate(invoiceJson.getString("issuetime"), "yyyy-MM-dd HH:mm:ss"));
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoice.set("invoicestatus", "0");
        invoice.set("result", "");
        ImcSaveServiceHelper.save(invoice);
    }

    /** Marks the invoice failed, keeping the reason of the callback. */
    public void handleTGInvoiceFailed(JSONObject invoiceJson) {
        DynamicObject invoice = load(invoiceJson);
        invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
        invoice.set("result", invoiceJson.getString("result"));
        ImcSaveServiceHelper.save(invoice);
    }

    private DynamicObject load(JSONObject invoiceJson) {
        String billNo = invoiceJson.getString("billno");
        DynamicObject invoice = billNo == null ? null : BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "", new QFilter("billno", "=", billNo).toArray());
        if (invoice == null) {
            throw new MsgException(String.format(ResManager.loadKDString("流水号%s的发票不存在", "TgAsyncIssueHandlerImpl_0", "imc-sim-common"), billNo));
        }
        return invoice;
    }
}
