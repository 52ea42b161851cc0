/*
 * Queries a user's score totals from the passport hosts without blocking the caller. Each public
 * query reads openId, accessToken and appId from the bundle, hands a task to Executor and returns
 * 0 at once. The task builds a POST through the matching build method, with the URI from
 * getBuilder and a JSON body of the three values, and executes it. It then reports to the listener
 * from its finally block, so a non-null listener hears back once per call with either the values
 * or an ErrInfo.
 */
package com.zalrelor.uac.android.api.support;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.zalrelor.uac.android.api.ErrInfo;
import com.zalrelor.uac.android.common.http.HTTPAgent;
import com.zalrelor.uac.android.common.http.Host;
import com.zalrelor.uac.android.common.http.PostAgent;
import com.zalrelor.uac.android.common.http.ProtocolBuilder;
import com.zalrelor.uac.android.common.util.Executor;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;

public class CoolScoreInfo extends ProtocolBuilder implements ScoreInfo {
	
	private static final String TAG = "CoolScoreInfo";
	public CoolScoreInfo(Context context){
		super(context);
	}
	
	@Override
	public int getTotalScore(Bundle bundle, final OnTotalScoreListener listener) {
		final String openId = KVUtils.get(bundle, "openId");
    	final String accessToken = KVUtils.get(bundle, "accessToken");
    	final String appId = KVUtils.get(bundle, "appId");
		// The token is masked as *** so log lines built from this prefix never print it, while
		// openId and appId stay visible for tracing.
		final String prefix = "[getTotalScore]" + "[openId:" + openId + "][accessToken:***][appId:" + appId + "]";
		Executor.execute(new Executor.RunNoThrowable(prefix) {
			
			@Override
			public void rundo() {
				long nt = System.currentTimeMillis();
        		long dt = 0;
        		// Starts at 1 so that an exception before any reply is known leaves a non-zero
        		// code: if execute() throws, the finally block calls onError(new ErrInfo(1)).
        		int rcode = 1;
        		int total = 0;
        		try {
        			HTTPAgent agent = buildGetTotalScore(openId, accessToken, appId);
        			agent.execute();
        			dt = System.currentTimeMillis() - nt;
        			if(agent.ok()) {
        				total = agent.getInt(ScoreInfo.ScoreParams.KEY_TOTAL_SCORE);
                		rcode = 0;
        				LogUtil.i(TAG, prefix + "[millis:" + dt + "] get total score ok(" + total + ")");
        			} else {
        				// Whatever code the agent reports is passed on as is; if it were 0, the
        				// finally block would take the success branch and report a total of 0.
        				rcode = agent.getRcode();
                		LogUtil.e(TAG, prefix + "[millis:" + dt + "] get total score failed(" + rcode + ")");
        			}
        		} catch(Exception e) {
        			dt = System.currentTimeMillis() - nt;
        			LogUtil.e(TAG, prefix + "[millis:" + dt + "] get total score failed(Exception)", e);
        		} finally {
        			if(null != listener) {
        				if(0 == rcode) {
        					listener.onResult(total);
        				} else {
        					listener.onError(new ErrInfo(rcode));
        				}
        			}
        		}
			}
		});
		// 0 only means the task was handed to Executor; the score arrives later through the
		// listener.
		return 0;
	}

	@Override
	public int getDetailScoreInfo(Bundle bundle,
			final OnDetailScoreInfoListener listener) {
		final String openId = KVUtils.get(bundle, "openId");
    	final String accessToken = KVUtils.get(bundle, "accessToken");
    	final String appId = KVUtils.get(bundle, "appId");
		final String prefix = "[getDetailScoreInfo]" + "[openId:" + openId + "][accessToken:***][appId:" + appId + "]";
		Executor.execute(new Executor.RunNoThrowable(prefix){
			@Override
			public void rundo() {
				long nt = System.currentTimeMillis();
        		long dt = 0;
        		int rcode = 1;
        		int totalScore = 0;
        		int exchangedScore = 0;
        		int exchangableScore = 0;
        		try {
        			HTTPAgent agent = buildGetDetailScoreInfo(openId, accessToken, appId);
        			agent.execute();
        			dt = System.currentTimeMillis() - nt;
        			if(agent.ok()) {
        				// All three counts must be read before rcode becomes 0: if the second or
        				// third getInt throws, rcode is still 1 and the values already read are
        				// dropped in favour of onError.
        				totalScore = agent.getInt(ScoreInfo.ScoreParams.KEY_TOTAL_SCORE);
        				exchangedScore = agent.getInt(ScoreInfo.ScoreParams.KEY_EXCHANGED_SCORE);
        				exchangableScore = agent.getInt(ScoreInfo.ScoreParams.KEY_EXCHANGABLE_SCORE);
                		rcode = 0;
        				LogUtil.i(TAG, prefix + "[millis:" + dt + "] get detail score info ok(" + totalScore + "," + exchangedScore + "," + exchangableScore + ")");
        			} else {
        				rcode = agent.getRcode();
                		LogUtil.e(TAG, prefix + "[millis:" + dt + "] get detail score info failed(" + rcode + ")");
        			}
        		} catch(Exception e) {
        			dt = System.currentTimeMillis() - nt;
        			LogUtil.e(TAG, prefix + "[millis:" + dt + "] get detail score info failed(Exception)", e);
        		} finally {
        			if(null != listener) {
        				if(0 == rcode) {
        					listener.onResult(totalScore, exchangedScore, exchangableScore);
        				} else {
        					listener.onError(new ErrInfo(rcode));
        				}
        			}
        		}
			}
			
		});
		return 0;
	}
	
	/**
	 * Builds, but does not run, the POST: the path comes from ProtocolBuilder.getBuilder, the
	 * hosts from Host.Passport, and the body is JSON with the keys openId, accessToken and appId
	 * in camel case.
	 */
	public HTTPAgent buildGetTotalScore(String openId, String accessToken, String appId) {
		Uri.Builder ub = getBuilder(ScoreInfo.ScoreParams.API_GETTOTALSCORE);
		HTTPAgent.Builder hb = new HTTPAgent.Builder();
		append(hb, "openId", openId);
		append(hb, "accessToken", accessToken);
		append(hb, "appId", appId);
		return new PostAgent(ub.build(), Host.Passport.getHosts(), hb.buildJSON());
	}
	
	public HTTPAgent buildGetDetailScoreInfo(String openId, String accessToken, String appId) {
		Uri.Builder ub = getBuilder(ScoreInfo.ScoreParams.API_GETDETAILSCOREINFO);
		HTTPAgent.Builder hb = new HTTPAgent.Builder();
		append(hb, "openId", openId);
		append(hb, "accessToken", accessToken);
		append(hb, "appId", appId);
		return new PostAgent(ub.build(), Host.Passport.getHosts(), hb.buildJSON());
	}

	/**
	 * Same request shape as the two builders above, aimed at the exchange-rate path.
	 */
	public HTTPAgent buildGetExchangeRate(String openId, String accessToken, String appId) {
		Uri.Builder ub = getBuilder(ScoreInfo.ScoreParams.API_GETEXCHANGERATE);
		HTTPAgent.Builder hb = new HTTPAgent.Builder();
		append(hb, "openId", openId);
		append(hb, "accessToken", accessToken);
		append(hb, "appId", appId);
		return new PostAgent(ub.build(), Host.Passport.getHosts(), hb.buildJSON());
	}
	
}
