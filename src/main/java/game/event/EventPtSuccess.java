/*
 * Event carrying the platform information as a HashMap of strings, which stays null until a sender
 * sets it.
 */
package game.event;

import java.util.HashMap;

import manager.BaseEvent;

/**
 * 平台信息获取成功
 */
public class EventPtSuccess extends BaseEvent {
    public static final String TagID = "EventPtSuccess";
    public HashMap<String, String> platInfoMap = null;

    @Override
    public String getTagID() {
        return TagID;
    }
}
