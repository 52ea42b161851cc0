package com.zalrelor.uac.android.api.view;

import static com.zalrelor.uac.android.api.ApiTests.*;
import static com.zalrelor.uac.android.api.view.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.zalrelor.uac.android.common.callback.ActivityResponse;
import com.zalrelor.uac.android.common.provider.TKTEntity;
import com.zalrelor.uac.android.common.util.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OAuth2ActivityTest {

	@Test
	public void approveAnswersWithAnAuthCode() throws Exception {
		String phone = newAccount("pass1234");
		TKTEntity t = ticket(phone, "pass1234");
		Answer answer = new Answer();
		// as OAuth2Helper.doAuthorize4OAuth2 starts it
		Intent i = new Intent(context(), OAuth2Activity.class);
		i.putExtra("responseType", "code");
		i.putExtra("uid", t.getUID());
		i.putExtra("tkt", t.getTKT());
		i.putExtra("loginsource", "coolpad");
		i.putExtra("inputaccount", phone);
		i.putExtra("appId", APP_ID);
		i.putExtra("activityResponse", new ActivityResponse(answer));
		OAuth2Activity a = Robolectric.buildActivity(OAuth2Activity.class, i).setup().get();
		waitFor(() -> text(a, "uac_oauth2_appname").contains("示例游戏"));
		assertEquals("当前帐号：" + phone, text(a, "uac_oauth2_account"));
		view(a, "uac_oauth2_ok_btn").performClick();
		waitFor(() -> null != answer.result);
		assertEquals(0, answer.result.getInt("responseCode"));
		assertEquals(APP_ID, answer.result.getString("appId"));
		assertFalse(TextUtils.isEmpty(answer.result.getString("code")));
	}
}
