/*
 * Base holder for the assistant message API: it keeps the caller's context and a MsgRequestBuilder
 * made from it. It declares callbacks for a config result with one Bundle, a pull with a Bundle
 * list, and a reply that carries only a code.
 */
package com.zalrelor.uac.android.gameassistplug.message;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

public class MsgBasicApi {
	private static final String TAG = "AssistBasicApi";

	public MsgRequestBuilder requestBuilder = null;
	public Context context = null;
	
	public  MsgBasicApi(Context context) {
		this.context = context;
		this.requestBuilder = MsgRequestBuilder.create(context);
	}

	public interface OnGetAssistConfigListener {
		public void onDone(int rcode, Bundle params);
	}
	
	public interface OnGetAssistMsgListener {
		public void onDone(int rcode, List<Bundle> params);
	}
	
	public interface onAssistMsgListener {
		public void onDone(int rcode);
	}

}
