package com.zalrelor.uac.android.api.view;

import static com.zalrelor.uac.android.api.ApiTests.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.zalrelor.uac.android.common.callback.IActivityResponse;

import org.robolectric.RuntimeEnvironment;

/**
 * Steps of the screen tests' own: the caller's side of the "activityResponse" extra and the
 * texts shown; the stand-in server's calls and waiting are ApiTests'.
 */
final class ScreenTests {

	/** what the screen answered through "activityResponse" */
	static class Answer extends IActivityResponse.Stub {
		/**
		 * The screen writes these on another thread while the test waits on them; volatile makes
		 * the writes visible.
		 */
		volatile Bundle result;
		volatile boolean canceled;

		public void onResult(Bundle value) {
			result = value;
		}

		/**
		 * Errors are not recorded; these tests wait only on result.
		 */
		public void onError(int error, String message) {
		}

		public void onCancel() {
			canceled = true;
		}
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * tag is the view name ApiTests.view looks up.
	 */
	static String text(Activity a, String tag) {
		return ((TextView) view(a, tag)).getText().toString();
	}
}
