package kd.imc.bdm.common.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Values shared across the cluster for a time, in the host's customRegion cache.
 */
public class CacheHelper {

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
    }

    /** Keeps the value under the key for the given number of seconds. */
    public static void put(String key, String value, int timeoutSeconds) {
        cache().put(key, value, timeoutSeconds);
    }

    /** The value kept under the key, or null when none lives. */
    public static String get(String key) {
        return cache().get(key);
    }

    public static void remove(String key) {
        cache().remove(key);
    }
}
