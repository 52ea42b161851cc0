package com.zalrelor.uac.android.common.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.zenlalio.appdata.EventHandler;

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

/** The account screens' click report goes through the statistics agent to the stand-in collector. */
@RunWith(RobolectricTestRunner.class)
public class CoolpadStatUtilTest {

    @Test
    public void clickReportReachesCollector() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EventHandler.putPrefString(EventHandler.getSdkParamPrefs(app), "param_biz_url",
                "http://localhost/collectData/moduleserverfilter/");
        String account = UUID.randomUUID().toString();
        CoolpadStatUtil.reportNewAppEventClick(app, "10086",
                CoolpadStatUtil.Constants.DESCRIPTION_CLICK_LOGIN, "1000001", account);

        JSONObject event = awaitEvent(account);
        assertNotNull("collector never got the click of " + account, event);
        assertEquals("101", event.getString("type"));
        assertEquals(CoolpadStatUtil.Constants.EVENTID_CLICK, event.getLong("eventId"));
        assertEquals(CoolpadStatUtil.Constants.DESCRIPTION_CLICK_LOGIN, event.getString("desc"));
        JSONObject ext = event.getJSONObject("ext");
        assertEquals(CoolpadStatUtil.Constants.EVENTID_CLICK_LOGIN, ext.getString("clickType"));
        assertEquals("1000001", ext.getString("cpAppId"));
        assertEquals("10086", ext.getString("uid"));
    }

    private static JSONObject awaitEvent(String account) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            InputStream in = new URL("http://localhost/stub/collected").openStream();
            JSONArray posts = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
            for (int i = 0; i < posts.length(); i++) {
                JSONArray events = posts.getJSONObject(i).getJSONObject("body").getJSONArray("app");
                for (int j = 0; j < events.length(); j++) {
                    JSONObject ext = events.getJSONObject(j).optJSONObject("ext");
                    if (ext != null && account.equals(ext.optString("Account"))) {
                        return events.getJSONObject(j);
                    }
                }
            }
            Thread.sleep(100);
        }
        return null;
    }
}
