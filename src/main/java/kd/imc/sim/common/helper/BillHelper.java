package kd.imc.sim.common.helper;

/**
 * States of the bills the sales-invoice app keeps.
 */
public class BillHelper {

    /** The state a new bill starts in: D when it comes from the open platform (source 4), as the open-API services set it, else saved (A). */
    public static String getBillStatusByTableName(String table, String source) {
        return "4".equals(source) ? "D" : "A";
    }
}
