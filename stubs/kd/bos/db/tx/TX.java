// Stand-in for the ERP platform host: opens a transaction on the in-memory store.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }
}
