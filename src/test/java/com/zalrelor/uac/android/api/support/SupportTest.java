/*
 * Covers CoolUserInfo and CoolScoreInfo, which take the openId, accessToken and appId of a login
 * token. tokenOfNewAccount creates an account with the given scores through the admin call, stores
 * a ticket and exchanges it for a token with getTokenImplicit. Every listener writes the one
 * volatile answer field, and answer() waits for it, takes it and clears it. Because one field
 * carries every result, calls must run one after another: starting a second call before the first
 * answer is taken would overwrite that answer.
 */
package com.zalrelor.uac.android.api.support;

import static com.zalrelor.uac.android.api.ApiTests.*;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import com.zalrelor.uac.android.api.ErrInfo;
import com.zalrelor.uac.android.common.provider.TKTEntity;
import com.zalrelor.uac.android.common.ws.BasicWsApi;
import com.zalrelor.uac.android.common.ws.WsApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** the user-info and score calls a game makes with the token of its login */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    private Context context;
    /**
     * The phone of the latest account; each tokenOfNewAccount call overwrites it.
     */
    private String phone;
    /**
     * Holds the latest listener result: a Bundle, ErrInfo, Integer or String. It is volatile so
     * the polling test thread sees what the listener wrote.
     */
    private volatile Object answer;

    @Before
    public void setUp() {
        freshSdk();
        context = RuntimeEnvironment.getApplication();
    }

    /** a new account with these scores on the stand-in, and the token a game gets for it */
    private Bundle tokenOfNewAccount(int score, int exchanged) throws Exception {
        // The phone number also serves as the username, which is why the basic info check compares
        // the username with phone.
        phone = newPhone();
        admin("/stub/account", "{\"username\":\"" + phone + "\",\"password\":\"pass1234\",\"phone\":\"" + phone
                + "\",\"score\":" + score + ",\"exchanged\":" + exchanged + "}");
        TKTEntity ticket = storedTicket(phone, "pass1234");
        final Bundle token = new Bundle();
        // The token bundle is filled inside the callback and returned only after the callback has
        // set answer, so its keys are present by then.
        WsApi.get(context, null, null).getTokenImplicit(ticket.getUID(), ticket.getTKT(), APP_ID, null,
                new BasicWsApi.OnTokenListener() {
                    public void onDone(int rcode, String openId, String accessToken, String refreshToken,
                            long expiresin, int setidcard, int setidcardskip) {
                        token.putString("openId", openId);
                        token.putString("accessToken", accessToken);
                        token.putString("appId", APP_ID);
                        answer = rcode;
                    }
                });
        waitFor(() -> null != answer);
        // This reset is required: without it, the test's first answer() would return this rcode
        // instead of its own call's result.
        answer = null;
        return token;
    }

    /**
     * Results and errors both land in answer, so a test expecting a Bundle fails with a cast error
     * when an ErrInfo arrives.
     */
    private final UserInfo.OnUserInfoListener user = new UserInfo.OnUserInfoListener() {
        public void onResult(Bundle bundle) {
            answer = bundle;
        }

        public void onError(ErrInfo err) {
            answer = err;
        }
    };

    private Object answer() throws Exception {
        waitFor(() -> null != answer);
        Object got = answer;
        answer = null;
        return got;
    }

    @Test
    public void userInfoCallsReadAndChangeTheAccount() throws Exception {
        Bundle token = tokenOfNewAccount(0, 0);
        // new Bundle(token) gives each call its own copy, so the keys added for one change do not
        // leak into the next call.
        new CoolUserInfo(context).getBasicUserInfo(new Bundle(token), user);
        assertEquals(phone, ((Bundle) answer()).getString("username"));

        Bundle change = new Bundle(token);
        change.putString("changetype", "nickname");
        change.putString("nickname", "DragonSlayer");
        new CoolUserInfo(context).changeUserInfo(change, user);
        // Change answers are only awaited here; the detail read at the end checks all three
        // changes together.
        answer();
        change = new Bundle(token);
        change.putString("changetype", "headimage");
        change.putString("headimage", "http://localhost/img/Avatar_A1.PNG");
        new CoolUserInfo(context).changeUserInfo(change, user);
        answer();
        change = new Bundle(token);
        // "basic" changes name a key and a value, unlike nickname and headimage, which use the
        // change type as the key.
        change.putString("changetype", "basic");
        change.putString("change_key", "email");
        change.putString("change_value", "Nemo@Sea.ORG");
        new CoolUserInfo(context).changeUserInfo(change, user);
        answer();
        new CoolUserInfo(context).getDetailUserInfo(new Bundle(token), user);
        Bundle info = (Bundle) answer();
        assertEquals("DragonSlayer", info.getString("nickname"));
        assertEquals("http://localhost/img/Avatar_A1.PNG", info.getString("headimage"));
        assertEquals("Nemo@Sea.ORG", info.getString("email"));
    }

    @Test
    public void scoreCallsGiveTheAccountsScores() throws Exception {
        // Worked numbers: a total of 100 with 20 exchanged leaves 80 exchangeable, read as
        // "100/20/80"; 7 with none exchanged reads "7/0/7".
        Bundle token = tokenOfNewAccount(100, 20);
        new CoolScoreInfo(context).getTotalScore(token, new ScoreInfo.OnTotalScoreListener() {
            public void onResult(int totalScore) {
                answer = totalScore;
            }

            public void onError(ErrInfo errInfo) {
                answer = errInfo;
            }
        });
        // answer() returns the boxed Integer the listener stored, so this is an Object comparison
        // with 100 boxed.
        assertEquals(100, answer());
        assertEquals("100/20/80", detailScore(token));
        assertEquals("7/0/7", detailScore(tokenOfNewAccount(7, 0)));
    }

    /**
     * Joins the three values with slashes so one string comparison checks all of them; an error
     * answer comes back as the ErrInfo and fails that comparison.
     */
    private Object detailScore(Bundle token) throws Exception {
        new CoolScoreInfo(context).getDetailScoreInfo(token, new ScoreInfo.OnDetailScoreInfoListener() {
            public void onResult(int totalScore, int exchangedScore, int exchangableScore) {
                answer = totalScore + "/" + exchangedScore + "/" + exchangableScore;
            }

            public void onError(ErrInfo errInfo) {
                answer = errInfo;
            }
        });
        return answer();
    }
}
