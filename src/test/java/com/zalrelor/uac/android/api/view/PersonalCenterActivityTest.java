package com.zalrelor.uac.android.api.view;

import static com.zalrelor.uac.android.api.ApiTests.*;
import static com.zalrelor.uac.android.api.view.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import com.zalrelor.uac.android.api.provider.LocalComplexProvider;
import com.zalrelor.uac.android.common.callback.ActivityResponse;
import com.zalrelor.uac.android.common.provider.Provider;
import com.zalrelor.uac.android.common.util.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PersonalCenterActivityTest {

	@Test
	public void showsTheUserAndLogsOut() throws Exception {
		String phone = newAccount("pass1234");
		Provider provider = LocalComplexProvider.get(context());
		storedTicket(phone, "pass1234");
		Answer answer = new Answer();
		// as LocalClient.showUserInfo starts it
		Intent i = new Intent();
		i.setClassName(context(), "com.zalrelor.uac.android.api.view.PersonalCenterActivity");
		i.putExtra("appId", APP_ID);
		i.putExtra("activityResponse", new ActivityResponse(answer));
		PersonalCenterActivity a = Robolectric.buildActivity(PersonalCenterActivity.class, i)
				.setup().get();
		assertEquals("个人中心", text(a, "umgr_title_middle_name"));
		assertEquals("昵称", text(a, "nick_name_prompt"));
		waitFor(() -> !TextUtils.isEmpty(text(a, "nick_name_content")));
		view(a, "button_exit_login").performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
				.performClick();
		waitFor(() -> null != answer.result);
		assertTrue(answer.result.getBoolean("is_logouta_app_account"));
		assertEquals(phone, answer.result.getString("username"));
		assertNull(provider.getTKT(APP_ID));
	}
}
