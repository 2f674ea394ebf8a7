/*
 * Event carrying the payment request fields as a HashMap of strings, which stays null until a
 * sender sets it.
 */
package game.event;

import java.util.HashMap;

import manager.BaseEvent;

/**
 * 支付请求
 */
public class EventSdkPayRequest extends BaseEvent {
    public static final String TagID = "EventSdkPayRequest";
    public HashMap<String, String> info = null;

    @Override
    public String getTagID() {
        return TagID;
    }
}
