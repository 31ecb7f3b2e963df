package kd.imc.sim.common.vo.openapi;

/**
 * The outcome for one bill number: mark 1 when it may go on, else 0 with the error code and message.
 */
public class ExceptionBillNo {

    private String billNo;

    private Integer mark;

    private String errorCode;

    private String message;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Integer getMark() {
        return mark;
    }

    public void setMark(Integer mark) {
        this.mark = mark;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
