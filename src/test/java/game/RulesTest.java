/*
 * Checks three things under Robolectric: how PlatformInfoUtils turns a platform reply into its
 * platform map, how SystemCommon orders version strings, and how EventManager hands events to
 * listeners. The parse helper wraps a conf object, and an optional line, in a reply with status 1.
 * It feeds that reply to parseVersionInfo and returns the resulting map. The conf helper stores
 * android_info as JSON text, which is the shape every reply here uses. The parser, SystemCommon
 * and EventManager are all reached as singletons, so each test starts from AppHarness.restartApp
 * in setUp.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import manager.BaseEvent;
import manager.BaseListener;
import manager.EventManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tools.SystemCommon;

/** The rules the jobs rest on: the platform reply, version order, event dispatch. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.restartApp();
    }

    private static Map<String, String> parse(JSONObject conf, String line) throws Exception {
        // start() runs on every call, so a test that parses twice never relies on the earlier
        // parse having started the singleton.
        PlatformInfoUtils.getInstance().start();
        JSONObject data = new JSONObject().put("conf", conf);
        // With a null line, "line" is left out of data; baseInfoAndTheSpidChannelOverride uses
        // this to see data_main_line fall back to "tel".
        if (line != null) {
            data.put("line", line);
        }
        // Asserting true here makes a refused reply fail the calling test at once, before the map
        // is read.
        assertTrue(PlatformInfoUtils.getInstance().parseVersionInfo(new JSONObject().put("status", 1).put("data", data)));
        return PlatformInfoUtils.getInstance().getPlatformMap();
    }

    private static JSONObject conf(JSONObject androidInfo) throws Exception {
        // android_info goes in as a JSON string rather than a nested object, so the parser must
        // parse it a second time; the channel entries use the same double encoding.
        return new JSONObject().put("android_info", androidInfo.toString());
    }

    @Test
    public void baseInfoAndTheSpidChannelOverride() throws Exception {
        JSONObject info = new JSONObject().put("android_cocos2d_version", "3.0").put("android_chunkres_url", "c0")
                .put("android_quiet_update", "1");
        // Reply keys are renamed on the way into the map, for example android_cocos2d_version to
        // conf_cocos2d_version and android_chunkres_url to chunkres_url. driver_type and
        // exitcallback appear in the map although the reply never holds them.
        Map<String, String> map = parse(conf(info), "cnc");
        assertEquals("3.0", map.get("conf_cocos2d_version"));
        assertEquals("c0", map.get("chunkres_url"));
        assertEquals("1", map.get("quiet_update"));
        assertEquals("cnc", map.get("data_main_line"));
        assertEquals("Android", map.get("driver_type"));
        assertEquals("true", map.get("exitcallback"));

        JSONObject channel = new JSONObject().put("android_channel_info",
                new JSONObject().put("android_cocos2d_version", "3.1").toString());
        // Key "1001" equals the app's spid string, so that channel's 3.1 replaces the base 3.0.
        // Key "2002" matches no spid, so its chunkres_url "other" is ignored and c0 stays.
        map = parse(conf(info).put("1001", channel).put("2002", new JSONObject().put("android_channel_info",
                new JSONObject().put("android_chunkres_url", "other").toString())), null);
        assertEquals("3.1", map.get("conf_cocos2d_version"));
        assertEquals("c0", map.get("chunkres_url"));
        assertEquals("tel", map.get("data_main_line"));
    }

    @Test
    public void entriesForThisApkVersionAreTaken() throws Exception {
        // The app's apk version is 1.0.0, so only the 1.0.0 entries of each array apply; the 0.9.0
        // entries must be passed over.
        JSONObject info = new JSONObject().put("android_cocos2d_version", "3.0")
                .put("client_version", new JSONArray()
                        .put(new JSONObject().put("apk_version", "0.9.0").put("version", "9"))
                        .put(new JSONObject().put("apk_version", "1.0.0").put("version", "15")))
                .put("chunkres_url_array", new JSONArray()
                        .put(new JSONObject().put("version", "0.9.0").put("url", "c9"))
                        .put(new JSONObject().put("version", "1.0.0").put("url", "c1")))
                .put("lib_version_array", new JSONArray()
                        .put(new JSONObject().put("apk_version", "0.9.0").put("version", "7").put("url", "l9"))
                        .put(new JSONObject().put("apk_version", "1.0.0").put("version", "").put("url", "empty"))
                        .put(new JSONObject().put("apk_version", "1.0.0").put("version", "3").put("url", "l1")));
        Map<String, String> map = parse(conf(info), null);
        // The matching client_version entry replaces the plain 3.0 with the apk version and that
        // entry's version, joined by "|".
        assertEquals("1.0.0|15", map.get("conf_cocos2d_version"));
        assertEquals("c1", map.get("chunkres_url"));
        assertEquals("1.0.0", map.get("lib_apk_version_name"));
        // Of the two lib entries for 1.0.0, the one with an empty version is skipped, so version 3
        // with url l1 is taken.
        assertEquals("3", map.get("libversion_name"));
        assertEquals("l1", map.get("libversion_url"));
    }

    @Test
    public void serverListUrlSwitchesOnlyForThisVersion() throws Exception {
        PlatformInfoUtils platform = PlatformInfoUtils.getInstance();
        // android_spversion 0.9.0 is not this apk's 1.0.0, so mServerInfoURL keeps the harness
        // default; only the 1.0.0 conf on the next parse switches it to "new".
        parse(conf(new JSONObject().put("android_spversion", "0.9.0").put("android_spserverlisturl", "old")), null);
        assertEquals(AppHarness.BASE + "serverlist.json", AppHarness.getField(platform, "mServerInfoURL"));
        parse(conf(new JSONObject().put("android_spversion", "1.0.0").put("android_spserverlisturl", "new")), null);
        assertEquals("new", AppHarness.getField(platform, "mServerInfoURL"));
    }

    @Test
    public void replyWithStatusZeroIsRefused() throws Exception {
        JSONObject reply = new JSONObject().put("status", 0).put("data",
                new JSONObject().put("conf", conf(new JSONObject().put("apkversion_name", "9.0.0"))));
        // The payload is otherwise well formed, so status 0 alone causes the refusal.
        assertFalse(PlatformInfoUtils.getInstance().parseVersionInfo(reply));
        // A refused reply puts none of its keys into the map.
        assertNull(PlatformInfoUtils.getInstance().getPlatformMap().get("apkversion_name"));
    }

    @Test
    public void versionOrder() {
        // The call is true only when the second version is newer than the first. Parts compare as
        // numbers, so 1.10.0 beats 1.2.9, and equal strings give false.
        assertTrue(SystemCommon.checkVersionString("1.0.0", "1.0.1"));
        assertTrue(SystemCommon.checkVersionString("1.2.9", "1.10.0"));
        assertFalse(SystemCommon.checkVersionString("1.0.0", "1.0.0"));
        assertFalse(SystemCommon.checkVersionString("1.1.0", "1.0.9"));
        // A version that extends another counts as newer: 1.0 is older than 1.0.1 but not the
        // reverse. A null current version is older than "1".
        assertTrue(SystemCommon.checkVersionString("1.0", "1.0.1"));
        assertFalse(SystemCommon.checkVersionString("1.0.1", "1.0"));
        assertTrue(SystemCommon.checkVersionString(null, "1"));
    }

    @Test
    public void eventsReachTheirListenersInOrderAndAnUnregisteredTagIsDropped() {
        List<String> seen = new ArrayList<>();
        for (String name : new String[] {"first", "second"}) {
            // Both listeners share the event tag "RuleEvent" but have distinct tag ids, so one
            // event tag holds several listeners.
            EventManager.getInstance().registerListener("RuleEvent", new BaseListener() {
                @Override
                public String getTagID() {
                    return name;
                }

                @Override
                public void doEvent(BaseEvent event) {
                    seen.add(name);
                }
            });
        }
        EventManager.getInstance().onTouchEvent(event("RuleEvent"));
        // Listeners are called in the order they were registered.
        assertEquals(List.of("first", "second"), seen);

        // A tag with no listeners reaches nobody and is logged under "Legend" rather than raising.
        EventManager.getInstance().onTouchEvent(event("Nobody"));
        assertEquals(2, seen.size());
        assertTrue(AppHarness.logged("Legend", "not find Nobody please register event"));
    }

    /**
     * Builds an event that carries nothing but a tag id, which is all dispatch looks at.
     */
    private static BaseEvent event(String tag) {
        return new BaseEvent() {
            @Override
            public String getTagID() {
                return tag;
            }
        };
    }
}
