/*
 * Checks each login entry point by driving the SDK's screens through their view tags and
 * inspecting what the Listener receives. setUp clears the SDK's static singletons, builds a bare
 * Activity as the game and then gets the Zalrelor instance, so every test starts with no stored
 * ticket. Each test makes its own account with a new phone number, so tests do not share server
 * state.
 */
package com.zalrelor.uac.android.api;

import static com.zalrelor.uac.android.api.ApiTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalrelor.uac.android.api.provider.LocalComplexProvider;
import com.zalrelor.uac.android.api.view.LoginActivity;
import com.zalrelor.uac.android.api.view.OAuth2Activity;
import com.zalrelor.uac.android.api.view.RnaDialogActivity;
import com.zalrelor.uac.android.common.PromptResource;
import com.zalrelor.uac.android.common.util.TextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Zalrelor.login / loginNew through the screens and OAuth2Helper, TKTResolver, LocalClient */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    private Activity game;
    private Zalrelor sdk;
    private final Listener listener = new Listener();

    @Before
    public void setUp() {
        // This must run before Zalrelor.get. Otherwise get could return the instance built with an
        // earlier test's context.
        freshSdk();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = Zalrelor.get(game, APP_ID);
    }

    /**
     * login reads responseType from this bundle. Passing null instead of a bundle leads to error
     * 4017.
     */
    private static Bundle input(String responseType) {
        Bundle input = new Bundle();
        input.putString("responseType", responseType);
        return input;
    }

    @Test
    public void passwordLoginEndsInACodeAfterConsentThenNeedsNoScreen() throws Exception {
        String phone = newAccount("pass1234");
        // A null Handler is accepted. The outcome also settles the returned ResultFuture.
        ResultFuture<Bundle> future = sdk.login(game, input("code"), null, listener);
        signIn(started(LoginActivity.class), phone, "pass1234");
        OAuth2Activity consent = started(OAuth2Activity.class);
        // The app name on the consent screen is filled in later, so the test waits for it before
        // pressing OK.
        waitFor(() -> ((TextView) view(consent, "uac_oauth2_appname")).getText().toString().contains("示例游戏"));
        view(consent, "uac_oauth2_ok_btn").performClick();
        waitFor(listener::answered);
        // the code the server issued, not the reply's result code
        assertFalse(TextUtils.isEmpty(listener.result.getString("code")));
        // A "0" here would mean the reply's result code came through in place of the issued code.
        assertNotEquals("0", listener.result.getString("code"));
        assertTrue(future.isDone());
        // A finished login stores the ticket under APP_ID with the phone as account, and the next
        // call relies on it.
        assertEquals(phone, LocalComplexProvider.get(game).getTKT(APP_ID).getACCOUNT());

        Listener again = new Listener();
        // With a stored ticket, this second login answers without starting any screen.
        sdk.login(game, input("code"), null, again);
        waitFor(again::answered);
        assertFalse(TextUtils.isEmpty(again.result.getString("code")));
        // Earlier started calls already took the screens of the first login, so null means the
        // second call started nothing.
        assertNull(shadowOf(game.getApplication()).getNextStartedActivity());

        // no responseType: the game hears of the missing parameter
        Listener noType = new Listener();
        sdk.login(game, null, null, noType);
        waitFor(noType::answered);
        assertEquals(4017, noType.error.getError());
    }

    @Test
    public void tokenLoginWithTheRealNameStepEndsInAToken() throws Exception {
        // true makes the server demand the real-name step, so RnaDialogActivity follows consent.
        String phone = newAccount("pass1234", true);
        sdk.login(game, input("token"), null, listener);
        signIn(started(LoginActivity.class), phone, "pass1234");
        view(started(OAuth2Activity.class), "uac_oauth2_ok_btn").performClick();
        RnaDialogActivity rna = started(RnaDialogActivity.class);
        View ok = view(rna, "uac_identity_ok_btn");
        // OK stays disabled while the fields are empty and becomes enabled once both are filled.
        assertFalse(ok.isEnabled());
        type(rna, "uac_real_name_et", "张三");
        type(rna, "uac_identity_card_et", "110101199001011234");
        assertTrue(ok.isEnabled());
        ok.performClick();
        waitFor(listener::answered);
        // responseType "token" yields an accessToken entry instead of a code.
        assertFalse(TextUtils.isEmpty(listener.result.getString("accessToken")));
        // the real-name screen and the bind request keep the name and the card number out of the device log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("张三") || item.msg.contains("19900101")
                    || "RnaDialogActivity".equals(item.tag) && item.msg.contains("1990-01-01"));
        }
    }

    @Test
    public void wrongPasswordShowsTheServersErrorOnTheLoginScreen() throws Exception {
        String phone = newAccount("pass1234");
        sdk.login(game, input("code"), null, listener);
        LoginActivity login = started(LoginActivity.class);
        signIn(login, phone, "wrong999");
        TextView prompt = view(login, "umgr_login_error_prompt");
        waitFor(() -> View.VISIBLE == prompt.getVisibility());
        // The prompt shows the PromptResource text for the server's result 1004.
        assertEquals(PromptResource.getResId(1004), prompt.getText().toString());
        // A failed attempt stays on the login screen and does not reach the game's listener.
        assertFalse(listener.answered());
    }

    @Test
    public void backOnTheLoginScreenCancels() throws Exception {
        ResultFuture<Bundle> future = sdk.login(game, input("code"), null, listener);
        started(LoginActivity.class).onBackPressed();
        waitFor(listener::answered);
        assertTrue(listener.canceled);
        // The back press settles the future as cancelled as well as calling onCancel.
        assertTrue(future.isCanceled());
        assertEquals("cancel", future.getError().getMessage());
    }

    @Test
    public void loginNewLogsInWithAnSmsCode() throws Exception {
        String phone = newAccount("pass1234");
        sdk.loginNew(game, null, null, listener);
        LoginActivity login = started(LoginActivity.class);
        // loginNew opens the same LoginActivity, but with the code input row visible.
        assertEquals(View.VISIBLE, view(login, "umgr_login_layout_input_code").getVisibility());
        type(login, "umgr_login_input_username", phone);
        view(login, "umgr_login_request_code").performClick();
        // code returns "" until a code has been sent, so the test polls until the value is
        // numeric.
        waitFor(() -> code(phone).matches("\\d+"));
        type(login, "umgr_login_input_code", code(phone));
        view(login, "umgr_login_submit").performClick();
        view(started(OAuth2Activity.class), "uac_oauth2_ok_btn").performClick();
        waitFor(listener::answered);
        // An SMS login without responseType still ends in a bundle with a code entry.
        assertNotNull(listener.result.getString("code"));
    }
}
