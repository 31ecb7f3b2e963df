package kd.imc.sim.formplugin.redconfirm.op;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Revokes a red-confirmation bill on the tax platform, as the party that entered it.
 */
public class RedConfirmBillRevokeOp {

    /** The bill with the state the platform gave, or unchanged with the platform's refusal as failreason. */
    public static DynamicObject redConfirmBillRevokeMethod(DynamicObject redConfirmBill) {
        String enteringParty = "0".equals(redConfirmBill.getString("enteridentity")) ? redConfirmBill.getString("salertaxno")
                : redConfirmBill.getString("buyertaxno");
        return RedConfirmBillOp.operate(redConfirmBill, "/redconfirm/revoke", "C", enteringParty);
    }
}
