// Stand-in for the ERP platform host: the base of an entity operation's plug-in, which the host runs inside the operation.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    /** Runs on the operation's records before they are stored; a KDBizException fails the operation. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
