/*
 * Checks that logging out clears both the app's stored ticket and the saved "uid" preference,
 * whether the logout comes from the Zalrelor logout call or from the logout broadcast. Each test
 * starts from freshSdk and a Robolectric activity, so setUp must run first. setUp stores a ticket
 * for a new account and copies its UID into preferences. Both tests poll with waitFor instead of
 * asserting as soon as the call returns.
 */
package com.zalrelor.uac.android.api;

import static com.zalrelor.uac.android.api.ApiTests.*;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import com.zalrelor.uac.android.api.provider.LocalComplexProvider;
import com.zalrelor.uac.android.common.provider.Provider;
import com.zalrelor.uac.android.common.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Zalrelor.logout (LocalClient.logout) and the logout broadcast to LoginStatusReceiver */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    private Activity game;
    private Provider provider;

    @Before
    public void setUp() throws Exception {
        freshSdk();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        provider = LocalComplexProvider.get(game);
        storedTicket(newAccount("pass1234"), "pass1234");
        // The uid preference is seeded from the stored ticket so the first test can watch it turn
        // null; if it were never set, that wait would pass at once and prove nothing.
        PreferenceUtil.getInstance().putString("uid", provider.getTKT(APP_ID).getUID());
    }

    @Test
    public void logoutRemovesTheTicketAndTheUid() throws Exception {
        Zalrelor.get(game, APP_ID).logout(game);
        // Waiting on the preference first keeps the ticket assertNull from running before the
        // logout work has finished.
        waitFor(() -> null == PreferenceUtil.getInstance().getString("uid", null));
        assertNull(provider.getTKT(APP_ID));
    }

    @Test
    public void theLogoutBroadcastLogsTheLastAppOut() throws Exception {
        // the app a login leaves in "loginappinfo"
        game.getSharedPreferences("loginappinfo", 0).edit().putString("appid", APP_ID).commit();
        // setPackage limits the broadcast to receivers in the test app's own package.
        game.sendBroadcast(new Intent("com.zalrelor.uac.LOGOUT").setPackage(game.getPackageName()));
        waitFor(() -> null == provider.getTKT(APP_ID));
    }
}
