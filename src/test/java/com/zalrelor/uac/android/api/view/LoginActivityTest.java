/*
 * Drives LoginActivity and the screens it opens, starting it with an Intent that carries
 * loginType, appId and an ActivityResponse wrapping the Answer collector. Tests type into views
 * found by tag, click, and wait either for the screen's state or for Answer.result, which holds
 * what the screen sent back. Register and find-password screens, opened for a result, are built by
 * hand from the recorded intent and completed by finishPhoneScreen. Their result is then handed
 * back with receiveResult so LoginActivity can finish the login.
 */
package com.zalrelor.uac.android.api.view;

import static com.zalrelor.uac.android.api.ApiTests.*;
import static com.zalrelor.uac.android.api.view.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.zalrelor.uac.android.common.callback.ActivityResponse;
import com.zalrelor.uac.android.common.util.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Collects what the test's single LoginActivity answers.
	 */
	private final Answer answer = new Answer();

	/** the screen as LocalClient.doLogin4Login4app starts it */
	private LoginActivity start(String loginType) {
		Intent i = new Intent();
		i.setClassName(context(), "com.zalrelor.uac.android.api.view.LoginActivity");
		// Tests pass "new" to open in SMS-code mode and null for the default mode.
		i.putExtra("loginType", loginType);
		i.putExtra("appId", APP_ID);
		i.putExtra("activityResponse", new ActivityResponse(answer));
		return Robolectric.buildActivity(LoginActivity.class, i).setup().get();
	}

	@Test
	public void smsModeFillsTheCodeFromTheIncomingSms() throws Exception {
		String phone = newAccount("pass1234");
		LoginActivity a = start("new");
		type(a, "umgr_login_input_username", phone);
		view(a, "umgr_login_request_code").performClick();
		// The request button turns unclickable once the code request is under way; only after that
		// does the test read the code the server sent.
		waitFor(() -> !view(a, "umgr_login_request_code").isClickable());
		String code = code(phone);
		// GSM SMS-DELIVER: no SMSC, first octet, sender 1069, PID, DCS UCS2, time stamp, length, text
		byte[] body = ("验证码" + code + "，请勿泄露").getBytes("UTF-16BE");
		// The last header byte is the text length in bytes. For example, with a six-digit code the
		// text has 14 characters, which is 28 bytes in UTF-16BE.
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(new byte[] { 0, 4, 4, (byte) 0x81, 0x01, (byte) 0x96, 0, 8, 0x52, 0x50, 0x10, 0x21, 0x43, 0, 0,
				(byte) body.length });
		pdu.write(body);
		// The "pdus" array and "3gpp" format are the extras Android's SMS parsing reads from this
		// broadcast.
		context().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp"));
		// Passes only when the code field holds exactly the sent code; if the SMS is never read,
		// the wait times out.
		waitFor(() -> code.equals(text(a, "umgr_login_input_code")));
	}

	@Test
	public void agreementOpensTheAgreementPage() throws Exception {
		LoginActivity a = start("new");
		view(a, "umgr_login_agree_clause_2_agreement").performClick();
		// Robolectric only records the started intent, so the test builds AssistActivity from it
		// to check the title and the URL its WebView loaded.
		Intent i = shadowOf(a).getNextStartedActivity();
		AssistActivity page = Robolectric.buildActivity(AssistActivity.class, i).setup().get();
		assertEquals("用户协议", text(page, "umgr_title_middle_name"));
		assertEquals("http://passport.uac-provider.example/help/agreement.html",
				shadowOf((WebView) view(page, "uac_assist_webview")).getLastLoadedUrl());
	}

	@Test
	public void oneKeyRegisterAnswersWithTheSimPhone() throws Exception {
		// "4600" plus 11 digits of nanoTime makes a 15-digit IMSI that differs between runs, so
		// the server sees a new SIM each time.
		String imsi = "4600" + String.format("%011d", System.nanoTime() % 100000000000L);
		// Reading the subscriber id needs this permission and a ready SIM; without them the SIM
		// cannot be read.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowTelephonyManager tm = shadowOf(context().getSystemService(TelephonyManager.class));
		tm.setSimState(TelephonyManager.SIM_STATE_READY);
		tm.setSubscriberId(imsi);
		LoginActivity a = start(null);
		// The dialog's positive button leads to one-key register; the register test below presses
		// the negative one to reach the phone-number screen.
		view(a, "umgr_login_register").performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
				.performClick();
		waitFor(() -> null != answer.result);
		// Only the leading digit of the assigned username is checked, and rtkt must carry a
		// ticket.
		assertTrue(answer.result.getString("username").startsWith("1"));
		assertFalse(TextUtils.isEmpty(answer.result.getString("rtkt")));
	}

	/** fills the phone screen, asks for the code and submits; returns its result */
	private Intent finishPhoneScreen(RegisterActivity screen, String phone, String password)
			throws Exception {
		// Accepts RegisterActivity or FindpwdActivity, which share these tags.
		type(screen, "umgr_register_input_phone", phone);
		view(screen, "umgr_register_request_code").performClick();
		// This screen reports a sent code through its error prompt field, so the wait is on that
		// text.
		waitFor(() -> "验证码已发送，请查收短信".equals(text(screen, "umgr_register_error_prompt")));
		type(screen, "umgr_register_input_code", code(phone));
		type(screen, "umgr_register_input_password", password);
		view(screen, "umgr_register_submit").performClick();
		// A successful submit finishes the screen; its result code and intent are read from the
		// shadow.
		waitFor(() -> screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		return shadowOf(screen).getResultIntent();
	}

	@Test
	public void registerReturnsTheNewAccountAndLogsInEvenFromSmsMode() throws Exception {
		// newPhone gives a number with no account, since this test registers it; the find-password
		// test uses newAccount because there the account must already exist.
		String phone = newPhone();
		LoginActivity a = start("new");
		view(a, "umgr_login_register").performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE)
				.performClick();
		// Idling runs anything the dialog posted before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class, started.intent)
				.setup().get();
		assertEquals("手机号注册", text(screen, "umgr_title_middle_name"));
		Intent data = finishPhoneScreen(screen, phone, "pass5678");
		// Handing the register result back makes LoginActivity answer with the new username and
		// password, even though it was opened in SMS mode.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data);
		waitFor(() -> null != answer.result);
		assertEquals(phone, answer.result.getString("username"));
		assertEquals("pass5678", answer.result.getString("password"));
	}

	@Test
	public void findPasswordReturnsTheNewPasswordAndLogsIn() throws Exception {
		String phone = newAccount("oldpass1");
		LoginActivity a = start(null);
		// The normal mode is chosen before typing, and the find-password screen then shows the
		// typed phone prefilled.
		view(a, "umgr_login_radiobutton_normal").performClick();
		type(a, "umgr_login_input_username", phone);
		view(a, "umgr_login_findpwd").performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		FindpwdActivity screen = Robolectric.buildActivity(FindpwdActivity.class, started.intent)
				.setup().get();
		assertEquals("找回密码", text(screen, "umgr_title_middle_name"));
		assertEquals(phone, text(screen, "umgr_register_input_phone"));
		// FindpwdActivity is passed where a RegisterActivity is expected, so it goes through the
		// same phone-screen steps.
		Intent data = finishPhoneScreen(screen, phone, "newpass1");
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data);
		waitFor(() -> null != answer.result);
		assertEquals("newpass1", answer.result.getString("password"));
	}
}
