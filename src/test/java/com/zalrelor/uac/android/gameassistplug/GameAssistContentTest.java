/*
 * Robolectric tests of GameAssistContentActivity, the screen that shows a web page, user info or
 * the temp-account upgrade, depending on the ACTIVITY_TYPE extra. Each test builds the activity
 * from an intent carrying the same account extras the assist screens pass: appId, uid, tkt and
 * username. Some tests call account and code helpers, and waitFor covers results that arrive
 * asynchronously.
 */
package com.zalrelor.uac.android.gameassistplug;

import static com.zalrelor.uac.android.api.ApiTests.*;
import static com.zalrelor.uac.android.gameassistplug.GameAssistTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.provider.TKTEntity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameAssistContentTest {

    /** the content screen started by intent, with the account bundle the assist screens carry */
    private static GameAssistContentActivity open(int type, String uid, String tkt, String username) {
        return Robolectric.buildActivity(GameAssistContentActivity.class, intent(type, uid, tkt, username)).setup().get();
    }

    private static Intent intent(int type, String uid, String tkt, String username) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GameAssistContentActivity.class);
        i.putExtra(GameAssistContant.ACTIVITY_TYPE, type);
        i.putExtra("appId", APP_ID);
        i.putExtra("uid", uid);
        i.putExtra("tkt", tkt);
        i.putExtra("username", username);
        return i;
    }

    @Test
    public void webTypesShowTheirPage() {
        freshGame(null);
        // For the message type, the page loaded is exactly the "url" extra.
        Intent message = intent(GameAssistContant.GAMEASSIST_TYPE_MESSAGE, "u7", "t7", "u7");
        message.putExtra("url", "http://localhost/stub/ping");
        GameAssistContentActivity web = Robolectric.buildActivity(GameAssistContentActivity.class, message).setup().get();
        assertEquals("http://localhost/stub/ping",
                shadowOf((android.webkit.WebView) view(web, "uac_gameassist_webview")).getLastLoadedUrl());

        GameAssistContentActivity forum = open(GameAssistContant.GAMEASSIST_TYPE_FORUM, "u7", "t7", "u7");
        // The forum type shows the default forum title in the header. It loads an https page
        // ending in gamebbs with this app id and the uid extra.
        assertEquals(L10NString.getString("umgr_gameassist_forum_default"),
                ((TextView) view(forum, "uac_gameassist_web_head_tv")).getText().toString());
        String page = shadowOf((android.webkit.WebView) view(forum, "uac_gameassist_webview")).getLastLoadedUrl();
        assertTrue(page, page.endsWith("gamebbs?appid=" + APP_ID + "&uid=u7"));
        assertTrue(page, page.startsWith("https://"));
    }

    @Test
    public void pagesChangeOneAtATimeAndAScreenWithoutAPageDoesNotCrash() {
        freshGame(null);
        // no extras: the user info page; a type without a page: the screen closes
        GameAssistContentActivity bare = Robolectric.buildActivity(GameAssistContentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameAssistContentActivity.class)).setup().get();
        assertTrue(view(bare, "uac_gameassist_info_phone").isShown());
        assertTrue(open(GameAssistContant.GAMEASSIST_TYPE_GIFT, "u7", "t7", "u7").isFinishing());

        // a fragment changes the page: forum, user info, upgrade, forum again
        GameAssistContentActivity content = open(GameAssistContant.GAMEASSIST_TYPE_FORUM, "u7", "t7", "u7");
        // changeFragment is the hook the fragments use to swap the page, and it takes the
        // activity's own bundle.
        GetFromActivityListener pages = content;
        int[] types = {GameAssistContant.GAMEASSIST_TYPE_INFO, GameAssistContant.GAMEASSIST_TYPE_UPGRADE,
                GameAssistContant.GAMEASSIST_TYPE_FORUM};
        String[] shown = {"uac_gameassist_info_phone", "uac_gameassist_upgrade_submit", "uac_gameassist_webview"};
        for (int i = 0; i < types.length; i++) {
            // The main looper is drained after each change so the new page is laid out before
            // checking.
            pages.changeFragment(types[i], content.getBundle());
            shadowOf(Looper.getMainLooper()).idle();
            for (String page : shown) {
                View v = view(content, page);
                // Exactly one marker view may be shown: the one for the current page. The others
                // must be absent or hidden, and the page name labels any failure.
                assertEquals(page, page.equals(shown[i]), null != v && v.isShown());
            }
        }
    }

    @Test
    public void userInfoShowsTheAccountAndSwitchesUser() throws Exception {
        freshGame(null);
        String phone = newAccount("pass1234");
        TKTEntity ticket = storedTicket(phone, "pass1234");
        final GameAssistContentActivity info = open(GameAssistContant.GAMEASSIST_TYPE_INFO, ticket.getUID(), ticket.getTKT(), phone);
        final TextView shownPhone = view(info, "uac_gameassist_info_phone");
        // The phone number and the photo load asynchronously after the screen opens, so both
        // checks wait instead of asserting at once.
        waitFor(() -> shownPhone.getText().toString().equals(L10NString.getString("umgr_gameassist_phone", phone)));
        final ImageView photo = view(info, "uac_gameassist_info_photo_iv");
        waitFor(() -> null != photo.getDrawable());

        final boolean[] switched = new boolean[1];
        // The listener goes straight into the static switching list, because no api instance is
        // created in this test.
        GameAssistApi.mSwitchingAccountList.add(new GameAssistApi.SwitchingAccount() {
            public void onSwitchingAccounts() {
                switched[0] = true;
            }
        });
        // Switching user calls every listener and closes the screen.
        view(info, "uac_gameassist_info_switch_user").performClick();
        assertTrue(switched[0]);
        assertTrue(info.isFinishing());
    }

    @Test
    public void upgradeBindsAPhoneToTheTempAccount() throws Exception {
        freshGame(null);
        // A nanoTime suffix gives each run a fresh temporary username. The admin call creates the
        // account and returns JSON holding its uid, and the screen opens with an empty tkt.
        String temp = "tmp" + System.nanoTime();
        String uid = new JSONObject(admin("/stub/account", "{\"username\":\"" + temp + "\",\"password\":\"pass1234\"}")).getString("uid");
        String phone = newPhone();
        final GameAssistContentActivity upgrade = open(GameAssistContant.GAMEASSIST_TYPE_UPGRADE, uid, "", temp);

        type(upgrade, "uac_gameassist_upgrade_input_phone", phone);
        final Button code = view(upgrade, "uac_gameassist_upgrade_code_bt");
        code.performClick();
        // After the code request, the button shows the countdown format with 60.
        waitFor(() -> code.getText().toString().equals(String.format(L10NString.getString("umgr_countdown_format"), 60)));

        // code(phone) provides the verification code sent to this phone, and the password is then
        // entered twice to match.
        type(upgrade, "uac_gameassist_upgrade_input_code", code(phone));
        type(upgrade, "uac_gameassist_upgrade_input_pwd", "newpass1");
        type(upgrade, "uac_gameassist_upgrade_input_confirm_pwd", "newpass1");
        view(upgrade, "uac_gameassist_upgrade_submit").performClick();
        waitFor(() -> upgrade.isFinishing());
        // A successful upgrade closes the screen and shows the forward-succeeded toast.
        assertEquals(L10NString.getString("umgr_gameassist_tempuser_forward_succeed"), ShadowToast.getTextOfLatestToast());
    }
}
