package com.zalrelor.uac.android.api.view;

import static com.zalrelor.uac.android.api.ApiTests.*;
import static com.zalrelor.uac.android.api.view.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zalrelor.uac.android.common.callback.ActivityResponse;
import com.zalrelor.uac.android.common.util.GameAssistUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterRnaActivityTest {

	@Test
	public void skipAnswersSkipped() throws Exception {
		GameAssistUtils.isSkipRnaDialog = 1;
		Answer answer = new Answer();
		// as TKTResolver.doBindIdCard starts it
		Intent i = new Intent(context(), InterRnaActivity.class);
		i.putExtra("uid", "1");
		i.putExtra("tkt", "t");
		i.putExtra("appId", APP_ID);
		i.putExtra("activityResponse", new ActivityResponse(answer));
		InterRnaActivity a = Robolectric.buildActivity(InterRnaActivity.class, i).setup().get();
		assertEquals("实名认证", text(a, "umgr_title_middle_name"));
		assertEquals("跳过", text(a, "uac_identity_cancel_btn"));
		view(a, "uac_identity_cancel_btn").performClick();
		waitFor(() -> null != answer.result);
		assertEquals(1, answer.result.getInt("responseCode"));
		assertTrue(answer.result.getBoolean("skipCertificationScreen"));
		assertTrue(a.isFinishing());
	}
}
