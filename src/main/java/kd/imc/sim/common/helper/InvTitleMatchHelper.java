package kd.imc.sim.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillVo;

/**
 * Buyers' invoice titles (bdm_invtitle: name, tax number, address and phone, bank and account)
 * matched onto pushed bills when the organisation maps titles.
 */
public class InvTitleMatchHelper {

    /** Fills the buyer's address, phone, bank and account the bill lacks from the title of its name. */
    public static void setAsstactInfo(List<BillVo> bills, boolean isOpenTitleMapping) {
        for (BillVo bill : bills) {
            DynamicObject title = isOpenTitleMapping ? title(bill) : null;
            if (title != null) {
                if (isBlank(bill.getBuyerAddressAndTel())) {
                    bill.setBuyerAddressAndTel(title.getString("addr"));
                }
                if (isBlank(bill.getBuyerBankAndAccount())) {
                    bill.setBuyerBankAndAccount(title.getString("bank"));
                }
            }
        }
    }

    /** Fills the buyer's tax number the bill lacks from the title of its name. */
    public static void matchInvTitle(List<BillVo> bills, boolean isOpenTitleMapping) {
        for (BillVo bill : bills) {
            DynamicObject title = isOpenTitleMapping && isBlank(bill.getBuyerTaxpayerId()) ? title(bill) : null;
            if (title != null) {
                bill.setBuyerTaxpayerId(title.getString("taxno"));
            }
        }
    }

    private static DynamicObject title(BillVo bill) {
        return bill.getBuyerName() == null ? null : BusinessDataServiceHelper.loadSingle("bdm_invtitle", "name,taxno,addr,bank",
                new QFilter("name", "=", bill.getBuyerName()).toArray());
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
