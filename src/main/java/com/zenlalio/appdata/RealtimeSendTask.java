/*
 * Tries to upload one event at once and hands it to eventSender.onOfflineEvent whenever that does
 * not succeed. The request is a JSON object: a header from AppDataController.buildHeader that
 * carries an MD5 of the body, and a body from buildEventBody. It is Base64-encoded,
 * gzip-compressed and posted to the URL and business code stored in ConfigUtil. mEvent doubles as
 * the "not yet sent" flag: it is cleared only on success, and the final check re-queues the event
 * otherwise.
 */
package com.zenlalio.appdata;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.zenlalio.appdata.file.ConfigUtil;
import com.zenlalio.appdata.file.Logger;
import com.zenlalio.appdata.file.Md5Util;
import com.zenlalio.appdata.object.BaseEvent;
import com.zenlalio.appdata.object.EventType;
import com.zenlalio.appdata.object.TextStyle;
import com.zenlalio.appdata.object.VersionInfo;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class RealtimeSendTask implements Runnable {

    RealtimeSendTask(AppDataController manager, Context context,
            String eventJson, BaseEvent event) {
        mManager = manager;
        // Only the application context is stored, not the caller's context.
        mContext = context.getApplicationContext();
        mEventJson = eventJson;
        mEvent = event;
    }

    @Override
    public final void run() {
        // Under the WIFI_ONLY policy the send is skipped unless the active network is Wi-Fi. A
        // skipped event falls through to the offline hand-off at the end.
        if (mManager.uploadPolicy != AppDataAgent.UPLOAD_POLICY_WIFI_ONLY
                || EventHandler.getNetworkType(mContext) == ConnectivityManager.TYPE_WIFI) {
            JSONObject upRequest = new JSONObject();
            JSONObject header = mManager.buildHeader(mContext,
                    mEvent.getEventType() == EventType.APP_LAUNCH);
            JSONObject body = mManager.buildEventBody(mEventJson,
                    mEvent);
            try {
                // The digest covers the exact body string that is sent.
                header.put("md5", Md5Util.md5(body.toString()));
                upRequest.put("header", header);
                upRequest.put("body", body);
            } catch (Exception e) {
                Logger.error("SendRequestRealTime",
                        "An error occured while combining header and body.", e);
                // A failure while building the request re-queues the event and returns at once,
                // skipping the final hand-off so the event is not queued twice.
                this.mManager.eventSender.onOfflineEvent(mContext, this.mEvent);
                return;
            }
            String reqJsonStr = upRequest.toString();
            // Encoding order is JSON text, then Base64, then gzip of the Base64 string as UTF-8
            // bytes.
            String base64EncodeStr = EventHandler.base64Encode(reqJsonStr);
            byte[] data = EventHandler.gzipCompress(base64EncodeStr, "UTF-8");
            String url = ConfigUtil.getBizUrl(mContext);
            String bizCode = ConfigUtil.getBizCode(mContext);
            // The version block carries device type, "Android" joined to the OS release (for
            // example "Android13"), the app version name, and "gzip" as channel.
            VersionInfo version = new VersionInfo();
            version.setMajor(EventHandler.getDeviceType(mContext));
            version.setMinor(new StringBuilder("Android").append(
                    Build.VERSION.RELEASE).toString());
            version.setPatch(EventHandler.getVersionName(mContext));
            version.setChannel("gzip");
            TextStyle response = EventHandler.sendHttpPost(version, data, url,
                    bizCode);
            if (response != null) {
                // Success needs getTextSize() equal to HTTP 200 and getTextColor() equal to 128.
                // Any other pair, or a null response, leaves mEvent set.
                if (response.getTextSize() == HttpURLConnection.HTTP_OK
                        && response.getTextColor() == 128) {
                    AppDataController.realtimeSuccessCount += 1L;
                    Logger.info("SendRequestRealTime",
                            "realtime upload success, netSucess.");
                    mManager.handleUploadResponse(mContext, response);
                    // Clearing mEvent marks the event as delivered, so the check below does not
                    // queue it again.
                    this.mEventJson = null;
                    this.mEvent = null;

                } else {
                    Logger.warn("SendRequestRealTime",
                            new StringBuilder("ResponseCode:").append(
                                    response.getTextSize()).append(
                                    ",ReturnCode:").append(
                                    response.getTextColor()).toString());
                    Logger.info("SendRequestRealTime",
                            new StringBuilder(
                                    "Unexpected HTTP status while sending message, status:")
                                    .append(response.getTextSize()).toString());
                }

            } else {
                Logger.warn(
                        "SendRequestRealTime",
                        "Unexpected HTTP status while sending message, result is null");
            }
        }

        // not sent in real time: hand the event over for later upload
        if (this.mEvent != null) {
            this.mManager.eventSender.onOfflineEvent(mContext,
                    this.mEvent);
        }
    }

    private Context mContext;
    private AppDataController mManager;
    private String mEventJson;
    private BaseEvent mEvent;
}
