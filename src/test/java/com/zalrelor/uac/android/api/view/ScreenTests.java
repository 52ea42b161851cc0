package com.zalrelor.uac.android.api.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalrelor.uac.android.common.callback.IActivityResponse;
import com.zalrelor.uac.android.common.provider.TKTEntity;
import com.zalrelor.uac.android.common.ws.BasicWsApi;
import com.zalrelor.uac.android.common.ws.WsApi;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Steps shared by the screen tests: the stand-in server's admin calls, waiting for the screens'
 * callbacks, and the caller's side of the "activityResponse" extra.
 */
final class ScreenTests {

	static final String APP_ID = "1000001";

	/** what the screen answered through "activityResponse" */
	static class Answer extends IActivityResponse.Stub {
		volatile Bundle result;
		volatile boolean canceled;

		public void onResult(Bundle value) {
			result = value;
		}

		public void onError(int error, String message) {
		}

		public void onCancel() {
			canceled = true;
		}
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static String admin(String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost" + path).openConnection();
		if (null != json) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes("UTF-8"));
			}
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	/** a new account on the stand-in server; its phone number is also its user name */
	static String newAccount(String password) throws Exception {
		String phone = newPhone();
		admin("/stub/account", "{\"username\":\"" + phone + "\",\"password\":\"" + password
				+ "\",\"phone\":\"" + phone + "\"}");
		return phone;
	}

	static String newPhone() {
		return "139" + String.format("%08d", (System.nanoTime() / 1000) % 100000000L);
	}

	/** the last verification code the server sent to phone */
	static String code(String phone) throws Exception {
		return admin("/stub/code?phone=" + phone, null).replaceAll(".*\"code\"\\s*:\\s*\"?(\\w+).*", "$1");
	}

	/** signs in through the web service and returns the app ticket {uid, tkt} */
	static TKTEntity ticket(final String phone, String password) throws Exception {
		final WsApi api = WsApi.get(context(), null, null);
		final TKTEntity[] entity = new TKTEntity[1];
		api.login(phone, password, APP_ID, new BasicWsApi.OnLoginListener() {
			public void onDone(int rcode, final String uid, String rtkt) {
				api.login4app(uid, rtkt, APP_ID, new BasicWsApi.OnLogin4appListener() {
					public void onDone(int rcode, String tkt) {
						entity[0] = new TKTEntity(uid, tkt, phone, "coolpad", phone);
					}
				});
			}
		});
		waitFor(() -> null != entity[0]);
		return entity[0];
	}

	/** idles the main looper until done, at most 10 s */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", done.call());
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T view(Activity a, String tag) {
		return (T) a.getWindow().getDecorView().findViewWithTag(tag);
	}

	static String text(Activity a, String tag) {
		return ((TextView) view(a, tag)).getText().toString();
	}
}
