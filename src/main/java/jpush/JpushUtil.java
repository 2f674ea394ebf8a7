/*
 * Blank check: whitespace that trim removes counts as empty, unlike StringUtils.isEmpty.
 */
package jpush;

public class JpushUtil {

    /**
     * null 或只有空白
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
