/*
 * Casts an object to a given class, returning null for null input or for a type mismatch; a
 * mismatch is also logged and shown as a tip.
 */
package tools;

public class DynamicCast {

    public static final String TagID = "DynamicCast";

    public static <T> T DynamicCastClass(Object objectObj, Class<T> tClass) {
        T tObject = null;
        if (objectObj != null) {
            try {
                tObject = tClass.cast(objectObj);
            } catch (ClassCastException ex) {
                String errorMsg = ex.getMessage();
                DLog.eTips(TagID, errorMsg);
            }
        }

        return tObject;
    }

}
