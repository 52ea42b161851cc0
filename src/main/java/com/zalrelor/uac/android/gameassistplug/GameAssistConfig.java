/*
 * Holds switches that hide single features of the game assistant, plus forum and message URLs.
 * Every switch starts false (shown) and both URLs start empty. Callers set values through plain
 * setters and pass the object to GameAssistApi, which hands it on to GameAssistWindowManager both
 * at construction and when onResume rebuilds the manager. toString renders the values as a JSON
 * object string.
 */
package com.zalrelor.uac.android.gameassistplug;

import com.zalrelor.uac.android.common.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GameAssistConfig {
    private final String TAG = "GameAssistConfig";
    private boolean hideMessage = false; // 隐藏消息,false:显示（默认） true:隐藏
    private boolean hideInfo = false; //隐藏延伸功能
    private boolean hideForum = false;//隐藏论坛
    private boolean hideGift = false;//隐藏礼包
    private boolean hideStitchUser = false;//隐藏切换账号
    private boolean hideUpgrade = false;//隐藏应用升级

    /**
     * As with the other switches, false keeps the feature visible and true hides it.
     */
    private boolean hidePay = false;//隐藏充值 false 显示充值

    /**
     * These start as empty strings rather than null, so toString writes a string value for each
     * URL unless a setter stores null.
     */
    private String mGameForumUrl = "";
    private String mGameMessageUrl = "";

    public boolean isHideMessage() {
        return hideMessage;
    }
    public void setHideMessage(boolean hideMessage) {
        this.hideMessage = hideMessage;
    }
    public boolean isHidePay() {
        return hidePay;
    }
    public void setHidePay(boolean hidePay) {
        this.hidePay = hidePay;
    }
    public boolean isHideInfo() {
        return hideInfo;
    }
    public void setHideInfo(boolean hideInfo) {
        this.hideInfo = hideInfo;
    }
    public boolean isHideForum() {
        return hideForum;
    }
    public void setHideForum(boolean hideForum) {
        this.hideForum = hideForum;
    }
    public boolean isHideGift() {
        return hideGift;
    }
    public void setHideGift(boolean hideGift) {
        this.hideGift = hideGift;
    }
    public boolean isHideStitchUser() {
        return hideStitchUser;
    }
    public void setHideStitchUser(boolean hideStitchUser) {
        this.hideStitchUser = hideStitchUser;
    }
    public boolean isHideUpgrade() {
        return hideUpgrade;
    }
    public void setHideUpgrade(boolean hideUpgrade) {
        this.hideUpgrade = hideUpgrade;
    }
    public String getmGameForumUrl() {
        return mGameForumUrl;
    }
    public void setmGameForumUrl(String mGameForumUrl) {
        this.mGameForumUrl = mGameForumUrl;
    }
    public String getmGameMessageUrl() {
        return mGameMessageUrl;
    }
    public void setmGameMessageUrl(String mGameMessageUrl) {
        this.mGameMessageUrl = mGameMessageUrl;
    }
    /**
     * Builds a JSON object keyed by field name from hideMessage, hidePay, hideInfo, hideForum,
     * hideGift, hideStitchUser and both URLs; hideUpgrade is not written. With defaults, the
     * result contains "hideMessage":false and "mGameForumUrl":"".
     */
    @Override
    public String toString() {
        JSONObject jo = new JSONObject();
        // Each put has its own try, so a failure on one key is logged and the remaining keys are
        // still added; the method itself never throws JSONException.
        try {
            jo.put("hideMessage", hideMessage);
        } catch (JSONException e) {
            LogUtil.e(TAG, "put hideMessage(" + hideMessage + ") failed(JSONException)", e);
        }
        try {
            jo.put("hidePay", hidePay);
        } catch (JSONException e) {
            LogUtil.e(TAG, "put hidePay(" + hidePay + ") failed(JSONException)", e);
        }
        try {
            jo.put("hideInfo", hideInfo);
        } catch (JSONException e) {
            LogUtil.e(TAG, "put hideInfo(" + hideInfo + ") failed(JSONException)", e);
        }
        try {
            jo.put("hideForum", hideForum);
        } catch (JSONException e) {
            LogUtil.e(TAG, "put hideForum(" + hideForum + ") failed(JSONException)", e);
        }
        try {
            jo.put("hideGift", hideGift);
        } catch (JSONException e) {
            LogUtil.e(TAG, "put hideGift(" + hideGift + ") failed(JSONException)", e);
        }
        try {
            jo.put("hideStitchUser", hideStitchUser);
        } catch (JSONException e) {
            LogUtil.e(TAG, "put hideStitchUser(" + hideStitchUser + ") failed(JSONException)", e);
        }
        try {
            jo.put("mGameForumUrl", mGameForumUrl);
        } catch (JSONException e) {
            LogUtil.e(TAG, "put mGameForumUrl(" + mGameForumUrl + ") failed(JSONException)", e);
        }
        try {
            jo.put("mGameMessageUrl", mGameMessageUrl);
        } catch (JSONException e) {
            LogUtil.e(TAG, "put mGameMessageUrl(" + mGameMessageUrl + ") failed(JSONException)", e);
        }
        return jo.toString();
    }
}
