/*
 * Wraps System.currentTimeMillis, so callers get wall-clock time in milliseconds.
 */
package tools;

public class DateTimeUtils {

    public static long getCurrentTimeMs() {
        return System.currentTimeMillis();
    }
}
