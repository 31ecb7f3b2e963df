package kd.imc.sim.formplugin.redconfirm.op;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Refuses a red-confirmation bill on the tax platform, as the party that did not enter it.
 */
public class RedConfirmBillRefuseOp {

    /** The bill with the state the platform gave, or unchanged with the platform's refusal as failreason. */
    public static DynamicObject redConfirmBillRefuseMethod(DynamicObject redConfirmBill) {
        return RedConfirmBillOp.operate(redConfirmBill, "/redconfirm/confirm", "N", RedConfirmBillOp.otherParty(redConfirmBill));
    }
}
