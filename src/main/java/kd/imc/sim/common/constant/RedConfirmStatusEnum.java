package kd.imc.sim.common.constant;

/**
 * Confirmation states of a red-confirmation bill, as the tax platform gives them.
 */
public enum RedConfirmStatusEnum {

    NO_CONFIRM("01"),

    ALL_CONFIRM("04");

    private final String billCode;

    RedConfirmStatusEnum(String billCode) {
        this.billCode = billCode;
    }

    public String getBillCode() {
        return billCode;
    }

    /** Whether a red invoice may be issued on a bill in this state: none or both parties confirmed it. */
    public static boolean isQuickRedByNumber(String status) {
        return NO_CONFIRM.billCode.equals(status) || ALL_CONFIRM.billCode.equals(status);
    }
}
