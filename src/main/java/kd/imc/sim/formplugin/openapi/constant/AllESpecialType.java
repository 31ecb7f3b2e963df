/*
 * String constants for two-digit special type codes; the comment documents 06 as real estate
 * leasing.
 */
package kd.imc.sim.formplugin.openapi.constant;

public class AllESpecialType {

    /**
     * 房地产租赁
     */
    public static final String ESTATE_LEASE = "06";
    public static final String BUILD = "03";

    public static final String ESTATE_SALE = "05";
}
