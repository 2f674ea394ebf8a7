/*
 * Event under the tag EventCheckApkEnd, carrying a platInfoMap of string pairs that stays null
 * until a sender fills it.
 */
package game.event;

import java.util.Map;

import manager.BaseEvent;

/**
 * APK版本检查结束
 */
public class EventCheckApkEnd extends BaseEvent {
    public static final String TagID = "EventCheckApkEnd";
    public Map<String, String> platInfoMap = null;

    @Override
    public String getTagID() {
        return TagID;
    }
}
