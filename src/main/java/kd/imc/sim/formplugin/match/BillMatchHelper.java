package kd.imc.sim.formplugin.match;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.dto.BillVo;

/**
 * Fills what a pushed bill leaves to the organisation's rules: the drawer, payee and reviewer, and
 * the invoice type.
 */
public class BillMatchHelper {

    private static final String[] PEOPLE = {"drawer", "payee", "reviewer"};

    /**
     * The organisation's first drawer strategy, else the default: its "drawerstrategy" says for
     * drawer, payee and reviewer in turn whether the bill's own value stays (1) or the strategy's is
     * taken (2).
     */
    public void matchDrawer(DynamicObject bill, DynamicObject[] strategies, DynamicObject defaultStrategy) {
        DynamicObject strategy = strategies.length > 0 ? strategies[0] : defaultStrategy;
        String[] flags = strategy.getString("drawerstrategy").split(",");
        for (int i = 0; i < PEOPLE.length && i < flags.length; i++) {
            if ("2".equals(flags[i])) {
                bill.set(PEOPLE[i], strategy.getString(PEOPLE[i]));
            }
        }
    }

    /** A bill without an invoice type gets that of the organisation's first invoice-type rule. */
    public void matchInvoiceType(BillVo bill, DynamicObject[] invoiceTypeManage) {
        if (StringUtils.isBlank(bill.getInvoiceType()) && invoiceTypeManage.length > 0) {
            bill.setInvoiceType(invoiceTypeManage[0].getString("invoicetype"));
        }
    }

    /** Marks the bills' matching state (0: matched when pushed). */
    public void matchAll(List<DynamicObject> bills, String matchStatus) {
        for (DynamicObject bill : bills) {
            bill.set("matchstatus", matchStatus);
        }
    }
}
