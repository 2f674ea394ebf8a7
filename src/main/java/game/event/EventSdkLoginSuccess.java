/*
 * Event carrying the signed-in user's id and name; both are empty strings by default.
 */
package game.event;

import manager.BaseEvent;

/**
 * SDK登录成功
 */
public class EventSdkLoginSuccess extends BaseEvent {
    public static final String TagID = "EventSdkLoginSuccess";
    public String strUserID = "";
    public String strUserName = "";

    @Override
    public String getTagID() {
        return TagID;
    }
}
