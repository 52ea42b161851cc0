/*
 * Runnable that asks an EventHandler to run requestUpload with the context captured at
 * construction.
 */
package com.zenlalio.appdata;

import android.content.Context;

final class UploadTask implements Runnable {
    UploadTask(EventHandler manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() {
        this.manager.requestUpload(this.context);
    }

    private EventHandler manager;
    private Context context;
}
