/*
 * Robolectric tests of the assist message flow. Messages are queued through admin calls at
 * /stub/message, pulled by running AssistMsgService from the polling alarm's saved intent, and
 * then shown as a popup, a red dot on the ball and rows in the message list. Other tests build
 * GameMessage objects by hand to test the message screen and the AssistMsgProvider store directly.
 * pauseAssists runs after every test. Two tests change the app's popup config through admin, and
 * the popup-off test puts it back to on in a finally block.
 */
package com.zalrelor.uac.android.gameassistplug;

import static com.zalrelor.uac.android.api.ApiTests.*;
import static com.zalrelor.uac.android.gameassistplug.GameAssistTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrelor.uac.android.api.Zalrelor;
import com.zalrelor.uac.android.common.util.PreferenceUtil;
import com.zalrelor.uac.android.gameassistplug.message.AssistMsgService;
import com.zalrelor.uac.android.gameassistplug.message.GameMessage;
import com.zalrelor.uac.android.gameassistplug.provider.AssistMsgProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameAssistMessageTest {

    @After
    public void pauseTheAssist() {
        pauseAssists();
    }

    /** queues a message on the stand-in for uid's next pull */
    private static void queue(String uid, String msgId, String msgType) throws Exception {
        // The message is valid from one minute before now until 86,400,000 ms (one day) after, so
        // it is current when pulled. The title and content are the msgId with a fixed prefix,
        // which lets the tests find each message by text.
        long now = System.currentTimeMillis();
        admin("/stub/message", "{\"uid\":\"" + uid + "\",\"msgId\":\"" + msgId + "\",\"msgType\":\"" + msgType
                + "\",\"title\":\"标题" + msgId + "\",\"content\":\"内容" + msgId + "\",\"stDate\":\"" + (now - 60000)
                + "\",\"enDate\":\"" + (now + 86400000) + "\",\"button\":\"0\"}");
    }

    /** runs the service the polling alarm starts */
    private static void firePollingAlarm() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm repeats every 180 s. The service it would start is built and run here directly
        // from the PendingIntent's saved intent.
        assertEquals(180 * 1000, alarm.getIntervalMs());
        Intent poll = shadowOf(alarm.operation).getSavedIntent();
        // create and startCommand run on the test thread, so the pull's own async work may still
        // need waitFor afterwards.
        Robolectric.buildService(AssistMsgService.class, poll).create().startCommand(0, 1);
    }

    /** the app's popup switched on or off on the stand-in, a list and a popup message queued for a signed-in
     *  game, its ball shown and the messages pulled */
    private static FloatWindowSmallView pull(Activity game, String uid, boolean popup) throws Exception {
        // On the config, "0" turns the popup on and "1" turns it off. Message type "1" is a list
        // message and "0" is a popup message.
        admin("/stub/config", "{\"appid\":\"" + APP_ID + "\",\"popup\":\"" + (popup ? "0" : "1") + "\"}");
        PreferenceUtil.getInstance().putString("uid", uid); // as a finished login stores it
        queue(uid, "list-" + uid, "1");
        queue(uid, "popup-" + uid, "0");
        // The preference is first set to the opposite of the expected value. Waiting until it
        // flips proves the config fetched at start has been applied, rather than accepting a
        // leftover value.
        PreferenceUtil.getInstance().putBoolean("popup", !popup);
        Zalrelor.get(game, APP_ID).getGameAssistApi(game);
        // the assist config fetched at start sets the popup preference ("popup":"0" on, "1" off)
        waitFor(() -> popup == PreferenceUtil.getInstance().getBoolean("popup", !popup));
        // The ball is fetched before polling so the red-dot check later watches that same window.
        FloatWindowSmallView ball = window(FloatWindowSmallView.class);
        firePollingAlarm();
        return ball;
    }

    @Test
    public void pulledMessageShowsAsRedDotPopupAndListRow() throws Exception {
        Activity game = freshGame(null);
        final String uid = storedTicket(newAccount("pass1234"), "pass1234").getUID();
        final FloatWindowSmallView ball = pull(game, uid, true);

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
        // The two stored messages may come back in either order, so the list message's row is
        // found by its title: index 0, else index 1.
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
        // A long press brings up the delete button, and deleting leaves only the popup message.
        rows.getOnItemLongClickListener().onItemLongClick(rows, row, at, at);
        view(list, "gameassist_message_delete_btn").performClick();
        assertEquals(1, db.selectMsgList(uid).size());
        assertEquals("popup-" + uid, db.selectMsgList(uid).get(0).getMsgid());
    }

    @Test
    public void withThePopupSwitchedOffForTheAppAPulledMessageShowsNoPopup() throws Exception {
        Activity game = freshGame(null);
        String uid = storedTicket(newAccount("pass1234"), "pass1234").getUID();
        try {
            FloatWindowSmallView ball = pull(game, uid, false);
            // the red dot is set after the popup's turn has passed
            waitFor(() -> View.VISIBLE == ball.findViewWithTag("uac_float_dot_num_left").getVisibility());
            // With the popup off, nothing is started even though the red dot, which is set after
            // the popup's turn, is already showing.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            // The popup goes back to on for the app, so later tests do not inherit the off
            // setting.
            admin("/stub/config", "{\"appid\":\"" + APP_ID + "\",\"popup\":\"0\"}");
        }
    }

    @Test
    public void giftMessageCopiesItsRedeemCodeEvenWhenTheTextLacksIt() {
        freshGame("u1");
        GameMessage gift = new GameMessage(0, 0, "礼包", "领取礼包", "1", "2", "", "gift-1", "u1", 3, null, 1);
        // The content text does not include the code. The button still copies the redeemCode set
        // here to the clipboard.
        gift.setContentType(GameMessage.CONTENT_TYPE_GIFT);
        gift.setRedeemCode("CODE42");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), GameAssistMessageActivity.class);
        // from = myMsgList with a GameMessage extra shows that single message.
        open.putExtra("from", "myMsgList");
        open.putExtra("GameMessage", gift);
        GameAssistMessageActivity a = Robolectric.buildActivity(GameAssistMessageActivity.class, open).setup().get();
        assertEquals("领取礼包", ((TextView) view(a, "message_dialog_view_content")).getText().toString());
        view(a, "message_dialog_view_button").performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CODE42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** the url that the message screen opened last, or null */
    private static String opened() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Reading takes the intent off the queue, so each call reports only the latest start.
        return null == next ? null : next.getDataString();
    }

    @Test
    public void eachMessageOpensItsOwnLinkAloneAndInTheList() throws Exception {
        freshGame("u2");
        long now = System.currentTimeMillis();
        // one message shown alone: its open button opens the link
        GameMessage news = new GameMessage(0, 0, "公告", "新版本", "" + now, "" + (now + 86400000),
                "http://localhost/stub/news", "news-" + now, "u2", 2, null, 1);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), GameAssistMessageActivity.class);
        open.putExtra("from", "myMsgList");
        open.putExtra("GameMessage", news);
        GameAssistMessageActivity alone = Robolectric.buildActivity(GameAssistMessageActivity.class, open).setup().get();
        // For a single message, the button opens the message's url.
        view(alone, "message_dialog_view_button").performClick();
        assertEquals("http://localhost/stub/news", opened());

        // two popup messages listed: after the news, the gift's text opens no link
        GameMessage gift = new GameMessage(0, 0, "礼包", "兑换码 CODE7", "" + now, "" + (now + 86400000),
                "", "gift-" + now, "u2", 3, null, 1);
        gift.setContentType(GameMessage.CONTENT_TYPE_GIFT);
        gift.setRedeemCode("CODE7");
        // Both messages are stored for u2. An intent carrying only a uid shows the popup list
        // built from that store.
        AssistMsgProvider.get(alone).insertMsg(java.util.Arrays.asList(news, gift));
        Intent popup = new Intent(RuntimeEnvironment.getApplication(), GameAssistMessageActivity.class);
        popup.putExtra("uid", "u2");
        GameAssistMessageActivity list = Robolectric.buildActivity(GameAssistMessageActivity.class, popup).setup().get();
        final ListView rows = view(list, "gameassist_message_list");
        waitFor(() -> null != rows.getAdapter());
        // Row order is not fixed, so at is the news row's index and 1 - at is the gift's.
        int at = news.getMsgid().equals(((GameMessage) rows.getAdapter().getItem(0)).getMsgid()) ? 0 : 1;
        TextView text = view(list, "message_dialog_view_content");
        rows.performItemClick(null, at, at);
        // Clicking the shared content text opens the selected message's link: the news url, then
        // nothing for the gift, whose url is empty.
        text.performClick();
        assertEquals("http://localhost/stub/news", opened());
        rows.performItemClick(null, 1 - at, 1 - at);
        text.performClick();
        assertNull(opened());
    }

    @Test
    public void aPulledMessageWithAnEmptyButtonIsStored() throws Exception {
        Activity game = freshGame(null);
        final String uid = storedTicket(newAccount("pass1234"), "pass1234").getUID();
        PreferenceUtil.getInstance().putString("uid", uid);
        long now = System.currentTimeMillis();
        // The button field is an empty string here rather than "0", and the pull must still store
        // the message.
        admin("/stub/message", "{\"uid\":\"" + uid + "\",\"msgId\":\"plain-" + uid + "\",\"msgType\":\"1\""
                + ",\"title\":\"标题\",\"content\":\"内容\",\"stDate\":\"" + (now - 60000)
                + "\",\"enDate\":\"" + (now + 86400000) + "\",\"button\":\"\"}");
        Zalrelor.get(game, APP_ID).getGameAssistApi(game);
        firePollingAlarm();
        final AssistMsgProvider db = AssistMsgProvider.get(game);
        waitFor(() -> 1 == db.selectMsgList(uid).size());
    }

    @Test
    public void theListAndTheRedDotReadTheStoredMessagesAtOnce() throws Exception {
        freshGame("u3");
        long now = System.currentTimeMillis();
        List<GameMessage> pulled = new ArrayList<GameMessage>();
        for (int i = 0; i < 3; i++) {
            // The three messages are built with leading argument 1. These are the ones
            // selectMsgCountNoReview(1, "u3") is expected to count as unread.
            pulled.add(new GameMessage(1, 0, "标题", "内容", "" + (now - 60000), "" + (now + 86400000), "", "m" + i + "-" + now, "u3", 0, null, 1));
        }
        final AssistMsgProvider db = AssistMsgProvider.get(RuntimeEnvironment.getApplication());
        db.insertMsg(pulled);
        // the message list's loader and the ball's red-dot check, on their own threads
        final int[] wrong = new int[2];
        // The list loader and the red-dot check each read 40 times concurrently, mirroring how the
        // message list and the ball read the store at the same moment.
        Thread list = new Thread(() -> {
            for (int i = 0; i < 40; i++) {
                try {
                    wrong[0] += 3 == db.selectMsgList("u3").size() ? 0 : 1;
                } catch (RuntimeException e) {
                    wrong[0]++;
                }
            }
        });
        Thread dot = new Thread(() -> {
            for (int i = 0; i < 40; i++) {
                try {
                    wrong[1] += 3 == db.selectMsgCountNoReview(1, "u3") ? 0 : 1;
                } catch (RuntimeException e) {
                    wrong[1]++;
                }
            }
        });
        list.start();
        dot.start();
        list.join();
        dot.join();
        // Both slots must stay 0: every concurrent read saw all three messages and none failed.
        assertArrayEquals(new int[2], wrong);
    }
}
