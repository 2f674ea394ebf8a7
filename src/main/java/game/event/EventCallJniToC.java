/*
 * Event with a numeric Code (default 0) and string CodeParams (default null), identified through
 * getTagID by TagID.
 */
package game.event;

import java.util.HashMap;

import manager.BaseEvent;

/**
 * 发给C++的事件，由 JniUtils.CallJniListener 转交 callJni
 */
public class EventCallJniToC extends BaseEvent {
    public static final String TagID = "EventCallJniToC";
    public int Code = 0;
    public HashMap<String, String> CodeParams = null;

    @Override
    public String getTagID() {
        return TagID;
    }
}
