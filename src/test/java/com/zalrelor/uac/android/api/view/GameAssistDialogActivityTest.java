package com.zalrelor.uac.android.api.view;

import static com.zalrelor.uac.android.api.ApiTests.*;
import static com.zalrelor.uac.android.api.view.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.util.ContextUtils;
import com.zalrelor.uac.android.common.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameAssistDialogActivityTest {

	@Test
	public void hideTurnsTheBallOff() throws Exception {
		ContextUtils.setContext(context());
		String hide = L10NString.getString("zalrelor_game_hide_btnnamet");
		// as FloatWindowSmallView.initHideDialog starts it
		Intent i = new Intent(context(), GameAssistDialogActivity.class);
		i.putExtra("screenOrientation", 1);
		i.putExtra("gameassistprompt", "隐藏悬浮球？");
		i.putExtra("btnname", hide);
		GameAssistDialogActivity a = Robolectric.buildActivity(GameAssistDialogActivity.class, i)
				.setup().get();
		assertEquals("隐藏悬浮球？", text(a, "uac_gameassist_dialog_tv"));
		assertEquals(hide, text(a, "uac_identity_ok_btn"));
		view(a, "uac_identity_ok_btn").performClick();
		assertFalse(PreferenceUtil.getInstance().getBoolean("showwin", true));
		assertTrue(PreferenceUtil.getInstance().getBoolean("userHideShowwin", false));
		assertTrue(a.isFinishing());
	}
}
