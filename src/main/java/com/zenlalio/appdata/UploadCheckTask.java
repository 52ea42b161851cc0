/*
 * Decides whether the first cached upload file may be sent now and, if so, queues an UploadTask on
 * the worker handler. The checks run in order: a file exists, a network is connected, the type is
 * WiFi or mobile, slow mobile links wait out the max silent period, and the WiFi-only policy
 * blocks mobile.
 */
package com.zenlalio.appdata;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zenlalio.appdata.file.ConfigUtil;
import com.zenlalio.appdata.file.FileHeaderBuilder;
import com.zenlalio.appdata.file.Logger;

import java.io.File;

final class UploadCheckTask implements Runnable {

    private Context context;
    private AppDataController controller;

    public UploadCheckTask(AppDataController controller, Context context) {
    	this.controller = controller;
        this.context = context.getApplicationContext();
    }

    @Override
    public final void run() {
        File sendFile = FileHeaderBuilder.getFirstCacheFile(context);

        if (sendFile == null) {
            Logger.info("CheckRequest", "No more pending send files, abort.");
            return;
        }
        if (!EventHandler.isNetworkConnected(context)) {
            Logger.info("CheckRequest", "No WiFi or mobile network connected, abort.");
            return;
        }

        int networkType = EventHandler.getNetworkType(context);

        if (networkType != ConnectivityManager.TYPE_WIFI && networkType != ConnectivityManager.TYPE_MOBILE) {
            // A type of -1 is logged as a probable missing ACCESS_NETWORK_STATE permission.
            if (networkType == -1) {
                Logger.error("CheckRequest", "No network connection, missing permission ACCESS_NETWORK_STATE ?");
                return;
            }
            Logger.warn("CheckRequest", "Unsupported network type:" + networkType);
            return;
        }

        // On mobile with a network class below 2, sending waits until maxSilent minutes have
        // passed since the last send. With maxSilent 30, a send 10 minutes ago returns here, while
        // one 31 minutes ago proceeds.
        int maxSilent = ConfigUtil.getMaxSilentPeriod(context);
        if (networkType == ConnectivityManager.TYPE_MOBILE) {

            if (EventHandler.getNetworkClass(context) < 2
                    && (System.currentTimeMillis() - ConfigUtil.getLastSendTime(context)) < maxSilent
                    * 60 * 1000) {
                Logger.info("CheckRequest", "Not reach max duration while using 2G connection.");
                return;
            }
        }

        // The network type is queried again here instead of reusing networkType.
        if(controller.uploadPolicy == AppDataAgent.UPLOAD_POLICY_WIFI_ONLY
		        && EventHandler.getNetworkType(context) != ConnectivityManager.TYPE_WIFI) {
        	return;
        }

        
        controller.workHandler.post(new UploadTask(controller.eventSender,
                context));
    }


}
