/*
 * Runs three EventHandler steps for one event in a fixed order: store it with addEventToDb, check
 * the session timeout against it, then start an asynchronous flush.
 */
package com.zenlalio.appdata;

import android.content.Context;

import com.zenlalio.appdata.object.BaseEvent;

final class PostEventTask implements Runnable {

    PostEventTask(EventHandler manager, Context context,
            BaseEvent event) {
        this.manager = manager;
        this.context = context;
        this.event = event;
    }

    @Override
    public final void run() {
        manager.addEventToDb(context, event);

        manager.checkSessionTimeout(context, event);
        manager.flushAsync(context);
    }

    private Context context;
    private BaseEvent event;
    private EventHandler manager;
}
