/*
 * Runs the analytics agent end to end under Robolectric against a local HTTP collector. setUp
 * writes the collector URL into the SDK prefs, initialises the agent, idles its two handler
 * loopers and records how many posts the collector already holds, so each test reads only posts
 * added after that count. Tests feed events through AppDataAgent, then poll the collector for a
 * post carrying their unique marker, or read the event table, the upload directory and prefs
 * directly. Two tests run a second thread against the database or the crash bookkeeping while the
 * agent works. Agent state is static across tests, so setUp re-applies the URL each time.
 */
package com.zenlalio.appdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.zenlalio.appdata.file.ConfigUtil;
import com.zenlalio.appdata.file.EventDatabase;
import com.zenlalio.appdata.object.AppEvent;
import com.zenlalio.appdata.object.BaseEvent;
import com.zenlalio.appdata.object.CrashEvent;
import com.zenlalio.appdata.object.EventType;
import com.zenlalio.appdata.object.SdkEvent;
import com.zenlalio.appdata.object.TextStyle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** Runs the agent against the stand-in collector (stubs/collector.py served on localhost:80). */
@RunWith(RobolectricTestRunner.class)
public class AppDataAgentTest {
    /**
     * Written into "param_biz_url" in setUp and restored after serverChoiceChangesTheServerUrl,
     * whose last assertion expects getServerUrl to return exactly this string.
     */
    static final String COLLECTOR = "http://localhost/collectData/moduleserverfilter/";

    /**
     * Empty activity whose class name lets pageTimingRecordsThePage find its page event by
     * pkgName; it is public and static so Robolectric can instantiate it.
     */
    public static class PageActivity extends Activity {
    }

    private Application app;
    /**
     * Kept only for its mainHandler looper, which drain idles together with the controller's work
     * looper.
     */
    private EventHandler sender;
    /**
     * Post count the collector held at the end of setUp; findPost scans from this index, so posts
     * from earlier tests never match.
     */
    private int seen;
    /**
     * JUnit builds a new instance per test, so each test gets its own marker and matches only its
     * own events.
     */
    private String marker = UUID.randomUUID().toString();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // free internal storage (Robolectric reports none), so events may be cached
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // Runs after the storage stats are registered, so the check sees free space.
        ConfigUtil.checkCanSaveEvent(app);
        EventHandler.putPrefString(EventHandler.getSdkParamPrefs(app), "param_biz_url", COLLECTOR);
        AppDataAgent.initSDK(app, "testAppKey", "testChannel");
        sender = AppDataAgent.getAgentController().eventSender;
        // Sends off anything initSDK queued before seen is taken, so that output is not counted as
        // this test's.
        drain();
        seen = collected().length();
    }

    @Test
    public void sdkEventIsSentAtOnce() throws Exception {
        // No flush is called here, so the post must come from onEvent alone within awaitPost's 20
        // second limit.
        SdkEvent event = new SdkEvent(app, "10086", 1000000001017L, "UAC_SDK-Click", "3.1.6", "1000001", 101);
        event.setDescription(marker);
        AppDataAgent.onEvent(app, event);

        JSONObject post = awaitPost("desc", marker);
        // A batch holding exactly one event shows the SDK event was posted by itself.
        assertEquals(1, post.getJSONObject("body").getJSONArray("app").length());
        assertSent(event, post);
        // pkgName 是应用的包名，不是传入的 Context 的类名
        assertEquals(app.getPackageName(), find(post, "desc", marker).getString("pkgName"));
        JSONObject header = post.getJSONObject("header");
        assertEquals("testAppKey", header.getString("appKey"));
        assertEquals("testChannel", header.getString("channel"));
        assertTrue(header.getString("udid").length() > 0);
        // The upload response is handled on the agent's loopers, so they are idled before the last
        // send time is read.
        drain();
        assertTrue(ConfigUtil.getLastSendTime(app) > 0);
    }

    @Test
    public void offlineEventsGoInABatchAndFlushEmptiesTheTable() throws Exception {
        // Different descriptions let each event be found separately, whether they arrive in one
        // post or two.
        AppEvent first = new AppEvent(app, EventType.CLICK).setDescription(marker + "-1");
        AppEvent second = new AppEvent(app, EventType.CLICK).setDescription(marker + "-2");
        AppDataAgent.onEvent(app, first);
        AppDataAgent.onEvent(app, second);
        AppDataAgent.flushImmediately(app);

        assertSent(first, awaitPost("desc", marker + "-1"));
        assertSent(second, awaitPost("desc", marker + "-2"));
        drain();
        // Once the upload is handled and the loopers are idle, the event table must hold no rows.
        assertEquals(0, EventDatabase.getInstance(app).countEvents());
    }

    @Test
    public void pageTimingRecordsThePage() throws Exception {
        Activity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        AppDataAgent.onResume(page);
        AppDataAgent.onPause(page);

        JSONObject event = find(awaitPost("pkgName", PageActivity.class.getName()), "pkgName",
                PageActivity.class.getName());
        // The page event is expected with type "02" and an end time et no earlier than its start
        // time st.
        assertEquals("02", event.getString("type"));
        assertTrue(event.getLong("et") >= event.getLong("st"));
    }

    @Test
    public void onSlowMobileNetworkBatchesWaitForTheSilentPeriod() throws Exception {
        // A slow mobile network plus a send time of just now: the event is expected in one upload
        // file and in no post.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        ConfigUtil.setLastSendTime(app);
        AppDataAgent.onEvent(app, new AppEvent(app, EventType.CLICK).setDescription(marker));
        drain();
        assertEquals(1, uploadDir().list().length);
        assertNull(findPost("desc", marker));

        // Switching to LTE and flushing must send that stored file.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        AppDataAgent.flushImmediately(app);
        awaitPost("desc", marker);
    }

    @Test
    public void serverCodesDecideWhatIsKept() throws Exception {
        // A file named "1" holding bytes that are not a packed post; after a flush it must still
        // exist (delete returns true only then) and failureCount must rise by exactly one.
        File bad = new File(uploadDir(), "1");
        FileOutputStream out = new FileOutputStream(bad);
        out.write("not a packed post".getBytes());
        out.close();
        long failures = AppDataController.failureCount;
        AppDataAgent.flushImmediately(app);
        drain();
        assertTrue(bad.delete());
        assertEquals(failures + 1, AppDataController.failureCount);

        // Although the reply asks for a maxSilentPeriod of 10, the test expects 60 to be stored,
        // with upload policy 1 saved in param_upload_policy.
        TextStyle overload = new TextStyle();
        overload.setText("{\"code\":138,\"uploadPolicy\":1,\"maxSilentPeriod\":10}");
        AppDataAgent.getAgentController().handleUploadResponse(app, overload);
        assertEquals(60, ConfigUtil.getMaxSilentPeriod(app));
        assertEquals(1, EventHandler.getSdkParamPrefs(app).getInt("param_upload_policy", -1));
        // A body that is not JSON must leave the stored silent period at 60.
        TextStyle unreadable = new TextStyle();
        unreadable.setText("<html>");
        AppDataAgent.getAgentController().handleUploadResponse(app, unreadable);
        assertEquals(60, ConfigUtil.getMaxSilentPeriod(app));
        assertTrue(ConfigUtil.getLastSendTime(app) > 0);
    }

    @Test
    public void crashWithoutMessageIsReported() throws Exception {
        // The exception has no message, so the marker goes in the package name instead of the
        // description.
        AppDataAgent.onEvent(app, new CrashEvent(app, new NullPointerException()).setPackageName(marker));
        JSONObject event = find(awaitPost("pkgName", marker), "pkgName", marker);
        assertEquals("04", event.getString("type"));
        // The event must lack the desc key altogether, not carry an empty one.
        assertFalse(event.has("desc"));
    }

    @Test
    public void userInfoAndClientIdGoInThePostHeader() throws Exception {
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        // the agent is static and outlives each test's fresh app, whose prefs hold another client id
        Field udid = AppDataController.class.getDeclaredField("udid");
        udid.setAccessible(true);
        // With the cached field nulled, getClientId works out the id again from this app; the test
        // then checks that a second call gives the same id and that the header carries it.
        udid.set(AppDataAgent.getAgentController(), null);
        String clientId = AppDataAgent.getClientId(app);
        // The numeric user ID is expected in the header as the string "10086" under uid, and the
        // source under uidsource.
        AppDataAgent.setUserInfo(app, 10086, "qq");
        AppDataAgent.onEvent(app, new SdkEvent(app, "", 1000000001017L, "e", "", "", 101).setDescription(marker + "-in"));
        JSONObject header = awaitPost("desc", marker + "-in").getJSONObject("header");
        assertEquals("10086", header.getString("uid"));
        assertEquals("qq", header.getString("uidsource"));
        assertTrue(clientId.length() > 0);
        assertEquals(clientId, AppDataAgent.getClientId(app));
        assertEquals(clientId, header.getString("udid"));
        assertEquals(AppDataAgent.getSDKVersion(), header.getString("sdkVerCode"));
        // The device ID set on the shadow TelephonyManager, readable because READ_PHONE_STATE was
        // granted above.
        assertEquals("860000000000001", AppDataAgent.getImei(app));
        assertEquals("860000000000001", header.getString("imei"));

        // 非正数的用户ID与空来源会清除之前的设置
        AppDataAgent.setUserInfo(app, 0, "");
        AppDataAgent.onEvent(app, new SdkEvent(app, "", 1000000001017L, "e", "", "", 101).setDescription(marker + "-out"));
        header = awaitPost("desc", marker + "-out").getJSONObject("header");
        assertFalse(header.has("uid"));
        assertFalse(header.has("uidsource"));
    }

    @Test
    public void serverChoiceChangesTheServerUrl() throws Exception {
        // Five distinct entries mean the starting URL and each of the four server choices all
        // differ.
        Set<String> urls = new HashSet<String>();
        urls.add(AppDataAgent.getServerUrl(app));
        try {
            AppDataAgent.setTestServer(app);
            urls.add(AppDataAgent.getServerUrl(app));
            AppDataAgent.setGaryServer(app);
            urls.add(AppDataAgent.getServerUrl(app));
            AppDataAgent.setDevServer(app);
            urls.add(AppDataAgent.getServerUrl(app));
            AppDataAgent.setOffcialServer(app);
            urls.add(AppDataAgent.getServerUrl(app));
        } finally {
            // In finally, so later tests still post to the collector even if a setter throws.
            EventHandler.putPrefString(EventHandler.getSdkParamPrefs(app), "param_biz_url", COLLECTOR);
        }
        assertEquals(5, urls.size());
        // Restoring the pref alone must be enough for getServerUrl to return the collector URL
        // again.
        assertEquals(COLLECTOR, AppDataAgent.getServerUrl(app));
    }

    @Test
    public void eventsStoredWhileTheTableIsCountedAreKept() throws Exception {
        final EventDatabase database = EventDatabase.getInstance(app);
        int before = database.countEvents();
        // A one-element array, so the anonymous thread can read a flag that the test thread sets.
        final boolean[] done = new boolean[1];
        Thread counter = new Thread() {
            @Override
            public void run() {
                while (!done[0]) {
                    database.countEvents();
                }
            }
        };
        counter.start();
        int lost = 0;
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            AppEvent event = new AppEvent(app, EventType.CLICK).setDescription(marker + "-" + i);
            // Keys are marker plus index with no dash, for example the marker followed by 7; a row
            // id of zero or less counts as lost.
            if (database.insertEvent(marker + i, event.toJsonString()) <= 0) {
                lost++;
            }
            // Builds a quoted comma-separated key list for deleteEvents; two keys give 'm0','m1'.
            ids.append(i == 0 ? "'" : ",'").append(marker + i).append('\'');
        }
        done[0] = true;
        counter.join();
        int after = database.countEvents();
        // The rows are deleted before the assertions, so cleanup happens even when an assertion
        // fails.
        assertTrue(database.deleteEvents(ids.toString()));
        assertEquals(0, lost);
        // The count must rise by exactly 200 despite the concurrent counting.
        assertEquals(before + 200, after);
    }

    @Test
    public void aRepeatedCrashStaysKnownWhileEventsAreSent() throws Exception {
        final String desc = "java.lang.IllegalStateException: " + marker;
        // Removing the "crash" pref makes the description new, so the first call returns true and
        // every later call on it must return false.
        EventHandler.getSdkParamPrefs(app).edit().remove("crash").commit();
        assertTrue(ConfigUtil.shouldRecordCrash(app, desc));
        final int[] takenAsNew = new int[1];
        final boolean[] done = new boolean[1];
        // 发送线程核对重复的 crash 时，工作线程正在为实时事件算 md5
        Thread crashes = new Thread() {
            @Override
            public void run() {
                while (!done[0]) {
                    if (ConfigUtil.shouldRecordCrash(app, desc)) {
                        takenAsNew[0]++;
                    }
                }
            }
        };
        crashes.start();
        // The last event's post shows that all 40 went through while the crash thread kept
        // checking.
        for (int i = 0; i < 40; i++) {
            AppDataAgent.onEvent(app, new SdkEvent(app, "10086", 1000000001017L, "UAC_SDK-Click", "3.1.6",
                    "1000001", 101).setDescription(marker + "-" + i));
        }
        awaitPost("desc", marker + "-39");
        done[0] = true;
        crashes.join();
        assertEquals(0, takenAsNew[0]);
    }

    /**
     * Marks the given type and subtype as the connected active network, for example TYPE_MOBILE
     * with NETWORK_TYPE_EDGE.
     */
    private void setNetwork(int type, int subType) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subType, true, NetworkInfo.State.CONNECTED));
    }

    private File uploadDir() {
        // mkdirs makes list() return an array, not null, even before the agent has written
        // anything here.
        File dir = new File(app.getFilesDir(), "appdata_" + app.getPackageName() + "/upload");
        dir.mkdirs();
        return dir;
    }

    /** Lets the agent's two handler threads finish what they were given (tasks hand work to each other). */
    private void drain() {
        // Several alternating rounds, because idling one looper can queue work on the other after
        // that one was already idled.
        for (int i = 0; i < 4; i++) {
            shadowOf(sender.mainHandler.getLooper()).idle();
            shadowOf(AppDataAgent.getAgentController().workHandler.getLooper()).idle();
        }
    }

    private static void assertSent(BaseEvent event, JSONObject post) throws Exception {
        // Compares the whole JSON text, so key order and every value must match what the event
        // itself serialises to.
        JSONObject expected = new JSONObject(event.toJsonString());
        JSONObject got = find(post, "desc", expected.getString("desc"));
        assertEquals(expected.toString(), got.toString());
    }

    private static JSONObject find(JSONObject post, String key, String value) throws Exception {
        JSONArray events = post.getJSONObject("body").getJSONArray("app");
        for (int i = 0; i < events.length(); i++) {
            // optString gives "" for a missing key, so events without the key are skipped unless
            // the wanted value is empty.
            if (value.equals(events.getJSONObject(i).optString(key))) {
                return events.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONArray collected() throws Exception {
        // The collector returns a JSON array of posts in the order received; the "\\A" delimiter
        // reads the whole stream as one token.
        InputStream in = new URL("http://localhost/stub/collected").openStream();
        try {
            return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } finally {
            in.close();
        }
    }

    /** A post received since setUp with an event whose key has the value, or null. */
    private JSONObject findPost(String key, String value) throws Exception {
        JSONArray posts = collected();
        // Starting at seen skips posts made before this test's setUp.
        for (int i = seen; i < posts.length(); i++) {
            if (find(posts.getJSONObject(i), key, value) != null) {
                return posts.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject awaitPost(String key, String value) throws Exception {
        JSONObject post = findPost(key, value);
        // Checks every 100 ms for up to 20 seconds; on timeout the assertion message names the key
        // and value that never arrived.
        for (long deadline = System.currentTimeMillis() + 20000; post == null
                && System.currentTimeMillis() < deadline; post = findPost(key, value)) {
            Thread.sleep(100);
        }
        assertNotNull("collector never got " + key + "=" + value, post);
        return post;
    }
}
