package kd.imc.sim.common.constant;

/**
 * What is being checked: a bill waiting for invoicing, or one whose amounts are already split as an invoice's.
 */
public enum ValidTypeEnum {

    BILL,

    INVOICE
}
