/*
 * Event whose isSuccessFlag, false by default, carries the outcome of SDK initialization.
 */
package game.event;

import manager.BaseEvent;

/**
 * SDK初始化结果
 */
public class EventSdkInitSuccess extends BaseEvent {
    public static final String TagID = "EventSdkInitSuccess";
    public boolean isSuccessFlag = false;

    @Override
    public String getTagID() {
        return TagID;
    }
}
