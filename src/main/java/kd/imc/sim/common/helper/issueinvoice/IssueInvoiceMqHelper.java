package kd.imc.sim.common.helper.issueinvoice;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.common.service.IssueInvoiceService;

/**
 * The issuing queue: invoices submitted to it are issued in the order they came.
 */
public class IssueInvoiceMqHelper {

    private static final Queue<DynamicObject> QUEUE = new ConcurrentLinkedQueue<>();

    /** Puts the invoices on the queue and issues what it holds. */
    public static void submitInvoice2MQ(DynamicObject[] invoices) {
        QUEUE.addAll(Arrays.asList(invoices));
        for (DynamicObject invoice = QUEUE.poll(); invoice != null; invoice = QUEUE.poll()) {
            IssueInvoiceService.doIssueInvoice(invoice);
        }
    }
}
