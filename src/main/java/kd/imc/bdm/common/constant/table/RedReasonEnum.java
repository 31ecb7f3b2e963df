package kd.imc.bdm.common.constant.table;

import java.util.ArrayList;
import java.util.List;

/**
 * Red reasons of a red invoice, the code kept in its redreason field.
 */
public enum RedReasonEnum {

    SALES_RETURN("1"),

    INVOICE_ERR("2"),

    SERVICE_STOP("3"),

    SALES_DISCOUNT("4");

    private final String typeCode;

    RedReasonEnum(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public static List<String> getAllTypeCode() {
        List<String> codes = new ArrayList<>();
        for (RedReasonEnum reason : values()) {
            codes.add(reason.typeCode);
        }
        return codes;
    }
}
