/*
 * Declares the score queries: ScoreParams holds the request paths and the JSON field names read
 * from replies, and the listener interfaces share OnErrorListener so each success callback is
 * paired with onError(ErrInfo).
 */
package com.zalrelor.uac.android.api.support;

import android.os.Bundle;

import com.zalrelor.uac.android.api.ErrInfo;

public interface ScoreInfo {

	static class ScoreParams {
		/**
		 * Paths are relative; CoolScoreInfo turns them into full URIs through
		 * ProtocolBuilder.getBuilder.
		 */
		public static final String API_GETTOTALSCORE = "api/score/get_total_score";
		public static final String API_GETDETAILSCOREINFO = "api/score/get_detail_score_info";
		public static final String API_GETEXCHANGERATE = "api/score/get_exchange_rate";
		/**
		 * Response field names; CoolScoreInfo reads total_score for getTotalScore and all three
		 * score fields for getDetailScoreInfo with HTTPAgent.getInt.
		 */
		public static final String KEY_TOTAL_SCORE = "total_score";
		public static final String KEY_EXCHANGED_SCORE = "exchanged_score";
		public static final String KEY_EXCHANGABLE_SCORE = "exchangable_score";
		public static final String KEY_EXCHANGE_RATE = "exchange_rate";
		public static final String KEY_EXCHANGE_ID = "exchangeid";
		public static final String KEY_SCORE = "score";
		public static final String KEY_DATE = "date";
		public static final String KEY_SUMMARY = "summary";
		public static final String KEY_PAGE_OFFSET = "page_offset";
		public static final String KEY_PAGE_SIZE = "page_size";
		public static final String KEY_START_DATE = "start_date";
		public static final String KEY_CONSUME_ID = "consumeid";
	}

	/**
	 * The implementation in this document returns 0 once the request is queued and reports the
	 * result through the listener.
	 */
	public int getTotalScore(Bundle bundle, OnTotalScoreListener listener);

	public int getDetailScoreInfo(Bundle bundle, OnDetailScoreInfoListener listener);

	static interface OnTotalScoreListener extends OnErrorListener {
		public void onResult(int totalScore);
	}

	static interface OnDetailScoreInfoListener extends OnErrorListener {
		public void onResult(int totalScore, int exchangedScore,
				int exchangableScore);
	}	

	static interface OnErrorListener {
		public void onError(ErrInfo errInfo);
	}

	static interface OnExchangeRateListener extends OnErrorListener {
		public void onResult(int exchangeRate);
	}


}
