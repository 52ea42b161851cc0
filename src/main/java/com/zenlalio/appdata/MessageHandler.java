/*
 * Runs on the controller's send thread and turns message codes from EventHandler into tasks on
 * workHandler, so packing and sending stay on one serial worker. For every code, msg.obj must be
 * an Object[] whose first element is a Context. Codes 20 and 30 and any unknown code queue a
 * PackTask, while 40 queues a RealtimeSendTask for a single event.
 */
package com.zenlalio.appdata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlalio.appdata.file.Logger;
import com.zenlalio.appdata.object.BaseEvent;

final class MessageHandler  extends Handler {

	private AppDataController controller;

	MessageHandler(AppDataController controller,Looper looper) {
		super(looper);
		this.controller = controller;
	}

    @Override
    public void handleMessage(Message msg) {
        Object[] objs;
        switch (msg.what) {
            case 20:

            	// PackTask converts this Context to the application context, so any Context type
            	// works here.
            	objs = (Object[])msg.obj;
                Context context0 = (Context)objs[0];
                controller.workHandler.post(new PackTask(controller,context0));
                break;
            case 30:
                objs = (Object[])msg.obj;
                Context context1 = (Context)objs[0];
                controller.workHandler.post(new PackTask(controller,context1));
                break;
            // Message 40 expects objs[1] to be the event JSON String and objs[2] the BaseEvent.
            case 40:
                // realtime upload of a single event
            	Logger.info("AppDataAgentController", "mMainHandler MSG_UPLOAD_REALTIME");
                // If an element has the wrong type, the cast throws on the send thread and the
                // message is lost.
                objs = (Object[])msg.obj;
                Context context4 = (Context)objs[0];
            	String eventJson = (String)objs[1];
            	BaseEvent event = (BaseEvent) objs[2];
            	
            	controller.workHandler.post(new RealtimeSendTask(controller,context4,eventJson,event));
                break;

            default:
                objs = (Object[])msg.obj;
                Context context3 = (Context)objs[0];
                controller.workHandler.post(new PackTask(controller,context3));
                break;
        }
    }
}
