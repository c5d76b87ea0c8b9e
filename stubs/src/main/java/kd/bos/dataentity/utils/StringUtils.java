// Stand-in for the host platform's string helpers: emptiness, and mobile number and e-mail formats.
package kd.bos.dataentity.utils;

import java.util.regex.Pattern;

public class StringUtils {
    private static final Pattern MOBILE = Pattern.compile("^(\\+?86-?)?1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    protected StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    /** A value whose text is not blank. */
    public static boolean isNotBlank(Object value) {
        return value != null && isNotBlank(value.toString());
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** A mainland mobile number: 11 digits starting 13 to 19, with an optional +86 prefix. */
    public static boolean isPhoneNumberValid(String text) {
        return text != null && MOBILE.matcher(text.trim()).matches();
    }

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text.trim()).matches();
    }

    /** Null, or a value whose text is blank. */
    public static boolean isBlank(Object value) {
        return value == null || isBlank(value.toString());
    }
}
