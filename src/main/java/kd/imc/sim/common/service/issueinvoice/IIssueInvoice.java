package kd.imc.sim.common.service.issueinvoice;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One issuing channel: sends an invoice to be issued and keeps the outcome on it.
 */
public interface IIssueInvoice {

    void issueInvoice(DynamicObject invoice);
}
