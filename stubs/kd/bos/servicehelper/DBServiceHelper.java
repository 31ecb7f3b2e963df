// Stand-in for the ERP platform host: ids from the in-memory store's sequence.
package kd.bos.servicehelper;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return DataStore.genId();
    }
}
