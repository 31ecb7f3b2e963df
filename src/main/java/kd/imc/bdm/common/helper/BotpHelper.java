package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Links between bills and the receivables (AR) they were pushed from.
 */
public class BotpHelper {

    /** Marks each bill as not pushed from a receivable (source type A: the open API), unless it says otherwise. */
    public static void dealPushArFields(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            if (bill.getString("billsourcetype").isEmpty()) {
                bill.set("billsourcetype", "A");
            }
        }
    }
}
