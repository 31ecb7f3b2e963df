package kd.imc.sim.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.service.issueinvoice.IIssueInvoice;
import kd.imc.sim.common.service.issueinvoice.IssueInvoiceFactory;

/**
 * Issues saved invoices through the channel of their type.
 */
public class IssueInvoiceService {

    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceService.class);

    /** Issues the invoice, under a new order number when it has none; a failure is kept on the invoice as failed with its reason. */
    public static void doIssueInvoice(DynamicObject invoice) {
        if (invoice.getString("orderno") == null || invoice.getString("orderno").isEmpty()) {
            invoice.set("orderno", UUID.next());
        }
        try {
            IIssueInvoice issueInvoice = IssueInvoiceFactory.getIssueInvoice(invoice);
            if (issueInvoice == null) {
                throw new IllegalArgumentException(ResManager.loadKDString("没有可开具该发票种类的通道", "IssueInvoiceService_0", "imc-sim-common"));
            }
            issueInvoice.issueInvoice(invoice);
        } catch (RuntimeException e) {
            LOGGER.error("开票失败：" + invoice.getString("orderno"), e);
            invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
            invoice.set("result", e.getMessage());
            ImcSaveServiceHelper.save(invoice);
        }
    }

    /** The tax organisation of a bill: the main organisation of its seller's enterprise. */
    public static void updateTaxOrg(DynamicObject bill) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "id",
                new QFilter("epinfo.number", "=", bill.getString("salertaxno")).and("enterprisemainorg", "=", "1").toArray());
        bill.set("taxorg", org == null ? bill.get("orgid") : org.getPkValue());
    }
}
