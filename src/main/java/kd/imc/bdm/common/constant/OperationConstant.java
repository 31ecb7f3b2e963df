package kd.imc.bdm.common.constant;

import kd.bos.entity.operate.result.OperationResult;

/**
 * Reading the outcome of an entity operation.
 */
public class OperationConstant {

    /** The operation's error messages, one a line. */
    public static String getErrorMsg(OperationResult result) {
        return String.join("\n", result.getErrors());
    }
}
