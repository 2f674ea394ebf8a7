/*
 * One null-safe test: true for a null string or one of length zero.
 */
package tools;

public class StringUtils {

    /**
     * null 或空字符串
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
