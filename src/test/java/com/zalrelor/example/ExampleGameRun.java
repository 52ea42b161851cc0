package com.zalrelor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrelor.uac.android.api.provider.LocalComplexProvider;
import com.zalrelor.uac.android.api.view.LoginActivity;
import com.zalrelor.uac.android.api.view.OAuth2Activity;
import com.zenlalio.appdata.EventHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Runs the example game under Robolectric against the stand-in server (python3 stubs/server.py)
 * and prints what its listener got. The login screen is driven as a user would drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    private ExampleGameActivity game;

    @Test
    public void run() throws Exception {
        String phone = "135" + String.format("%08d", (System.nanoTime() / 1000) % 100000000L);
        post("/stub/account", "{\"username\":\"" + phone + "\",\"password\":\"pass1234\",\"phone\":\"" + phone + "\"}");
        // statistics go to the stand-in collector
        EventHandler.putPrefString(EventHandler.getSdkParamPrefs(RuntimeEnvironment.getApplication()),
                "param_biz_url", "http://localhost/collectData/moduleserverfilter/");
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();

        click(game, "登录");
        Activity login = next(LoginActivity.class);
        type(login, "umgr_login_input_username", phone);
        type(login, "umgr_login_input_password", "wrong999");
        click(login, "umgr_login_submit");
        TextView prompt = login.getWindow().getDecorView().findViewWithTag("umgr_login_error_prompt");
        waitFor(() -> View.VISIBLE == prompt.getVisibility());
        System.out.println("[login screen] " + prompt.getText());
        type(login, "umgr_login_input_password", "pass1234");
        click(login, "umgr_login_submit");
        click(next(OAuth2Activity.class), "uac_oauth2_ok_btn");
        waitFor(() -> result().startsWith("onResult"));

        click(game, "退出");
        waitFor(() -> null == LocalComplexProvider.get(game).getTKT(ExampleGameActivity.APP_ID));
        System.out.println("[game] ticket after logout: none");

        click(game, "短信登录");
        next(LoginActivity.class).onBackPressed();
        waitFor(() -> result().equals("onCancel"));
    }

    private String result() {
        return ((TextView) game.getWindow().getDecorView().findViewWithTag("result")).getText().toString();
    }

    private static void click(Activity a, String tag) {
        a.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    private static void type(Activity a, String tag, String text) {
        ((EditText) a.getWindow().getDecorView().findViewWithTag(tag)).setText(text);
    }

    /** the screen the SDK started next, created from its intent */
    private static <T extends Activity> T next(Class<T> type) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> null != next[0] || null != (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** runs the main looper until done, at most 20 s */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    private static void post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes("UTF-8"));
        }
        c.getInputStream().close();
    }
}
