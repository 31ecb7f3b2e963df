// Stand-in for the ERP platform host: its shared cache, an in-process map with lifetimes.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    /** Keeps the value for the given number of seconds. */
    public void put(String key, String value, int timeoutSeconds) {
        entries.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    /** The value under the key while it lives, or null. */
    public String get(String key) {
        Object[] entry = entries.get(key);
        return entry == null || (long) entry[1] < System.currentTimeMillis() ? null : (String) entry[0];
    }

    public void remove(String key) {
        entries.remove(key);
    }

    /** Adds one to the counter under the key and returns the new value. */
    public synchronized long inc(String key) {
        Object[] entry = entries.get(key);
        long next = entry == null ? 1 : Long.parseLong((String) entry[0]) + 1;
        entries.put(key, new Object[]{String.valueOf(next), Long.MAX_VALUE});
        return next;
    }
}
