/*
 * Abstract event; the string from getTagID is the key EventManager uses to find the listeners for
 * this event.
 */
package manager;

/**
 * 具体处理事件的抽象基类
 * 所有的自定义事件都必须继承这个类
 */
public abstract class BaseEvent {
    public static final String TagID = "BaseEvent";


    public BaseEvent() {
        super();
    }

    public abstract String getTagID();
}
