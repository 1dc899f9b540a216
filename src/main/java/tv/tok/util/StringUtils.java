/*
 * Null-tolerant string checks and conversions, plus an email format check, used across the SDK.
 */
package tv.tok.util;

import java.util.regex.Pattern;

/**
 * Null-safe string helpers.
 */
public class StringUtils {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String emptyToNull(String s) {
        return isEmpty(s) ? null : s;
    }

    public static boolean isValidEmail(String s) {
        // Null counts as invalid instead of failing.
        return s != null && EMAIL.matcher(s).matches();
    }

    public static String format(String format, Object... args) {
        // Formats with the default locale's rules.
        return String.format(format, args);
    }

    /** A name as shown in a header: trimmed, and empty for null. */
    public static String toDisplayText(String s) {
        // Whitespace-only input becomes empty.
        return nullToEmpty(s).trim();
    }
}
