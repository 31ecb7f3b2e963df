package kd.imc.bdm.common.util;

/**
 * Unique numbers for orders and records.
 */
public class UUID {

    /** A new unique number, 32 hexadecimal digits. */
    public static String next() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
