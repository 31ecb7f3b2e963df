package kd.imc.sim.common.constant;

/**
 * What is being checked: a bill waiting for invoicing.
 */
public enum ValidTypeEnum {

    BILL
}
