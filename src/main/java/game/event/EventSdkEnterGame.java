/*
 * Event carrying the chosen serverId, an empty string by default, under its own tag.
 */
package game.event;

import manager.BaseEvent;

/**
 * 进入游戏（选服）
 */
public class EventSdkEnterGame extends BaseEvent {
    public static final String TagID = "EventSdkEnterGame";
    public String serverId = "";

    @Override
    public String getTagID() {
        return TagID;
    }
}
