// Stand-in for the platform: the request context (one global context: current user, org, user agent).
package kd.bos.context;

public class RequestContext {
    /**
     * All threads share this one instance, unlike the platform, whose get() gives each request its
     * own context.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;
    private long orgId;
    private String userAgent;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
