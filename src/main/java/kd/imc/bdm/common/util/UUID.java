package kd.imc.bdm.common.util;

/**
 * Unique numbers for orders and records.
 */
public class UUID {

    /** A new unique number, 32 hexadecimal digits. */
    public static String next() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /** A new unique number for an order, as next gives it. */
    public static String randomUUID() {
        return next();
    }
}
