// Stand-in for the HR base platform's string helpers.
package kd.hr.hbp.common.util;

public class HRStringUtils {
    private HRStringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The items joined with the separator. */
    public static String arrayToString(Object[] items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                text.append(separator);
            }
            text.append(items[i]);
        }
        return text.toString();
    }

    /** The parts of the text between the separators (taken literally); empty parts are dropped. */
    public static String[] split(String text, String separator) {
        if (text == null) {
            return null;
        }
        return java.util.Arrays.stream(text.split(java.util.regex.Pattern.quote(separator)))
            .filter(part -> !part.isEmpty()).toArray(String[]::new);
    }

    public static boolean startsWithIgnoreCase(String text, String prefix) {
        return text != null && prefix != null && text.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
