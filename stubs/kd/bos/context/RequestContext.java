// Stand-in for the ERP platform host: who the current request runs as.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    /** The user the launcher runs requests as. */
    public long getUserId() {
        return 1L;
    }

    public long getCurrUserId() {
        return getUserId();
    }
}
