/*
 * Built only through createMsg and read through getters; with no setters, a message cannot change
 * after it is made.
 */
package kd.imc.sim.common.vo.openapi;

/**
 * A status message told to the ERP system about one of its orders.
 */
public class SendErpVo {

    private String code;

    private String msg;

    private String taxNo;

    private String billNo;

    /**
     * Copies the four arguments into a new instance as given, without checks, so a null argument
     * gives a null field.
     */
    public static SendErpVo createMsg(String code, String msg, String taxNo, String billNo) {
        SendErpVo vo = new SendErpVo();
        vo.code = code;
        vo.msg = msg;
        vo.taxNo = taxNo;
        vo.billNo = billNo;
        return vo;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public String getBillNo() {
        return billNo;
    }
}
