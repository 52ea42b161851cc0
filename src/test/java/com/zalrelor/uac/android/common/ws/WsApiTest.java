package com.zalrelor.uac.android.common.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The account calls the jobs make, against the stand-in server (stubs/server.py). */
@RunWith(RobolectricTestRunner.class)
public class WsApiTest {

	private static final String APP_ID = "1000001";
	private final Application app = RuntimeEnvironment.getApplication();
	private final WsApi api = WsApi.get(app, null, null);
	private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();

	private static String admin(String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost" + path).openConnection();
		if (null != json) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes("UTF-8"));
			}
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	private static String newPhone() {
		return "137" + String.format("%08d", (System.nanoTime() / 1000) % 100000000L);
	}

	/** a new account whose user name and phone are the returned phone number */
	private static String newAccount(String password, boolean idcard) throws Exception {
		String phone = newPhone();
		admin("/stub/account", "{\"username\":\"" + phone + "\",\"password\":\"" + password + "\",\"phone\":\"" + phone
				+ "\",\"idcard\":" + idcard + "}");
		return phone;
	}

	/** the next listener call's arguments; idles the main looper while waiting */
	private Object[] next() throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Object[] args = results.poll(20, TimeUnit.MILLISECONDS);
			if (null != args) {
				return args;
			}
		}
		throw new AssertionError("no callback");
	}

	private String[] login(String phone, String password) throws Exception {
		api.login(phone, password, APP_ID, (rcode, uid, rtkt) -> results.add(new Object[] { rcode, uid, rtkt }));
		Object[] r = next();
		assertEquals(0, r[0]);
		api.login4app((String) r[1], (String) r[2], APP_ID, (rcode, tkt) -> results.add(new Object[] { rcode, tkt }));
		Object[] t = next();
		assertEquals(0, t[0]);
		return new String[] { (String) r[1], (String) t[1] };
	}

	@Test
	public void passwordLoginGivesATicketOnTheMainThreadAndRejectsAWrongPassword() throws Exception {
		String phone = newAccount("pass1234", false);
		WsApi screenApi = WsApi.get(app, new Handler(Looper.getMainLooper()), null);
		screenApi.login(phone, "pass1234", APP_ID,
				(rcode, uid, rtkt) -> results.add(new Object[] { rcode, uid, rtkt, Looper.myLooper() }));
		Object[] ok = next();
		assertEquals(0, ok[0]);
		assertNotNull(ok[1]);
		assertNotNull(ok[2]);
		assertSame(Looper.getMainLooper(), ok[3]);

		api.login(phone, "wrong999", APP_ID, (rcode, uid, rtkt) -> results.add(new Object[] { rcode, uid }));
		assertEquals(1004, next()[0]);
		api.login("13000000000", "pass1234", APP_ID, (rcode, uid, rtkt) -> results.add(new Object[] { rcode, uid }));
		assertEquals(1001, next()[0]);
	}

	@Test
	public void smsLoginTakesTheCodeTheServerSentAndOnlyThatCode() throws Exception {
		String phone = newAccount("pass1234", false);
		api.dynamicLoginGetActivateCode(phone, APP_ID, rcode -> results.add(new Object[] { rcode }));
		assertEquals(0, next()[0]);
		String code = admin("/stub/code?phone=" + phone, null).replaceAll(".*\"code\"\\s*:\\s*\"(\\d+)\".*", "$1");

		api.dynamicLogin(phone, "000000".equals(code) ? "111111" : "000000", APP_ID,
				(rcode, uid, rtkt, isSetPwd) -> results.add(new Object[] { rcode }));
		assertEquals(1005, next()[0]);
		api.dynamicLogin(phone, code, APP_ID,
				(rcode, uid, rtkt, isSetPwd) -> results.add(new Object[] { rcode, rtkt, isSetPwd }));
		Object[] r = next();
		assertEquals(0, r[0]);
		assertNotNull(r[1]);
		assertEquals(true, r[2]);
	}

	@Test
	public void appTicketChecksUntilLogout() throws Exception {
		String[] ticket = login(newAccount("pass1234", false), "pass1234");
		api.checkTKT(ticket[0], "", ticket[1], APP_ID, rcode -> results.add(new Object[] { rcode }));
		assertEquals(0, next()[0]);
		api.getBasicUserInfo(ticket[0], ticket[1], null, (rcode, bundle) -> results.add(new Object[] { rcode, bundle }));
		Object[] info = next();
		assertEquals(0, info[0]);
		assertEquals("http://localhost/headimage/" + ticket[0] + ".png", ((Bundle) info[1]).getString("headimage"));

		api.logout4app(ticket[0], ticket[1], APP_ID, rcode -> results.add(new Object[] { rcode }));
		assertEquals(0, next()[0]);
		api.checkTKT(ticket[0], "", ticket[1], APP_ID, rcode -> results.add(new Object[] { rcode }));
		assertEquals(1016, next()[0]);
	}

	@Test
	public void consentIsAskedUntilAnAuthCodeAndTheRealNameStepUntilTheCardIsBound() throws Exception {
		String[] ticket = login(newAccount("pass1234", true), "pass1234");
		api.checkAuthorized(ticket[0], APP_ID, "", rcode -> results.add(new Object[] { rcode }));
		assertEquals(1030, next()[0]);
		api.getAuthCode(ticket[0], ticket[1], APP_ID, "",
				(rcode, code, setidcard, skip) -> results.add(new Object[] { rcode, code, setidcard }));
		Object[] code = next();
		assertEquals(0, code[0]);
		assertNotNull(code[1]);
		assertEquals(1, code[2]);
		api.checkAuthorized(ticket[0], APP_ID, "", rcode -> results.add(new Object[] { rcode }));
		assertEquals(0, next()[0]);

		api.bindIdCard(ticket[0], ticket[1], "dev", "11010119900307001X", "张三", rcode -> results.add(new Object[] { rcode }));
		assertEquals(0, next()[0]);
		api.getTokenImplicit(ticket[0], ticket[1], APP_ID, "", (rcode, openid, token, refresh, expires, setidcard,
				skip) -> results.add(new Object[] { rcode, token, setidcard }));
		Object[] token = next();
		assertEquals(0, token[0]);
		assertNotNull(token[1]);
		assertEquals(0, token[2]);
	}

	@Test
	public void oneKeyRegisterTextsAChannelThenLogsInAndKnowsTheSimAfterwards() throws Exception {
		String imsi = "4600" + String.format("%011d", System.nanoTime() % 100000000000L);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSubscriberId(imsi);
		shadowOf(tm).setSimSerialNumber("8986" + imsi);
		WsApi screenApi = WsApi.get(app, new Handler(Looper.getMainLooper()), null);
		BasicWsApi.OnActivateListener listener = (rcode, phone, uid, rtkt) -> results.add(new Object[] { rcode, phone, uid, rtkt });

		EasyActivateHelper.get(app, APP_ID, SMSHelper.get(app), screenApi, new Handler(Looper.getMainLooper()), listener).execute();
		Object[] r = next();
		assertEquals(0, r[0]);
		assertTrue(((String) r[1]).startsWith("13"));
		assertNotNull(r[2]);
		assertFalse(((String) r[3]).isEmpty());
		assertEquals(imsi, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

		EasyActivateHelper.get(app, APP_ID, SMSHelper.get(app), screenApi, new Handler(Looper.getMainLooper()), listener).execute();
		Object[] again = next();
		assertEquals(1002, again[0]);
		assertEquals(r[1], again[1]);
	}
}
