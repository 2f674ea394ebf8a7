/*
 * Logs an exception with its stack trace under a tag, then shows its localized message as an
 * on-screen tip through SystemCommon.
 */
package tools;

public class ExceptionSystem {

    public static final String TagID = "ExceptionSystem";

    public static void processException(Exception ex) {
        processException(TagID, ex);
    }

    public static void processException(String TAG, Exception ex) {
        DLog.e(TAG, ex.getLocalizedMessage(), ex);

        // This call does not supply a context; the tip appears only if SystemCommon was already
        // given one.
        SystemCommon.getInstance();
        SystemCommon.debugTips(ex.getLocalizedMessage());
    }
}
