/*
 * Process-wide registry that maps event tags to lists of listeners and dispatches events to them.
 * registerListener appends under a tag, and the two removeListener overloads drop one listener or
 * a whole tag. onTouchEvent looks up the list for the event's getTagID and calls each listener's
 * doEvent in registration order, inside one try block.
 */
package manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tools.DLog;
import tools.ExceptionSystem;

public class EventManager {

    public static final String TagID = "EventManager";
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static EventManager ourInstance = new EventManager();

    //监听列表
    private Map<String, List<BaseListener>> listenersMap = new HashMap<>();

    public static EventManager getInstance() {
        return ourInstance;
    }

    private EventManager() {
    }

    /**
     * 加入监听器的列表中
     */
    public void registerListener(String eventTag, BaseListener listener) {
        // Duplicates are not checked: registering the same listener twice under one tag makes it
        // run twice for each event.
        if (listenersMap.containsKey(eventTag)) {
            listenersMap.get(eventTag).add(listener);
        } else {
            List<BaseListener> listenerList = new ArrayList<>();
            listenerList.add(listener);
            listenersMap.put(eventTag, listenerList);
        }
    }

    /**
     * 移去对应事件的监听器
     */
    public void removeListener(String eventTag, BaseListener listener) {
        if (listenersMap.containsKey(eventTag)) {
            // List.remove drops only the first matching entry, and the tag stays mapped even after
            // its list becomes empty.
            listenersMap.get(eventTag).remove(listener);
        }
    }

    /**
     * 移去对应事件的所有监听器
     */
    public void removeListener(String eventTag) {
        if (listenersMap.containsKey(eventTag)) {
            listenersMap.remove(eventTag);
        }
    }

    /**
     * 开始触发事件
     */
    public void onTouchEvent(BaseEvent event) {

        String eventTag = event.getTagID();

        // A tag whose listeners were all removed one by one still passes this check and notifies
        // nobody; only tags never registered, or removed as a whole, are logged as errors.
        if (!listenersMap.containsKey(eventTag)) {
            DLog.e(TagID, "not find " + eventTag + " please register event");
        } else {
            //监听器事件处理
            notifyListeners(event);
        }
    }

    /**
     * 从监听器列表调用执行doEvent()方法
     */
    private void notifyListeners(BaseEvent event) {
        // An exception from any listener ends the loop, so listeners later in the list miss this
        // event; the exception goes to ExceptionSystem instead of reaching the caller.
        try {
            String eventTag = event.getTagID();
            // Registering or removing listeners under this tag from inside doEvent changes the
            // ArrayList while it is being iterated, which makes the iterator throw
            // ConcurrentModificationException; that exception is caught below.
            Iterator<BaseListener> iter = listenersMap.get(eventTag).iterator();
            while (iter.hasNext()) {
                BaseListener listener = iter.next();
                listener.doEvent(event);
            }
        } catch (Exception e) {
            ExceptionSystem.processException("EventManager", e);
            return;
        }
    }

}
