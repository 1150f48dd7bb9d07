// Stands in for the host platform: the context of the current request (user and login org).
package kd.bos.context;

public class RequestContext {
    /**
     * Shared by all threads here; the platform keeps one per thread.
     */
    private static volatile RequestContext current = new RequestContext(0L, null);
    private final long userId;
    private final Long orgId;

    private RequestContext(long userId, Long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void login(long userId, Long orgId) {
        current = new RequestContext(userId, orgId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public Long getOrgId() {
        return orgId;
    }
}
