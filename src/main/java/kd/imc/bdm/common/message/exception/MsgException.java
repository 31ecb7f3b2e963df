package kd.imc.bdm.common.message.exception;

/**
 * A business failure with the error code and message to hand back to the caller.
 */
public class MsgException extends RuntimeException {

    private final String errorCode;

    private final String errorMsg;

    public MsgException(String errorMsg) {
        this(null, errorMsg);
    }

    public MsgException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
