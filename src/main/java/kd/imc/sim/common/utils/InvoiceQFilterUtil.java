package kd.imc.sim.common.utils;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

/**
 * Filters that find invoices.
 */
public class InvoiceQFilterUtil {

    /** The invoice with the number, and with the code when one is given (all-electronic invoices have none). */
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        if (StringUtils.isNotBlank(invoiceCode)) {
            filter.and("invoicecode", "=", invoiceCode);
        }
        return filter;
    }
}
