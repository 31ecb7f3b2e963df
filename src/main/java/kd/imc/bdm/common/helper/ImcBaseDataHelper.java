package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * Filters of the base data an organisation may use.
 */
public class ImcBaseDataHelper {

    /** Operators (bdm_operator_info) of the organisation, and those shared by all. */
    public static QFilter getOperatorFilter(long orgId) {
        return new QFilter("org", "=", orgId).or("org", "is null", null);
    }

    /** Red-confirmation bills (sim_red_confirm_bill) of the organisation. */
    public static QFilter getRedConfirmFilter(long orgId) {
        return new QFilter("org", "=", orgId);
    }

    /** Invoice-type rules (bdm_invoicetype_manage) of the organisation, and those shared by all. */
    public static QFilter getInvoiceTypeManage(long orgId) {
        return new QFilter("org", "=", orgId).or("org", "is null", null);
    }

    /** Goods (bdm_goods_info) of the organisation, and those shared by all. */
    public static QFilter getGoodsInfoFilter(Long orgId) {
        return new QFilter("org", "=", orgId).or("org", "is null", null);
    }

    public static QFilter getGoodsInfoFilter(String orgId) {
        return getGoodsInfoFilter(Long.valueOf(orgId));
    }
}
