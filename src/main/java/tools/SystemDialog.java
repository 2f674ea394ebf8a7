/*
 * Shows alert dialogs with a message, a title and one or two buttons through a single shared
 * instance. Every showDialog overload passes its text and listeners to the Context overload, which
 * builds and shows the AlertDialog. The dialog's host is the stored mAppContext, so
 * getInstance(Context) or setAppContext must first be given a context that can host a window, such
 * as an Activity. If no context is stored, the convenience methods do nothing.
 */
package tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class SystemDialog {
    private static SystemDialog ourInstance = null;
    private static final String TagID = "SystemDialog";

    /**
     * The dialog host for every overload without a Context argument; it is replaced by each
     * getInstance(Context) and setAppContext call.
     */
    private static Context mAppContext = null;

    /**
     * 获取单例
     *
     * @return
     */
    public static SystemDialog getInstance() {
        if (ourInstance == null) {
            ourInstance = new SystemDialog();
        }
        return ourInstance;
    }

    /**
     * 获取单例,需要设置
     *
     * @param context
     * @return
     */
    public static SystemDialog getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new SystemDialog(context);
            Log.i(TagID, "SystemDialog Init End");
        }

        // Stores the caller's context as is on every call. This overrides the application context
        // the constructor set, so an Activity passed here becomes the dialog host.
        mAppContext = context;
        return ourInstance;
    }

    /**
     * Lets callers switch the host, for example to the Activity now in front, without going
     * through getInstance.
     */
    public void setAppContext(Context context) {
        mAppContext = context;
    }

    private SystemDialog() {
    }

    private SystemDialog(Context context) {
        // Replaced straight after construction, because getInstance(Context) stores the raw
        // context next.
        mAppContext = context.getApplicationContext();
    }


    public void showDialog(String strMessage) {
        if (mAppContext != null) {
            String strTitle = "温馨提示";
            String strBtName = "确认";
            // Uses a fixed title and button text, and the button only dismisses the dialog.
            showDialog(strMessage, strTitle, strBtName, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }

    public void showErrorDialog(String strMessage) {
        // A null callback means the button only dismisses the dialog.
        showErrorDialog(strMessage, null);
    }

    public void showErrorDialog(String strMessage, final SystemDialogInterface callBack) {
        if (mAppContext != null) {
            String strTitle = "错误提示";
            String strBtName = "确认";
            showDialog(strMessage, strTitle, strBtName, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (callBack != null) {
                        // Runs after the dismiss, so the callback sees the dialog already closed.
                        callBack.onClick();
                    }
                }
            });
        }
    }

    /**
     * 显示对话框
     *
     * @param strMessage
     * @param strTitle
     * @param strPositive
     * @param okClickListener
     */
    public void showDialog(String strMessage, String strTitle, String strPositive,
                           DialogInterface.OnClickListener okClickListener) {
        // Passes null for the negative button text and listener.
        showDialog(mAppContext, strMessage, strTitle, strPositive, okClickListener, null, null);
    }

    /**
     * 显示对话框
     *
     * @param strMessage
     * @param strTitle
     * @param strPositive
     * @param okClickListener
     */
    public void showDialog(String strMessage, String strTitle, String strPositive,
                           DialogInterface.OnClickListener okClickListener,
                           String strNegative,
                           DialogInterface.OnClickListener cancelClickListener) {
        showDialog(mAppContext, strMessage, strTitle, strPositive, okClickListener, strNegative, cancelClickListener);
    }

    public void showDialog(Context context, String strMessage, String strTitle, String strPositive,
                           DialogInterface.OnClickListener okClickListener,
                           String strNegative,
                           DialogInterface.OnClickListener cancelClickListener) {
        // Showing an AlertDialog needs a context that can host a window, such as an Activity. A
        // finished Activity has none, so nothing is shown on it.
        if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
            return;
        }
        // The builder styles the dialog from the given context, so the host must be one that can
        // show windows.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(strMessage);
        builder.setTitle(strTitle);
        builder.setPositiveButton(strPositive, okClickListener);
        builder.setNegativeButton(strNegative, cancelClickListener);
        builder.create().show();
    }

    /**
     * Callback for the error dialog's confirm button; it receives no dialog or button arguments.
     */
    public interface SystemDialogInterface {
        void onClick();
    }
}
