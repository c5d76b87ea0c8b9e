// Stand-in for the host platform's string helper: emptiness checks.
package kd.bos.util;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean equals(String one, String other) {
        return one == null ? other == null : one.equals(other);
    }
}
