/*
 * Event with no fields; its tag alone asks for the game screen.
 */
package game.event;

import manager.BaseEvent;

/**
 * 启动游戏界面
 */
public class EventStartGameActivity extends BaseEvent {
    public static final String TagID = "EventStartGameActivity";

    @Override
    public String getTagID() {
        return TagID;
    }
}
