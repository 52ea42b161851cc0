/*
 * Checks that the statistics utility's reports end up in posts received by the collector. Each
 * test points the agent at the collector by setting "param_biz_url" in the SDK parameter
 * preferences. It then reports an event whose Account is a random UUID and polls the collector's
 * list of received posts until one holds an event with that UUID in its ext. The UUID keeps events
 * from other tests or earlier runs from matching.
 */
package com.zalrelor.uac.android.common.stat;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zenlalio.appdata.EventHandler;
import com.zenlalio.appdata.file.ConfigUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's own usage reports reach the statistics agent by reflection and go on to the stand-in collector. */
@RunWith(RobolectricTestRunner.class)
public class CoolpadStatUtilTest {

    @Test
    public void clickReportReachesCollector() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EventHandler.putPrefString(EventHandler.getSdkParamPrefs(app), "param_biz_url",
                "http://localhost/collectData/moduleserverfilter/");
        String account = UUID.randomUUID().toString();
        // "10086" goes in as the uid and "1000001" as the app id; the assertions find them in ext
        // as uid and cpAppId.
        CoolpadStatUtil.reportNewAppEventClick(app, "10086",
                CoolpadStatUtil.Constants.DESCRIPTION_CLICK_LOGIN, "1000001", account);

        JSONObject event = find(awaitPost(account), account);
        assertEquals("101", event.getString("type"));
        // The event carries the general click id, and the specific click kind appears in ext's
        // clickType.
        assertEquals(CoolpadStatUtil.Constants.EVENTID_CLICK, event.getLong("eventId"));
        assertEquals(CoolpadStatUtil.Constants.DESCRIPTION_CLICK_LOGIN, event.getString("desc"));
        JSONObject ext = event.getJSONObject("ext");
        assertEquals(CoolpadStatUtil.Constants.EVENTID_CLICK_LOGIN, ext.getString("clickType"));
        assertEquals("1000001", ext.getString("cpAppId"));
        assertEquals("10086", ext.getString("uid"));
    }

    @Test
    public void appEventReportersReachCollector() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EventHandler.putPrefString(EventHandler.getSdkParamPrefs(app), "param_biz_url",
                "http://localhost/collectData/moduleserverfilter/");
        // Robolectric reports no free storage, so the agent sends each event at once instead of caching it
        ConfigUtil.checkCanSaveEvent(app);
        String account = UUID.randomUUID().toString();
        CoolpadStatUtil.resumeCoolpadStat(app);
        // The Account entry passed here ends up in the event's ext, which is how find picks this
        // event out.
        CoolpadStatUtil.report2Extra(app, "Account", account, "rcode", "1003", "login",
                CoolpadStatUtil.Constants.DESCRIPTION_LOGIN_FAIL, "fail");

        JSONObject post = awaitPost(account);
        // The post's header carries the utility's app key.
        assertEquals(CoolpadStatUtil.APPDATA_APPKEY, post.getJSONObject("header").getString("appKey"));
        JSONObject event = find(post, account);
        assertEquals("19", event.getString("type")); // EventType.LOGIN
        assertEquals(CoolpadStatUtil.Constants.DESCRIPTION_LOGIN_FAIL, event.getString("src2"));
    }

    /** the post whose events include one with this account in its ext */
    private static JSONObject awaitPost(String account) throws Exception {
        // Polls for up to 20 seconds, every 100 ms, re-reading the whole list of posts each time,
        // and fails with the account in the message if nothing matches.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            InputStream in = new URL("http://localhost/stub/collected").openStream();
            // The "\\A" delimiter makes the Scanner return the whole response as one token, which
            // is parsed as an array of posts.
            JSONArray posts = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
            for (int i = 0; i < posts.length(); i++) {
                if (find(posts.getJSONObject(i), account) != null) {
                    return posts.getJSONObject(i);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("collector never got an event of " + account);
    }

    private static JSONObject find(JSONObject post, String account) throws Exception {
        // Returns the first event in body.app whose ext holds this Account, or null; events
        // without an ext are skipped.
        JSONArray events = post.getJSONObject("body").getJSONArray("app");
        for (int j = 0; j < events.length(); j++) {
            JSONObject ext = events.getJSONObject(j).optJSONObject("ext");
            if (ext != null && account.equals(ext.optString("Account"))) {
                return events.getJSONObject(j);
            }
        }
        return null;
    }
}
