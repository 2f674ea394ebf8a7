/*
 * Event with no data; its tag, returned by getTagID, is the whole message.
 */
package game.event;

import manager.BaseEvent;

/**
 * 退出游戏
 */
public class EventGameExit extends BaseEvent {
    public static final String TagID = "EventGameExit";

    @Override
    public String getTagID() {
        return TagID;
    }
}
