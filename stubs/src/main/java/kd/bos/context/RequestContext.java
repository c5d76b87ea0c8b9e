// Stand-in for the host platform's request context: the current user and language, set by the host.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private String userId = "1";
    private Lang lang = Lang.zh_CN;
    private String accountId = "hbss";

    /**
     * Shared by every thread, unlike the platform's per-thread context.
     */
    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getGlobalSessionId() {
        return "session-" + userId;
    }

    /** The address the client reaches the platform at, from the setting hbss.contextPath. */
    public String getClientFullContextPath() {
        return System.getProperty("hbss.contextPath", "/");
    }
}
