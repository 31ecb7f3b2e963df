package kd.imc.bdm.common.constant;

/**
 * Audit state of a bill or invoice, the code kept in its billstatus field.
 */
public enum BillStatusEnum {

    /** Made by an interface, so it needs no approval (as BillHelper gives bills from the open platform). */
    NO_APPROVAL_REQUIRED("D");

    private final String code;

    BillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
