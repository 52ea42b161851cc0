package com.zalrelor.uac.android.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zalrelor.uac.android.api.invoker.TKTResolver;
import com.zalrelor.uac.android.api.provider.LocalComplexProvider;
import com.zalrelor.uac.android.api.provider.LocalSqlite3Provider;
import com.zalrelor.uac.android.api.view.basic.CustomResourceMgmt;
import com.zalrelor.uac.android.common.provider.SettingsProvider;
import com.zalrelor.uac.android.common.provider.SystemAccountProvider;
import com.zalrelor.uac.android.common.provider.TKTEntity;
import com.zalrelor.uac.android.common.util.ContextUtils;
import com.zalrelor.uac.android.common.util.PreferenceUtil;
import com.zalrelor.uac.android.common.ws.BasicWsApi;
import com.zalrelor.uac.android.common.ws.WsApi;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Steps shared by the tests: a fresh SDK per test, accounts, codes and tickets on the stand-in
 * server, waiting for callbacks, and the screens the flow starts.
 */
public final class ApiTests {

    public static final String APP_ID = "1000001";

    /** what the game's listener got */
    public static class Listener implements OnResultListener {
        /**
         * These fields are volatile because callbacks may arrive on other threads while the test
         * thread polls answered().
         */
        public volatile Bundle result;
        public volatile ErrInfo error;
        public volatile boolean canceled;

        public void onResult(Bundle bundle) {
            // A null bundle is stored as an empty one so answered() still sees a result.
            result = null == bundle ? new Bundle() : bundle;
        }

        public void onError(ErrInfo error) {
            this.error = error;
        }

        public void onCancel() {
            canceled = true;
        }

        public boolean answered() {
            return null != result || null != error || canceled;
        }
    }

    /** the SDK's singletons keep the context of the test that made them: start each test afresh */
    public static void freshSdk() {
        // Each of these classes keeps its singleton in a static field named "provider". The names
        // exist only as strings here, so renaming a field breaks the reset.
        for (Class<?> c : new Class<?>[] { LocalComplexProvider.class, LocalSqlite3Provider.class,
                SystemAccountProvider.class, SettingsProvider.class }) {
            ReflectionHelpers.setStaticField(c, "provider", null);
        }
        ReflectionHelpers.setStaticField(TKTResolver.class, "resolver", null);
        ReflectionHelpers.setStaticField(Zalrelor.class, "sInstance", null);
        ReflectionHelpers.setStaticField(CustomResourceMgmt.class, "instance", null);
        // PreferenceUtil's instance is kept, and only its cached pref is cleared.
        ReflectionHelpers.setField(PreferenceUtil.getInstance(), "pref", null);
        // Runs after the resets so ContextUtils points at this test's application.
        ContextUtils.setContext(RuntimeEnvironment.getApplication());
    }

    public static String admin(String path, String json) throws Exception {
        // Requests go to port 80 on localhost, so the helper server must be listening there.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost" + path).openConnection();
        // With json null the request is a plain GET. Calling setDoOutput turns it into a POST
        // carrying the body.
        if (null != json) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes("UTF-8"));
            }
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter reads the whole body as one token, and an empty body gives "".
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    /** a phone number no account has yet */
    public static String newPhone() {
        // The eight digits come from the microsecond clock: 12345678901234 ns becomes 12345678901
        // µs, then 45678901, then 13745678901. The digits repeat every 100 s.
        return "137" + String.format("%08d", (System.nanoTime() / 1000) % 100000000L);
    }

    /** a new account on the stand-in server; its phone number is also its user name */
    public static String newAccount(String password) throws Exception {
        return newAccount(password, false);
    }

    /** with idcard, the server asks for the real-name step until a card is bound */
    public static String newAccount(String password, boolean idcard) throws Exception {
        String phone = newPhone();
        // idcard is written as a bare JSON true or false. The other fields are written as strings.
        admin("/stub/account", "{\"username\":\"" + phone + "\",\"password\":\"" + password
                + "\",\"phone\":\"" + phone + "\",\"idcard\":" + idcard + "}");
        return phone;
    }

    /** the last verification code the server sent to phone, "" if none */
    public static String code(String phone) throws Exception {
        return new JSONObject(admin("/stub/code?phone=" + phone, null)).getString("code");
    }

    /** signs in through the web service and returns the app ticket */
    public static TKTEntity ticket(final String phone, String password) throws Exception {
        final WsApi api = WsApi.get(RuntimeEnvironment.getApplication(), null, null);
        final TKTEntity[] entity = new TKTEntity[1];
        // These hold both steps' result codes. Each must be 0, which the later assertion checks by
        // comparing with new int[2].
        final int[] rcodes = new int[2];
        api.login(phone, password, APP_ID, new BasicWsApi.OnLoginListener() {
            public void onDone(int rcode, final String uid, String rtkt) {
                rcodes[0] = rcode;
                // login4app needs the uid and rtkt from the first step, so it is chained inside
                // that step's callback.
                api.login4app(uid, rtkt, APP_ID, new BasicWsApi.OnLogin4appListener() {
                    public void onDone(int rcode, String tkt) {
                        rcodes[1] = rcode;
                        entity[0] = new TKTEntity(uid, tkt, phone, "coolpad", phone);
                    }
                });
            }
        });
        waitFor(() -> null != entity[0]);
        assertArrayEquals(new int[2], rcodes);
        return entity[0];
    }

    /** the same, stored as a finished login stores it */
    public static TKTEntity storedTicket(String phone, String password) throws Exception {
        TKTEntity entity = ticket(phone, password);
        LocalComplexProvider.get(RuntimeEnvironment.getApplication()).putTKT(APP_ID, entity);
        return entity;
    }

    /** idles the main looper until done, at most 20 s */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // 1000 rounds with a 20 ms sleep give the 20 s limit. Idling the main looper runs posted
        // callbacks between checks.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more, so one met on the last round still passes.
        assertTrue("timed out", done.call());
    }

    /** the next screen the SDK starts, created with the intent it was started with */
    public static <T extends Activity> T started(Class<T> type) throws Exception {
        final Intent[] next = new Intent[1];
        // Once an intent is found, the || keeps it, so later rounds do not consume another started
        // activity.
        waitFor(() -> null != next[0] || null != (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
        assertTrue(next[0].toString(), next[0].getComponent().getClassName().equals(type.getName()));
        // setup() takes the new screen through create, start and resume with the intent it was
        // started with.
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Activity a, String tag) {
        // The cast is unchecked, so a wrong T fails at the caller's assignment. A missing tag
        // gives null.
        return (T) a.getWindow().getDecorView().findViewWithTag(tag);
    }

    public static void type(Activity a, String tag, String text) {
        ((EditText) view(a, tag)).setText(text);
    }

    /** fills the login screen's account and password and submits */
    public static void signIn(Activity login, String account, String password) {
        type(login, "umgr_login_input_username", account);
        type(login, "umgr_login_input_password", password);
        view(login, "umgr_login_submit").performClick();
    }
}
