/*
 * Checks how Zalrelor.get reacts to the app's declared activities. With every declaration present
 * it returns an SDK object. Once the login activity is removed it returns null and shows a toast
 * naming the missing class. The toast goes through the main looper, so the test idles the looper
 * before reading it.
 */
package com.zalrelor.uac.android.api;

import static com.zalrelor.uac.android.api.ApiTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZalrelorTest {

    private Activity game;

    @Before
    public void setUp() {
        freshSdk();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void getGivesTheSdkWhenEveryDeclarationIsThere() {
        Zalrelor sdk = Zalrelor.get(game, APP_ID);
        assertNotNull(sdk);
        // A fresh SDK with a null second argument is expected to report SSO as not enabled.
        assertFalse(sdk.isSSOEnabled(game, null));
    }

    @Test
    public void getGivesNullAndNamesAMissingActivity() throws Exception {
        String login = "com.zalrelor.uac.android.api.view.LoginActivity";
        // Removing the component from Robolectric's package manager makes the declaration check
        // fail without touching the manifest.
        shadowOf(game.getPackageManager()).removeActivity(new ComponentName(game, login));
        assertNull(Zalrelor.get(game, APP_ID));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未在AndroidManifest.xml中声明" + login + "，请添加，详见官网API文档", ShadowToast.getTextOfLatestToast());
    }
}
