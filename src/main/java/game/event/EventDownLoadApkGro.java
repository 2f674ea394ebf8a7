/*
 * Progress event with total and downloaded byte counts, both starting at 0, and an isBegin flag
 * that defaults to false.
 */
package game.event;

import manager.BaseEvent;

/**
 * 下载进度
 */
public class EventDownLoadApkGro extends BaseEvent {
    public static final String TagID = "EventDownLoadApkGro";
    public long apkMaxSize = 0;
    public long apkDownLoadSize = 0;
    public boolean isBegin = false;

    @Override
    public String getTagID() {
        return TagID;
    }
}
