/*
 * Decides, on a background Runnable, which EventHandler path one tracked event takes. Crash events
 * must first pass ConfigUtil.shouldRecordCrash or they are dropped. Surviving events get an id.
 * They then go to onEvent or onOfflineEvent, chosen by event type, by whether the cache is full,
 * and by the handler's uploadState.
 */
package com.zenlalio.appdata;

import android.content.Context;

import com.zenlalio.appdata.file.ConfigUtil;
import com.zenlalio.appdata.file.Logger;
import com.zenlalio.appdata.object.AppEvent;
import com.zenlalio.appdata.object.BaseEvent;
import com.zenlalio.appdata.object.CrashEvent;
import com.zenlalio.appdata.object.EventType;
import com.zenlalio.appdata.object.SdkEvent;

final class EventDispatchTask implements Runnable {
    EventDispatchTask(EventHandler manager, BaseEvent event,
            Context context) {
        this.manager = manager;
        this.event = event;
        this.context = context;
    }

    @Override
    public final void run() {
        // Checked before setId, so a rejected crash never receives an id. When shouldRecordCrash
        // accepts a crash it also stores that crash's digest.
        if (this.event instanceof CrashEvent
                && !ConfigUtil.shouldRecordCrash(context,
                        ((CrashEvent) event).getDesc())) {
            // 不记录crash，因此返回
            Logger.debug("EventHandler", "CrashEvent is repetiton or over count.") ;
            return;
        }
        this.event.setId();
        // Account SDK events and a full cache bypass the upload policy and take the onEvent path.
        if (event.getEventType() == SdkEvent.EVENT_TYPE_ACCOUNT_SDK
                || manager.checkCacheFull(context.getApplicationContext())) {
            this.manager.onEvent(context, this.event);
            return;
        }
        // REALTIME, WIFI_ONLY and any unlisted policy value use onEvent; BATCH, INTERVAL and
        // WHILE_INITIALIZE use onOfflineEvent.
        switch (this.manager.uploadState) {
        case AppDataAgent.UPLOAD_POLICY_REALTIME:
            this.manager.onEvent(context, this.event);
            break;
        case AppDataAgent.UPLOAD_POLICY_BATCH:
            this.manager.onOfflineEvent(context, this.event);
            break;
        case AppDataAgent.UPLOAD_POLICY_WIFI_ONLY:
            this.manager.onEvent(context, this.event);
            break;
        case AppDataAgent.UPLOAD_POLICY_INTERVAL:
            this.manager.onOfflineEvent(context, this.event);
            break;
        case AppDataAgent.UPLOAD_POLICY_WHILE_INITIALIZE:
            this.manager.onOfflineEvent(context, this.event);
            break;
        // Under the mixed policy only an AppEvent of type APP_LAUNCH goes through onEvent; every
        // other event is handed to onOfflineEvent.
        case AppDataAgent.UPLOAD_POLICY_MIX: {
            if (this.event instanceof AppEvent
                    && this.event.getEventType() == EventType.APP_LAUNCH) {
                this.manager.onEvent(context, this.event);
                return;
            }
            this.manager.onOfflineEvent(context, this.event);
            break;
        }
        default:
            this.manager.onEvent(context, this.event);
        }
    }

    private Context context;
    private BaseEvent event;
    private EventHandler manager;
}
