package kd.imc.sim.common.constant;

/**
 * Red reasons of a red-confirmation bill: the code a business system sends (bill code) and the
 * code kept on the bill.
 */
public enum RedConfirmBillRedReasonEnum {

    SALES_RETURN("1", "02"),

    INVOICE_ERR("2", "01"),

    SERVICE_STOP("3", "03"),

    SALES_DISCOUNT("4", "04");

    private final String billCode;

    private final String code;

    RedConfirmBillRedReasonEnum(String billCode, String code) {
        this.billCode = billCode;
        this.code = code;
    }

    public String getBillCode() {
        return billCode;
    }

    /** The bill's code of the reason a business system sent; null for an unknown one. */
    public static String getCodeByBillCode(String billCode) {
        for (RedConfirmBillRedReasonEnum reason : values()) {
            if (reason.billCode.equals(billCode)) {
                return reason.code;
            }
        }
        return null;
    }

    /** The code a business system uses of the reason kept on a bill; null for an unknown one. */
    public static String getBillCodeByCode(String code) {
        for (RedConfirmBillRedReasonEnum reason : values()) {
            if (reason.code.equals(code)) {
                return reason.billCode;
            }
        }
        return null;
    }
}
