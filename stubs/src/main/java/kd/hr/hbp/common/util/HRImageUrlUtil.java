// Stand-in for the HR base platform's image address helper: a relative image path becomes a full address.
package kd.hr.hbp.common.util;

public class HRImageUrlUtil {
    /** The root that relative image paths are served from; a system property may set it. */
    private static final String IMAGE_ROOT = System.getProperty("hbss.image.root", "/images");

    private HRImageUrlUtil() {
    }

    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")
            || path.startsWith(IMAGE_ROOT + "/")) {
            return path;
        }
        return IMAGE_ROOT + (path.startsWith("/") ? "" : "/") + path;
    }
}
