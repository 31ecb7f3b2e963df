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

    /** A batch number: the time to the millisecond and three random digits. */
    public static String getBatchNumber() {
        return new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date())
                + String.format("%03d", java.util.concurrent.ThreadLocalRandom.current().nextInt(1000));
    }
}
