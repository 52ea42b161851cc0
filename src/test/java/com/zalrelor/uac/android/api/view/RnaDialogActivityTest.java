package com.zalrelor.uac.android.api.view;

import static com.zalrelor.uac.android.api.ApiTests.*;
import static com.zalrelor.uac.android.api.view.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zalrelor.uac.android.common.callback.ActivityResponse;
import com.zalrelor.uac.android.common.provider.TKTEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RnaDialogActivityTest {

	@Test
	public void confirmIsEnabledByTypingAndBindsTheCard() throws Exception {
		String phone = newAccount("pass1234");
		TKTEntity t = ticket(phone, "pass1234");
		Answer answer = new Answer();
		// as OAuth2Helper.doBindIdCard starts it
		Intent i = new Intent(context(), RnaDialogActivity.class);
		i.putExtra("uid", t.getUID());
		i.putExtra("tkt", t.getTKT());
		i.putExtra("appId", APP_ID);
		i.putExtra("code", "c1");
		i.putExtra("activityResponse", new ActivityResponse(answer));
		RnaDialogActivity a = Robolectric.buildActivity(RnaDialogActivity.class, i).setup().get();
		assertEquals("确定", text(a, "uac_identity_ok_btn"));
		assertFalse(view(a, "uac_identity_ok_btn").isEnabled());
		type(a, "uac_real_name_et", "张三");
		type(a, "uac_identity_card_et", "110101199001010015");
		assertTrue(view(a, "uac_identity_ok_btn").isEnabled());
		view(a, "uac_identity_ok_btn").performClick();
		waitFor(() -> null != answer.result);
		assertEquals("19900101", answer.result.getString("key_rna_identity_card_number"));
		assertEquals("c1", answer.result.getString("code"));
	}
}
