/*
 * Calls WsApi directly against the test server and checks the rcode and values each listener
 * receives. Listeners push their arguments as an Object[] onto a blocking queue, and next() waits
 * for and removes the oldest entry. Each call is therefore awaited before the next is made, and
 * answers are read in arrival order. The shared api has no Handler. One test builds a client with
 * the main looper's Handler and checks that its listener runs on the main thread.
 */
package com.zalrelor.uac.android.common.ws;

import static com.zalrelor.uac.android.api.ApiTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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

import com.zalrelor.uac.android.common.provider.TKTEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The account calls the jobs make, against the stand-in server (stubs/server.py). */
@RunWith(RobolectricTestRunner.class)
public class WsApiTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final WsApi api = WsApi.get(app, null, null);
	/**
	 * Unbounded, so a listener's add never blocks.
	 */
	private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();

	/** the next listener call's arguments */
	private Object[] next() throws Exception {
		waitFor(() -> !results.isEmpty());
		// After the wait, poll cannot return null because only the test thread takes from the
		// queue.
		return results.poll();
	}

	@Test
	public void passwordLoginGivesATicketOnTheMainThreadAndRejectsAWrongPassword() throws Exception {
		String phone = newAccount("pass1234");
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
		// A fixed number this test never registered answers 1001, not the wrong-password 1004.
		api.login("13000000000", "pass1234", APP_ID, (rcode, uid, rtkt) -> results.add(new Object[] { rcode, uid }));
		assertEquals(1001, next()[0]);
	}

	@Test
	public void smsLoginTakesTheCodeTheServerSentAndOnlyThatCode() throws Exception {
		String phone = newAccount("pass1234");
		api.dynamicLoginGetActivateCode(phone, APP_ID, rcode -> results.add(new Object[] { rcode }));
		assertEquals(0, next()[0]);
		String code = code(phone);

		// Chooses a code that can never equal the real one: "111111" if the server sent "000000",
		// otherwise "000000".
		api.dynamicLogin(phone, "000000".equals(code) ? "111111" : "000000", APP_ID,
				(rcode, uid, rtkt, isSetPwd) -> results.add(new Object[] { rcode }));
		assertEquals(1005, next()[0]);
		api.dynamicLogin(phone, code, APP_ID,
				(rcode, uid, rtkt, isSetPwd) -> results.add(new Object[] { rcode, rtkt, isSetPwd }));
		Object[] r = next();
		assertEquals(0, r[0]);
		assertNotNull(r[1]);
		// The account from newAccount has a password, and the login reports isSetPwd true.
		assertEquals(true, r[2]);
	}

	@Test
	public void appTicketChecksUntilLogout() throws Exception {
		TKTEntity ticket = ticket(newAccount("pass1234"), "pass1234");
		api.checkTKT(ticket.getUID(), "", ticket.getTKT(), APP_ID, rcode -> results.add(new Object[] { rcode }));
		assertEquals(0, next()[0]);
		api.getBasicUserInfo(ticket.getUID(), ticket.getTKT(), null, (rcode, bundle) -> results.add(new Object[] { rcode, bundle }));
		Object[] info = next();
		assertEquals(0, info[0]);
		// The headimage URL must be the UID plus ".png" under the headimage path, the form
		// TKTResolverTest caches its avatar under.
		assertEquals("http://localhost/headimage/" + ticket.getUID() + ".png", ((Bundle) info[1]).getString("headimage"));

		api.logout4app(ticket.getUID(), ticket.getTKT(), APP_ID, rcode -> results.add(new Object[] { rcode }));
		assertEquals(0, next()[0]);
		// After logout4app, the same ticket is rejected with 1016.
		api.checkTKT(ticket.getUID(), "", ticket.getTKT(), APP_ID, rcode -> results.add(new Object[] { rcode }));
		assertEquals(1016, next()[0]);
	}

	@Test
	public void consentIsAskedUntilAnAuthCodeAndTheRealNameStepUntilTheCardIsBound() throws Exception {
		TKTEntity ticket = ticket(newAccount("pass1234", true), "pass1234");
		// The true flag gives an account that needs its card bound. Before any auth code,
		// checkAuthorized answers 1030; after getAuthCode, the same check answers 0.
		api.checkAuthorized(ticket.getUID(), APP_ID, "", rcode -> results.add(new Object[] { rcode }));
		assertEquals(1030, next()[0]);
		api.getAuthCode(ticket.getUID(), ticket.getTKT(), APP_ID, "",
				(rcode, code, setidcard, skip) -> results.add(new Object[] { rcode, code, setidcard }));
		Object[] code = next();
		assertEquals(0, code[0]);
		assertNotNull(code[1]);
		// setidcard is 1 while the card is unbound; after bindIdCard, getTokenImplicit reports 0.
		assertEquals(1, code[2]);
		api.checkAuthorized(ticket.getUID(), APP_ID, "", rcode -> results.add(new Object[] { rcode }));
		assertEquals(0, next()[0]);

		api.bindIdCard(ticket.getUID(), ticket.getTKT(), "dev", "11010119900307001X", "张三", rcode -> results.add(new Object[] { rcode }));
		assertEquals(0, next()[0]);
		api.getTokenImplicit(ticket.getUID(), ticket.getTKT(), APP_ID, "", (rcode, openid, token, refresh, expires, setidcard,
				skip) -> results.add(new Object[] { rcode, token, setidcard }));
		Object[] token = next();
		assertEquals(0, token[0]);
		assertNotNull(token[1]);
		assertEquals(0, token[2]);
	}

	@Test
	public void errorAnswersFreeTheirConnectionsAndEachAvatarUrlHasItsOwnCacheFile() throws Exception {
		freshSdk(); // the cache folder comes from the SDK's context
		TKTEntity ticket = ticket(newAccount("pass1234"), "pass1234");
		String uid = ticket.getUID();
		// more error answers in a row than the client keeps connections to one host (5): an avatar that is
		// gone, and an account call this server does not serve
		for (int i = 0; i < 6; i++) {
			// Each round makes two error answers, 3404 and 3504, so six rounds give twelve, more
			// than the five connections kept per host; if an error answer did not free its
			// connection, a later call would stall and the wait would time out.
			api.getUserLogo(uid, "http://localhost/avatar/" + uid + ".png", (rcode, path) -> results.add(new Object[] { rcode }));
			assertEquals(3404, next()[0]);
			api.getLoginApp(APP_ID, uid, ticket.getTKT(), (rcode, apps) -> results.add(new Object[] { rcode }));
			assertEquals(3504, next()[0]);
		}

		// an avatar URL whose query holds a slash, then another URL that ends in the same file name
		api.getUserLogo(uid, "http://localhost/headimage/" + uid + ".png?from=/centre", (rcode, path) -> results.add(new Object[] { rcode, path }));
		Object[] first = next();
		assertEquals(0, first[0]);
		api.getUserLogo(uid, "http://localhost/headimage/large/" + uid + ".png", (rcode, path) -> results.add(new Object[] { rcode, path }));
		Object[] second = next();
		assertEquals(0, second[0]);
		// The two paths differ, so the cache file is not derived from the file name alone.
		assertNotEquals(first[1], second[1]);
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

		// EasyActivateHelper texts the IMSI through SMSHelper and then logs in; the listener
		// receives rcode, phone, uid and rtkt.
		EasyActivateHelper.get(app, APP_ID, SMSHelper.get(app), screenApi, new Handler(Looper.getMainLooper()), listener).execute();
		Object[] r = next();
		assertEquals(0, r[0]);
		assertTrue(((String) r[1]).startsWith("13"));
		assertNotNull(r[2]);
		assertFalse(((String) r[3]).isEmpty());
		// The last text sent through SmsManager must be exactly the IMSI.
		assertEquals(imsi, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

		// A second run with the same SIM answers 1002 with the same phone, so the server
		// recognises an IMSI it has already registered.
		EasyActivateHelper.get(app, APP_ID, SMSHelper.get(app), screenApi, new Handler(Looper.getMainLooper()), listener).execute();
		Object[] again = next();
		assertEquals(1002, again[0]);
		assertEquals(r[1], again[1]);
	}
}
