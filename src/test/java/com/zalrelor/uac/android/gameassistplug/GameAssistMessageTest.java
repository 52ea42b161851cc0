package com.zalrelor.uac.android.gameassistplug;

import static com.zalrelor.uac.android.api.ApiTests.*;
import static com.zalrelor.uac.android.gameassistplug.GameAssistTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrelor.uac.android.api.Zalrelor;
import com.zalrelor.uac.android.gameassistplug.message.AssistMsgService;
import com.zalrelor.uac.android.gameassistplug.provider.AssistMsgProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class GameAssistMessageTest {

    /** queues a message on the stand-in for uid's next pull */
    private static void queue(String uid, String msgId, String msgType, String extra) throws Exception {
        long now = System.currentTimeMillis();
        admin("/stub/message", "{\"uid\":\"" + uid + "\",\"msgId\":\"" + msgId + "\",\"msgType\":\"" + msgType
                + "\",\"title\":\"标题" + msgId + "\",\"content\":\"内容" + msgId + "\",\"stDate\":\"" + (now - 60000)
                + "\",\"enDate\":\"" + (now + 86400000) + "\",\"button\":\"0\"" + extra + "}");
    }

    /** runs the service the polling alarm starts */
    private static void firePollingAlarm() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(180 * 1000, alarm.getIntervalMs());
        Intent poll = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(AssistMsgService.class, poll).create().startCommand(0, 1);
    }

    @Test
    public void pulledMessageShowsAsRedDotPopupAndListRow() throws Exception {
        Activity game = freshGame(null);
        String phone = newAccount("pass1234");
        final String uid = storedTicket(phone, "pass1234").getUID();
        game = freshGame(uid);
        storedTicket(phone, "pass1234");
        queue(uid, "list-" + uid, "1", "");
        queue(uid, "popup-" + uid, "0", "");
        Zalrelor.get(game, APP_ID).getGameAssistApi(game);
        final FloatWindowSmallView ball = window(FloatWindowSmallView.class);
        firePollingAlarm();

        // popup: the new popup message, shown alone
        GameAssistMessageActivity popup = started(GameAssistMessageActivity.class);
        assertEquals("标题popup-" + uid, ((TextView) view(popup, "message_dialog_view_title")).getText().toString());
        // red dot for the unread list message
        waitFor(() -> View.VISIBLE == ball.findViewWithTag("uac_float_dot_num_left").getVisibility());

        // message list from the panel's first entry
        tap(ball);
        ball.findViewWithTag("uac_float_big_right_ly_1").performClick();
        GameAssistMsgListActivity list = started(GameAssistMsgListActivity.class);
        final ListView rows = view(list, "gameassist_message_list");
        waitFor(() -> null != rows.getAdapter());
        assertEquals(2, rows.getAdapter().getCount());
        int at = 0;
        View row = rows.getAdapter().getView(at, null, rows);
        if (!("标题list-" + uid).equals(((TextView) row.findViewWithTag("text_title")).getText().toString())) {
            row = rows.getAdapter().getView(++at, null, rows);
        }
        assertEquals("标题list-" + uid, ((TextView) row.findViewWithTag("text_title")).getText().toString());

        // open marks it read (and shows it), long press deletes it
        rows.performItemClick(row, at, at);
        final AssistMsgProvider db = AssistMsgProvider.get(game);
        waitFor(() -> 0 == db.selectMsgCountNoReview(1, uid));
        assertEquals(GameAssistMessageActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        rows.getOnItemLongClickListener().onItemLongClick(rows, row, at, at);
        view(list, "gameassist_message_delete_btn").performClick();
        assertEquals(1, db.selectMsgList(uid).size());
        assertEquals("popup-" + uid, db.selectMsgList(uid).get(0).getMsgid());
    }
}
