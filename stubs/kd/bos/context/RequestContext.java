// Stand-in for the ERP platform host: who the current request runs as.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    /** Makes the context current on this thread (here there is one context for every thread). */
    public static void copyAndSet(RequestContext context) {
    }

    /** The user the launcher runs requests as. */
    public long getUserId() {
        return 1L;
    }

    /** The data centre (account) and tenant the launcher runs in. */
    public String getAccountId() {
        return "imc-local";
    }

    public String getTenantId() {
        return "imc-tenant";
    }

    /** The organisation the user works in (a request's orgId, as the launcher sets it). */
    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrUserId() {
        return getUserId();
    }
}
