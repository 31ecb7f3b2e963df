package kd.imc.sim.common.model.invoice;

/**
 * How an invoice is taxed, the value kept in its taxedtype field.
 */
public enum TaxedTypeEnum {

    normal("0"),

    /** Taxed on the amount less the deduction. */
    deduction("2");

    private final String value;

    TaxedTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
