package kd.imc.bdm.common.dto;

/**
 * How far a pushed bill is checked: fully when it is to be issued automatically.
 */
public class BillCheckProcessDto {

    private final boolean autoInvoice;

    public BillCheckProcessDto(boolean autoInvoice) {
        this.autoInvoice = autoInvoice;
    }

    public boolean isAutoInvoice() {
        return autoInvoice;
    }
}
