/*
 * Holds a login ticket record (uid, ticket, account, login source, input account) and converts it
 * to and from a JSON string. parse reads a stored string and fills defaults for the last two
 * fields when their keys are absent. toString writes the record back, leaving out empty uid, tkt
 * and account, and writing an empty login source or input account as a single space. valid checks
 * only the three required fields.
 */
package com.zalrelor.uac.android.common.provider;

import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TKTEntity {

	private static final String TAG = "TKTEntity";
	private String uid = null;
	private String tkt = null;
	private String account = null;
	private String loginsource = null;
	private String inputaccount = null;
	
	public TKTEntity(String uid, String tkt, String account, String loginsource, String inputaccount) {
		super();
		this.uid = uid;
		this.tkt = tkt;
		this.account = account;
		this.loginsource = loginsource;
		this.inputaccount = inputaccount;
	}
	
	/**
	 * Returns null for empty input, for a missing uid, tkt or account key (getString throws
	 * JSONException), or for any other throwable. Example: {"uid":"1","tkt":"t","account":"a"}
	 * gives the fixed default login source and input account "a".
	 */
	public static TKTEntity parse(String json) {
	    try {
	        if(TextUtils.isEmpty(json)) {
                return null;
            }

	        JSONObject jo = new JSONObject(json);
            String uid = jo.getString("uid");
            String tkt = jo.getString("tkt");
            String account = jo.getString("account");
            String loginsource = "";
            if(jo.has("loginsource")) {
            	loginsource = jo.getString("loginsource");
            } else {
            	loginsource = "coolpad";//兼容历史数据的默认值
            }
            String inputaccount = "";
            // Only a missing key takes the default. A stored " " written by toString is read back
            // as " ".
            if(jo.has("inputaccount")) {
            	inputaccount = jo.getString("inputaccount");
            } else {
            	inputaccount = account;//兼容历史数据的默认值
            }
            return new TKTEntity(uid, tkt, account, loginsource, inputaccount);
        } catch (JSONException e) {
            LogUtil.e(TAG, "parse json failed(JSONException)", e); // 记录含票据，不写入日志
        } catch (Throwable e) {
            LogUtil.e(TAG, "parse json failed(Throwable)", e);
        }
        
        return null;
	}
	
	/**
	 * Null gives false. loginsource and inputaccount are not checked.
	 */
	public static boolean valid(TKTEntity entity) {
        if(null != entity) {
            return !TextUtils.isEmpty(entity.getTKT()) 
                    && !TextUtils.isEmpty(entity.getACCOUNT())
                    && !TextUtils.isEmpty(entity.getUID());
        }
        
        return false;
    }
	
	public String getACCOUNT() {
		return account;
	}
	public void setACCOUNT(String account) {
		this.account = account;
	}
	public String getUID() {
		return uid;
	}
	public void setUID(String uid) {
		this.uid = uid;
	}
	public String getTKT() {
		return tkt;
	}
	public void setTKT(String tkt) {
		this.tkt = tkt;
	}

	public String getLoginSource() {
		return loginsource;
	}

	public void setLoginSource(String loginsource) {
		this.loginsource = loginsource;
	}

	public String getInputAccount() {
		return inputaccount;
	}

	public void setInputAccount(String inputaccount) {
		this.inputaccount = inputaccount;
	}

	@Override
	public String toString()
	{
		JSONObject jo = new JSONObject();
		// 空值写成 " " 只用于存储，不改对象自身的字段
		String loginsource = this.loginsource;
		String inputaccount = this.inputaccount;
		
		// Each field has its own try, so a failure on one key does not stop the others from being
		// written.
		try
        {
            if(!TextUtils.isEmpty(uid))
            {
                jo.put("uid", uid);
            }
        }
        catch (JSONException e)
        {
            LogUtil.e(TAG, "put uid(" + uid + ") failed(JSONException)", e);
        }
		
		try
        {
            if(!TextUtils.isEmpty(tkt))
            {
                jo.put("tkt", tkt);
            }
        }
        catch (JSONException e)
        {
            LogUtil.e(TAG, "put tkt(" + tkt + ") failed(JSONException)", e);
        }
		
		try
        {
            if(!TextUtils.isEmpty(account))
            {
                jo.put("account", account);
            }
        }
        catch (JSONException e)
        {
            LogUtil.e(TAG, "put account(" + account + ") failed(JSONException)", e);
        }

		try
        {
			if(TextUtils.isEmpty(loginsource)) {
				// The empty value becomes a single space so the key is still written; parse then
				// keeps " " instead of applying its default.
				loginsource = " ";
			}
            if(!TextUtils.isEmpty(loginsource))
            {
                jo.put("loginsource", loginsource);
            }
        }
        catch (JSONException e)
        {
            LogUtil.e(TAG, "put loginsource(" + loginsource + ") failed(JSONException)", e);
        }

		try
        {
			if(TextUtils.isEmpty(inputaccount)) {
				inputaccount = " ";
			}
            if(!TextUtils.isEmpty(inputaccount))
            {
                jo.put("inputaccount", inputaccount);
            }
        }
        catch (JSONException e)
        {
            LogUtil.e(TAG, "put inputaccount(" + inputaccount + ") failed(JSONException)", e);
        }
		
        return jo.toString();
	}
}
