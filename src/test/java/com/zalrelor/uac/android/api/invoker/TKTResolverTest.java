/*
 * Exercises TKTResolver's public calls for a game that already holds a ticket; setUp stores one
 * for a new account with password "pass1234". Results arrive through a Listener, and answer()
 * polls until the shared one has been called. getTKTCached and getLocalAccountInfo are read right
 * after they return, so those calls are expected to answer synchronously. Screen tests let the
 * resolver start PersonalCenterActivity or InterRnaActivity, drive their views by tag, and then
 * check what reached the listener and which ticket is left in LocalComplexProvider.
 */
package com.zalrelor.uac.android.api.invoker;

import static com.zalrelor.uac.android.api.ApiTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrelor.uac.android.api.ResultFutureHandler;
import com.zalrelor.uac.android.api.provider.LocalComplexProvider;
import com.zalrelor.uac.android.api.view.InterRnaActivity;
import com.zalrelor.uac.android.api.view.PersonalCenterActivity;
import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.PromptResource;
import com.zalrelor.uac.android.common.provider.TKTEntity;
import com.zalrelor.uac.android.common.util.PhotoUtil;
import com.zalrelor.uac.android.common.util.TextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/** the public TKTResolver calls, with a ticket a login stored */
@RunWith(RobolectricTestRunner.class)
public class TKTResolverTest {

    private Activity game;
    private TKTResolver resolver;
    private TKTEntity ticket;
    /**
     * Shared by answer(). Calls that need a second answer within one test get their own Listener,
     * so an earlier result is not mistaken for the next one.
     */
    private final Listener listener = new Listener();

    @Before
    public void setUp() throws Exception {
        freshSdk();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        resolver = TKTResolver.get(game);
        ticket = storedTicket(newAccount("pass1234"), "pass1234");
    }

    /**
     * Every resolver call here identifies the game by "appId"; tests add further keys to the
     * returned bundle.
     */
    private static Bundle app() {
        Bundle input = new Bundle();
        input.putString("appId", APP_ID);
        return input;
    }

    /**
     * Returns the shared listener's result once it has answered; error answers are read from a
     * Listener's error field instead.
     */
    private Bundle answer() throws Exception {
        waitFor(listener::answered);
        return listener.result;
    }

    @Test
    public void accountCallsAnswerWithTheStoredTicket() throws Exception {
        resolver.getDefaultAccount(game, app(), listener);
        assertEquals(ticket.getTKT(), answer().getString("tkt"));

        Listener cached = new Listener();
        resolver.getTKTCached(game, app(), cached);
        assertEquals(ticket.getUID(), cached.result.getString("uid"));

        // This handler has no listener; its result is read back with getResult once
        // getLocalAccountInfo returns.
        ResultFutureHandler local = new ResultFutureHandler("", null, null);
        resolver.getLocalAccountInfo(game, app(), local);
        assertEquals(ticket.getUID(), local.getResult().getString("openId"));
    }

    @Test
    public void authenticateChecksThePasswordOrTheTicket() throws Exception {
        // One bundle serves all three authenticate calls, so keys put in for an earlier call stay
        // in place for the later ones.
        Bundle input = app();
        input.putString("authenticateType", "pwd");
        input.putString("password", "pass1234");
        resolver.authenticate(game, input, listener);
        assertEquals("pass1234", answer().getString("password"));
        // The same input with a wrong password must produce error 1004 instead of a result.
        input.putString("password", "wrong999");
        Listener wrong = new Listener();
        resolver.authenticate(game, input, wrong);
        waitFor(wrong::answered);
        assertEquals(1004, wrong.error.getError());

        // an account that logged in through a third party has no password here
        input.putString("uid", ticket.getUID());
        input.putString("username", ticket.getACCOUNT());
        input.putString("tkt", ticket.getTKT());
        input.putString("loginsource", "qq");
        Listener thirdParty = new Listener();
        resolver.authenticate(game, input, thirdParty);
        waitFor(thirdParty::answered);
        // The bundle still holds "wrong999", yet the answer is 4011 and not 1004, so the
        // third-party login source decides this outcome.
        assertEquals(4011, thirdParty.error.getError());

        Listener ok = new Listener();
        // The handler passes the outcome on to the ok listener; an rcode of 0 there marks success.
        resolver.authenticateAccount(game, app(), new ResultFutureHandler("", null, ok));
        waitFor(ok::answered);
        assertEquals(0, ok.result.getInt("rcode"));
    }

    @Test
    public void showUserInfoOpensThePersonalCentreWhoseLogoutAnswers() throws Exception {
        resolver.showUserInfo(game, app(), listener);
        Activity centre = started(PersonalCenterActivity.class);
        // The wait ends once the nickname field is non-empty, which shows the user info has been
        // loaded into the screen.
        waitFor(() -> !TextUtils.isEmpty(((TextView) view(centre, "nick_name_content")).getText()));
        // A new account has no sex set, so the field shows the localized "not set" string.
        assertEquals(L10NString.getString("umgr_personalcenter_no_set"), ((TextView) view(centre, "sex_content")).getText().toString());
        // Exit opens a confirmation dialog; its positive button logs out, answers the listener
        // with is_logouta_app_account true and removes the app's ticket.
        view(centre, "button_exit_login").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(answer().getBoolean("is_logouta_app_account"));
        assertNull(LocalComplexProvider.get(game).getTKT(APP_ID));

        // the centre shown again without a ticket says so on logout
        Activity again = Robolectric.buildActivity(PersonalCenterActivity.class, centre.getIntent()).setup().get();
        // The rebuilt centre has no ticket behind it, so the same confirm path is expected to end
        // in the toast for prompt 4016.
        view(again, "button_exit_login").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> PromptResource.getResId(4016).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void personalCentreShowsACachedAvatarAsWideAsTheMaskButShorter() throws Exception {
        // the avatar an earlier visit downloaded: as wide as the mask (64), half as high
        Bitmap avatar = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        // The file name comes from PhotoUtil's cache path for the headimage URL of this UID, so
        // the centre finds the bitmap in its cache.
        try (FileOutputStream out = new FileOutputStream(PhotoUtil.createCacheFilepath("http://localhost/headimage/" + ticket.getUID() + ".png"))) {
            avatar.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        resolver.showUserInfo(game, app(), listener);
        ImageView photo = view(started(PersonalCenterActivity.class), "image_user_avatar");
        Drawable portrait = photo.getDrawable();
        // The first drawable is captured, and the test waits until it is replaced, which happens
        // when the cached avatar is set on the view.
        waitFor(() -> portrait != photo.getDrawable());
    }

    @Test
    public void bindIdentityCardAnswersOrOpensTheRealNameScreen() throws Exception {
        Bundle input = app();
        input.putString("uid", ticket.getUID());
        input.putString("tkt", ticket.getTKT());
        // For the account from setUp, the resolver answers bind_idcard true straight to the
        // listener.
        resolver.bindIdentityCard(game, input, null, listener);
        assertTrue(answer().getBoolean("bind_idcard"));

        // The extra true flag gives an account that still needs its card bound, so the resolver
        // opens InterRnaActivity; cancelling there answers skipCertificationScreen true.
        TKTEntity unbound = storedTicket(newAccount("pass1234", true), "pass1234");
        input.putString("uid", unbound.getUID());
        input.putString("tkt", unbound.getTKT());
        Listener skipped = new Listener();
        resolver.bindIdentityCard(game, input, null, skipped);
        view(started(InterRnaActivity.class), "uac_identity_cancel_btn").performClick();
        waitFor(skipped::answered);
        assertTrue(skipped.result.getBoolean("skipCertificationScreen"));

        // the server asks for the card but this app has no ticket stored
        LocalComplexProvider.get(game).removeTKT(APP_ID);
        Listener noTicket = new Listener();
        // The input still carries the unbound account's uid and tkt, but with no stored ticket for
        // the app the answer is error 4016.
        resolver.bindIdentityCard(game, input, null, noTicket);
        waitFor(noTicket::answered);
        assertEquals(4016, noTicket.error.getError());
    }
}
