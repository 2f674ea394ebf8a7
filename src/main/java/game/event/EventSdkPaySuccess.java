/*
 * Event with no fields; its tag alone marks a completed payment.
 */
package game.event;

import manager.BaseEvent;

/**
 * 支付成功
 */
public class EventSdkPaySuccess extends BaseEvent {
    public static final String TagID = "EventSdkPaySuccess";

    @Override
    public String getTagID() {
        return TagID;
    }
}
