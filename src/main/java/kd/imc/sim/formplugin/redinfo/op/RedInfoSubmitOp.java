package kd.imc.sim.formplugin.redinfo.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.common.helper.RedInfoHelper;

/**
 * Submit (btn_submit) of red information sheets: each is uploaded through its device and keeps the number and state it comes back with.
 */
public class RedInfoSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject redInfo : e.getDataEntities()) {
            try {
                RedInfoHelper.setState(redInfo, RedInfoHelper.uploadRedInfo(redInfo));
            } catch (MsgException ex) {
                throw new KDBizException(ex.getMessage());
            }
        }
    }
}
