/*
 * Base for event receivers. EventManager calls doEvent for each event whose tag matches the tag
 * this listener was registered under, and parentObj records the object that registered it.
 */
package manager;

/**
 * 事件监听者抽象类，所有需要接收处理事件的类都必须监听这个类
 * 如果接收器需要得到响应的返回值必须支持 BaseListener，
 */
public abstract class BaseListener {
    public static final String TagID = "BaseListener";
    /**
     * Stays null until the one-argument constructor or BaseFunction.registerEvent sets it.
     */
    private Object parentObj = null;

    public BaseListener() {
    }

    public BaseListener(Object p) {
        setParentObj(p);
    }

    public Object getParentObj() {
        return parentObj;
    }

    public void setParentObj(Object parentObj) {
        this.parentObj = parentObj;
    }

    public abstract String getTagID();

    public abstract void doEvent(BaseEvent event);

    public void onTouchEvent(BaseEvent event) {
        EventManager.getInstance().onTouchEvent(event);
    }


}
