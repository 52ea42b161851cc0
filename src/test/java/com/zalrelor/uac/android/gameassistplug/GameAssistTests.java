package com.zalrelor.uac.android.gameassistplug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.zalrelor.uac.android.api.ApiTests;
import com.zalrelor.uac.android.api.Zalrelor;
import com.zalrelor.uac.android.common.util.PreferenceUtil;
import com.zalrelor.uac.android.gameassistplug.message.AssistMsgHelper;
import com.zalrelor.uac.android.gameassistplug.provider.AssistMsgProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Steps shared by the game-assist tests: a fresh SDK and game, the floating windows on screen,
 * and touches on them.
 */
final class GameAssistTests {

    /** the SDK and the assist singletons afresh, prefs as given, and a running game activity */
    static Activity freshGame(String uid) {
        ApiTests.freshSdk();
        // Static singletons outlive a test; cleared here so assists, message helper and provider
        // are built anew against this test's game.
        ReflectionHelpers.setStaticField(Zalrelor.class, "mGameAssists", new HashMap<String, Object>());
        ReflectionHelpers.setStaticField(AssistMsgHelper.class, "assistMsgHelper", null);
        ReflectionHelpers.setStaticField(AssistMsgProvider.class, "provider", null);
        // The list is static, so accounts marked by an earlier test would otherwise still be seen
        // as switching.
        GameAssistApi.mSwitchingAccountList.clear();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceUtil.getInstance().init(game);
        PreferenceUtil.getInstance().putBoolean("showwin", true);
        // With a null uid the pref is left unset.
        if (null != uid) {
            PreferenceUtil.getInstance().putString("uid", uid);
        }
        return game;
    }

    /** pauses the assists this test started, as the game's onPause would, so that no refresh timer
     *  of theirs outlives the test and takes a later test's windows down */
    static void pauseAssists() {
        Map<String, Object> assists = ReflectionHelpers.getStaticField(Zalrelor.class, "mGameAssists");
        for (Object api : assists.values()) {
            if (api instanceof GameAssistApi) {
                ((GameAssistApi) api).onPause();
            }
        }
        // Runs what onPause posted to the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the floating window of this type on screen, or null */
    static <T extends View> T window(Class<T> type) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Only views added through the window manager are scanned; the first view of the type
        // wins.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(v)) {
                return type.cast(v);
            }
        }
        return null;
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and meta state is 0; the event is recycled once
        // dispatched and must not be kept.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void tap(View v) {
        // Down then up at the same point, (10, 10), with no move between.
        touch(v, MotionEvent.ACTION_DOWN, 10, 10);
        touch(v, MotionEvent.ACTION_UP, 10, 10);
    }
}
