/*
 * Plays one scripted session from start to finish. It creates an account and points statistics
 * upload at localhost. It then runs a failed and a successful password login, a logout and a
 * cancelled SMS login. After each step it polls with waitFor, which idles the main looper so
 * replies and callbacks get delivered.
 */
package com.zalrelor.example;

import static com.zalrelor.uac.android.api.ApiTests.*;

import android.app.Activity;
import android.view.View;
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

/**
 * Runs the example game under Robolectric against the stand-in server (python3 stubs/server.py)
 * and prints what its listener got. The login screen is driven as a user would drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    private ExampleGameActivity game;

    @Test
    public void run() throws Exception {
        // The phone number doubles as the user name, and this password is the one the second
        // submit types.
        String phone = newAccount("pass1234");
        // statistics go to the stand-in collector
        EventHandler.putPrefString(EventHandler.getSdkParamPrefs(RuntimeEnvironment.getApplication()),
                "param_biz_url", "http://localhost/collectData/moduleserverfilter/");
        // setup runs onCreate through onResume, so the SDK and the buttons exist before the first
        // click.
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();

        click(game, "登录");
        Activity login = started(LoginActivity.class);
        type(login, "umgr_login_input_username", phone);
        // A wrong password goes first so the error prompt is shown before the successful attempt.
        type(login, "umgr_login_input_password", "wrong999");
        click(login, "umgr_login_submit");
        TextView prompt = view(login, "umgr_login_error_prompt");
        waitFor(() -> View.VISIBLE == prompt.getVisibility());
        System.out.println("[login screen] " + prompt.getText());
        type(login, "umgr_login_input_password", "pass1234");
        click(login, "umgr_login_submit");
        // The consent screen appears only after a successful sign-in. Its OK button finishes the
        // flow, and the listener then writes onResult into the result view.
        click(started(OAuth2Activity.class), "uac_oauth2_ok_btn");
        waitFor(() -> result().startsWith("onResult"));

        click(game, "退出");
        // logout has no callback, so the test polls the ticket store until APP_ID has no ticket.
        waitFor(() -> null == LocalComplexProvider.get(game).getTKT(ExampleGameActivity.APP_ID));
        System.out.println("[game] ticket after logout: none");

        click(game, "短信登录");
        // Backing out of the SMS login screen reaches the listener's onCancel, which shows exactly
        // "onCancel".
        started(LoginActivity.class).onBackPressed();
        waitFor(() -> result().equals("onCancel"));
    }

    private String result() {
        // Reads the last text show wrote, found through the "result" tag.
        return ((TextView) view(game, "result")).getText().toString();
    }

    private static void click(Activity a, String tag) {
        view(a, tag).performClick();
    }
}
