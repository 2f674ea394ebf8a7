/*
 * Base for features that subscribe to events during construction. The constructor calls the
 * subclass's initEvent, which can use registerEvent to make this object the listener's parent and
 * add the listener to the shared EventManager.
 */
package manager;

import tools.DLog;

/**
 * 功能抽象基类，构造时通过 initEvent() 注册所需的事件监听器
 */
public abstract class BaseFunction {
    public static final String TagID = "BaseFunction";

    public BaseFunction() {
        super();
        DLog.d(TagID, "BaseFunction cont");
        // Called from the base constructor, so subclass field initializers have not yet run when
        // initEvent executes.
        initEvent();
    }

    public void registerEvent(String EventTag, BaseListener Listener) {
        Listener.setParentObj(this); //设置父对象
        EventManager.getInstance().registerListener(EventTag, Listener);
    }

    public abstract void initEvent();

    public void onTouchEvent(BaseEvent event) {
        EventManager.getInstance().onTouchEvent(event);
    }


}
