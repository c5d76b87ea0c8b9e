// Stand-in for the host platform's url service: the address the client reaches the platform at.
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    private UrlService() {
    }

    /** The client context path without its trailing slash. */
    public static String getDomainContextUrl() {
        String path = RequestContext.get().getClientFullContextPath();
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
