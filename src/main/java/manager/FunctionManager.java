/*
 * Lazily created singleton: the first getInstance call constructs it and runs init once, and init
 * has an empty body.
 */
package manager;

public class FunctionManager {
    private static final String TagID = "FunctionManager";

    private static FunctionManager ourInstance;

    public static FunctionManager getInstance() {
        if(ourInstance == null){
            ourInstance = new FunctionManager();
            ourInstance.init();
        }
        return ourInstance;
    }

    private void init() {

    }

    private FunctionManager() {
    }
}
