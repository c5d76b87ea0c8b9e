// Stand-in for the host platform's request context: the current user, organisation and language, set by the host.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private String userId = "1";
    private long orgId = 100000L;
    private Lang lang = Lang.zh_CN;
    private String accountId = "hbss";

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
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
