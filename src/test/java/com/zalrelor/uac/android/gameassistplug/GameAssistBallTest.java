/*
 * Robolectric tests of the floating assist ball: showing it over a game, hiding it on pause,
 * dragging, long press, the tap panel and the idle brand window. Most tests call showBall, which
 * starts a fresh game activity, stores it in the game field, gets its assist api and drains the
 * main looper so the ball window exists before it is looked up. Helpers such as freshGame, window,
 * touch and tap come from GameAssistTests, and pauseAssists runs after every test. nextStarted
 * consumes the application's queue of started intents, so each call returns the next one.
 */
package com.zalrelor.uac.android.gameassistplug;

import static com.zalrelor.uac.android.gameassistplug.GameAssistTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.zalrelor.example.ExampleGameActivity;
import com.zalrelor.uac.android.api.ApiTests;
import com.zalrelor.uac.android.api.Zalrelor;
import com.zalrelor.uac.android.api.view.GameAssistDialogActivity;
import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameAssistBallTest {

    private Activity game;

    @After
    public void pauseTheAssist() {
        pauseAssists();
    }

    private GameAssistApi showBall() {
        game = freshGame(null);
        GameAssistApi api = (GameAssistApi) Zalrelor.get(game, ApiTests.APP_ID).getGameAssistApi(game);
        // Work posted to the main looper, such as adding the ball window, runs here; without it
        // the ball may not be found yet.
        shadowOf(Looper.getMainLooper()).idle();
        return api;
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void ballShowsOverTheExampleGameAndFollowsItsLifecycle() {
        freshGame(null);
        // The example game is set up after freshGame without an explicit getGameAssistApi call,
        // yet the next line expects the ball to be on screen.
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        assertNotNull(window(FloatWindowSmallView.class));
        GameAssistApi api = (GameAssistApi) Zalrelor.get(game, ApiTests.APP_ID).getGameAssistApi(game);
        // Lifecycle calls on the api drive the ball: it is removed on pause, added back on resume,
        // and kept through a configuration change.
        api.onPause();
        assertNull(window(FloatWindowSmallView.class));
        api.onResume();
        assertNotNull(window(FloatWindowSmallView.class));
        api.onConfigurationChanged();
        assertNotNull(window(FloatWindowSmallView.class));
    }

    @Test
    public void dragThenReleaseSnapsToTheEdgeAndStoresThePlace() {
        showBall();
        FloatWindowSmallView ball = window(FloatWindowSmallView.class);
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        // Moving to 20 px short of the right edge and releasing there makes the ball snap to x =
        // screenWidth - 90. That x and the y are both stored under LAST_LOCATION_X/Y. The -1
        // defaults make a missing key fail the check.
        touch(ball, MotionEvent.ACTION_MOVE, GameAssistContant.screenWidth - 20, 200);
        touch(ball, MotionEvent.ACTION_UP, GameAssistContant.screenWidth - 20, 200);
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) ball.getLayoutParams();
        assertEquals(GameAssistContant.screenWidth - 90, place.x);
        assertEquals(place.x, PreferenceUtil.getInstance().getInt("LAST_LOCATION_X", -1));
        assertEquals(place.y, PreferenceUtil.getInstance().getInt("LAST_LOCATION_Y", -1));
    }

    @Test
    public void aLongDragDoesNotAskToHide() {
        showBall();
        FloatWindowSmallView ball = window(FloatWindowSmallView.class);
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        // Five moves at x = 40, 80, 120, 160 and 200, with 500 ms between them, keep the finger
        // down for about 2500 ms. That is longer than the 1600 ms that triggers the hide prompt
        // when the finger stays still, so moving has to stop that prompt.
        for (int x = 40; x <= 200; x += 40) {
            touch(ball, MotionEvent.ACTION_MOVE, x, 100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        touch(ball, MotionEvent.ACTION_UP, 200, 100);
        assertNull(nextStarted());
    }

    @Test
    public void transparencyAndPlaceSettersApplyFromTheNextShow() {
        GameAssistApi api = showBall();
        // The setters only take effect when the ball is shown again, hence the pause and resume
        // before checking.
        api.setTransparency(0.5);
        api.setFloatWindowLocation(GameAssistContant.screenWidth, 150);
        api.onPause();
        api.onResume();
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) window(FloatWindowSmallView.class).getLayoutParams();
        // An alpha of 0.5 comes out as 127/255, about 0.498. The 0.001 tolerance is tight enough
        // that an exact 0.5, about 0.002 away, would fail.
        assertEquals(127 / 255f, place.alpha, 0.001);
        // An x at the full screen width ends up at screenWidth - 90, the same edge position a drag
        // gets, while y = 150 is kept as given.
        assertEquals(GameAssistContant.screenWidth - 90, place.x);
        assertEquals(150, place.y);
    }

    @Test
    public void tapOpensThePanelAndEachEntryDoesItsJob() {
        GameAssistApi api = showBall();
        FloatWindowSmallView ball = window(FloatWindowSmallView.class);
        tap(ball);
        assertTrue(ball.isBigViewShowing());
        // A touch outside the ball's window, reported at (-1, -1), closes the open panel.
        touch(ball, MotionEvent.ACTION_OUTSIDE, -1, -1);
        assertFalse(ball.isBigViewShowing());

        // the ball sits on the left edge, so the panel opens on its right
        tap(ball);
        ball.findViewWithTag("uac_float_big_right_ly_1").performClick();
        Intent list = nextStarted();
        assertEquals(GameAssistMsgListActivity.class.getName(), list.getComponent().getClassName());
        // Entry 1 opens the message list with ACTIVITY_TYPE 0.
        assertEquals(0, list.getIntExtra(GameAssistContant.ACTIVITY_TYPE, -1));

        final boolean[] switched = new boolean[1];
        api.addOnSwitchingAccountListen(new GameAssistApi.SwitchingAccount() {
            public void onSwitchingAccounts() {
                switched[0] = true;
            }
        });
        // Entry 2 calls the switching-account listeners that were registered on the api.
        ball.findViewWithTag("uac_float_big_right_ly_2").performClick();
        assertTrue(switched[0]);

        // With no package named GAMECENTER_PKGNAME installed, entry 3 prompts with a download
        // button, and OK opens an https link.
        ball.findViewWithTag("uac_float_big_right_ly_3").performClick();
        Intent prompt = nextStarted();
        assertEquals(GameAssistDialogActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(L10NString.getString("zalrelor_game_download_btnname"), prompt.getStringExtra("btnname"));
        Robolectric.buildActivity(GameAssistDialogActivity.class, prompt).setup().get()
                .getWindow().getDecorView().findViewWithTag("uac_identity_ok_btn").performClick();
        assertEquals("https", nextStarted().getData().getScheme());

        PackageInfo gameCenter = new PackageInfo();
        gameCenter.packageName = GameAssistContant.GAMECENTER_PKGNAME;
        // Once a package with that name is installed, the same entry starts that package's splash
        // activity directly instead of prompting.
        shadowOf(game.getPackageManager()).installPackage(gameCenter);
        ball.findViewWithTag("uac_float_big_right_ly_3").performClick();
        assertEquals("com.zenlalio.android.gamecenter.ActivitySplash", nextStarted().getComponent().getClassName());
    }

    /** the panel's entries that a game passing this config gets, by number, left side/right side */
    private String panelEntries(GameAssistConfig config) {
        game = freshGame(null);
        Zalrelor sdk = Zalrelor.get(game, ApiTests.APP_ID);
        GameAssistApi api = (GameAssistApi) (null == config ? sdk.getGameAssistApi(game) : sdk.getGameAssistApi(game, config));
        FloatWindowSmallView ball = window(FloatWindowSmallView.class);
        String entries = "";
        for (String side : new String[] {"left", "right"}) {
            for (int i = 1; i <= 3; i++) {
                if (ball.findViewWithTag("uac_float_big_" + side + "_ly_" + i).getVisibility() == View.VISIBLE) {
                    entries += i;
                }
            }
            entries += "/";
        }
        api.onPause(); // the ball goes, so the next game's is the one on screen
        return entries;
    }

    @Test
    public void theGameConfigHidesTheMessageAndSwitchAccountEntries() {
        GameAssistConfig hideMessage = new GameAssistConfig();
        hideMessage.setHideMessage(true);
        GameAssistConfig hideForum = new GameAssistConfig();
        hideForum.setHideForum(true);
        // hideMessage drops entry 1 and hideForum drops entry 2 on both sides, while entry 3 stays
        // in every case.
        assertEquals("23/23/", panelEntries(hideMessage));
        assertEquals("13/13/", panelEntries(hideForum));
        assertEquals("123/123/", panelEntries(null));
    }

    @Test
    public void longPressAsksToHideAndOkHidesTheBallFromTheNextResume() {
        GameAssistApi api = showBall();
        touch(window(FloatWindowSmallView.class), MotionEvent.ACTION_DOWN, 10, 10);
        // Holding the finger down for 1600 ms with no move starts the dialog activity carrying the
        // hide prompt text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent prompt = nextStarted();
        assertEquals(L10NString.getString("zalrelor_game_hide_floatball_content"), prompt.getStringExtra("gameassistprompt"));
        Robolectric.buildActivity(GameAssistDialogActivity.class, prompt).setup().get()
                .getWindow().getDecorView().findViewWithTag("uac_identity_ok_btn").performClick();
        // After OK, the ball is gone only once the next resume happens.
        api.onPause();
        api.onResume();
        assertNull(window(FloatWindowSmallView.class));
    }

    @Test
    public void idleBallGivesWayToTheBrandWindowAndATapBringsItBack() {
        showBall();
        // After IDLE_TIME with no touch, the small ball is replaced by the brand window, and
        // tapping that window swaps them back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GamePlugIdleTimeService.IDLE_TIME));
        assertNull(window(FloatWindowSmallView.class));
        tap(window(FloatWindowBrandView.class));
        assertNull(window(FloatWindowBrandView.class));
        assertNotNull(window(FloatWindowSmallView.class));
    }
}
