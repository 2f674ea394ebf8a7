/*
 * Runs the start-up screen that shows an update download and then hands over to GameActivity.
 * onCreate inflates views by resource name, subscribes two listeners to EventManager, sets up the
 * dialog, update and platform-info helpers with this activity, and starts PlatformInfoUtils. After
 * that the screen is driven by events: download-progress events update the bar and label, and a
 * start-game event opens GameActivity and finishes this one. onDestroy removes the same two
 * listener objects, so EventManager no longer reaches this activity.
 */
package game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import game.event.EventDownLoadApkGro;
import game.event.EventSdkInitSuccess;
import game.event.EventStartGameActivity;

import manager.BaseEvent;
import manager.BaseListener;
import manager.EventManager;

import tools.DLog;
import tools.DynamicCast;
import tools.SystemCommon;
import tools.SystemDialog;

public class MainActivity extends Activity
{
    /**
     * Static, so it outlives any single activity; in this file only CallSDKInitListener reads it,
     * and it must be true there before PlatformInfoUtils is started again.
     */
    public static boolean isBeginInit = false;
    private final String TAG = "MainActivity";
    private TextView mMessageView;
    private ProgressBar mProgressbar;
    private RelativeLayout mDownLoadLayout;
    /**
     * Kept as fields so onDestroy can remove exactly the instances that initEvent registered.
     */
    private final BaseListener mStartGameListener = new CallStartGameActivityListener();
    private final BaseListener mDownLoadListener = new CallDownLoadApkListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DLog.i(TAG, "-----------------MainActivity Begin-------------------");
        // Keeps the display on while this window is shown, including during a download.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        // Layout and views are looked up by name at run time, so they must exist under these names
        // in this package's resources.
        setContentView(getResources().getIdentifier("activity_main", "layout", getPackageName()));
        mMessageView = findViewById(getResources().getIdentifier("download_message", "id", getPackageName()));
        mProgressbar = findViewById(getResources().getIdentifier("download_progress", "id", getPackageName()));
        mDownLoadLayout = findViewById(getResources().getIdentifier("relayout_download", "id", getPackageName()));
        // Registration comes before the helper setup and PlatformInfoUtils.start, so any event
        // those raise here already finds these listeners.
        initEvent();
        SystemDialog.getInstance(this);
        SystemCommon.getInstance(this);
        UpdateApkUtils.getInstance(this);
        UpdateSoUtils.getInstance(this);
        PlatformInfoUtils.getInstance().start();
    }

    public void registerEvent(String tagID, BaseListener listener) {
        // Gives the listener a reference to this activity before EventManager can call it.
        listener.setParentObj(this);
        EventManager.getInstance().registerListener(tagID, listener);
    }

    /**
     * Not a view touch handler: it only forwards a BaseEvent to EventManager for dispatch.
     */
    public void onTouchEvent(BaseEvent baseEvent) {
        EventManager.getInstance().onTouchEvent(baseEvent);
    }

    public void initEvent() {
        registerEvent(EventStartGameActivity.TagID, mStartGameListener);
        registerEvent(EventDownLoadApkGro.TagID, mDownLoadListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        EventManager.getInstance().removeListener(EventStartGameActivity.TagID, mStartGameListener);
        EventManager.getInstance().removeListener(EventDownLoadApkGro.TagID, mDownLoadListener);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back, so it cannot close this screen; every other key gets the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    class CallStartGameActivityListener extends BaseListener
    {
        @Override
        public String getTagID() {
            return "CallStartGameActivityListener";
        }

        @Override
        public void doEvent(BaseEvent baseEvent) {
            // Finishing after the start means Back from the game does not return to this screen.
            Intent mainIntent = new Intent(MainActivity.this, GameActivity.class);
            MainActivity.this.startActivity(mainIntent);
            MainActivity.this.finish();
        }
    }

    class CallGameExitListener extends BaseListener
    {
        @Override
        public String getTagID() {
            return "CallGameExitListener";
        }

        @Override
        public void doEvent(BaseEvent baseEvent) {
            MainActivity.this.finish();
        }
    }

    class CallDownLoadApkListener extends BaseListener
    {
        @Override
        public String getTagID() {
            return "CallDownLoadApkListener";
        }

        @Override
        public void doEvent(BaseEvent baseEvent) {
            EventDownLoadApkGro event = DynamicCast.DynamicCastClass(baseEvent, EventDownLoadApkGro.class);
            if (event != null) {
                long maxSize = event.apkMaxSize;
                long nowSize = event.apkDownLoadSize;
                // Only an event flagged isBegin shows the layout and sets the maximum; later
                // events just move the bar, so a begin event has to arrive first.
                if (event.isBegin) {
                    mDownLoadLayout.setVisibility(View.VISIBLE);
                    // Sizes are narrowed to int for the ProgressBar while the label uses the long
                    // values, e.g. 1048576 of 4194304 shows 1048576/4194304 with the bar at one
                    // quarter.
                    mProgressbar.setMax((int) maxSize);
                }
                mProgressbar.setProgress((int) nowSize);
                String msg = nowSize + "/" + maxSize;
                mMessageView.setText(msg);
            }
        }
    }

    class CallSDKInitListener extends BaseListener
    {
        @Override
        public String getTagID() {
            return "CallSDKInitListener";
        }

        @Override
        public void doEvent(BaseEvent baseEvent) {
            EventSdkInitSuccess event = DynamicCast.DynamicCastClass(baseEvent, EventSdkInitSuccess.class);
            // Starts PlatformInfoUtils only for an EventSdkInitSuccess with isSuccessFlag set
            // while isBeginInit is true; any other event or state does nothing.
            if (event != null && event.isSuccessFlag && MainActivity.isBeginInit) {
                PlatformInfoUtils.getInstance().start();
            }
        }
    }
}
