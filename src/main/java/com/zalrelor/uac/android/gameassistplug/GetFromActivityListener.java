/*
 * Host callbacks for switching fragments with arguments, handing out a Bundle, WsApi and
 * SMSHelper, and finishing.
 */
package com.zalrelor.uac.android.gameassistplug;

import android.os.Bundle;

import com.zalrelor.uac.android.common.ws.SMSHelper;
import com.zalrelor.uac.android.common.ws.WsApi;

public interface GetFromActivityListener {
	
	public void changeFragment(int frag , Bundle bundle);
	
	public Bundle  getBundle();
	
	public WsApi getWsApi();
	
	public SMSHelper getSMSAgent();
	
	public void finishActivity();

}
