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
    private String phone;
    private final Bundle token = new Bundle();
    private volatile Object answer;

    @Before
    public void setUp() throws Exception {
        freshSdk();
        context = RuntimeEnvironment.getApplication();
        phone = newAccount("pass1234");
        TKTEntity ticket = storedTicket(phone, "pass1234");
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
        answer = null;
    }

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
        new CoolUserInfo(context).getBasicUserInfo(new Bundle(token), user);
        assertEquals(phone, ((Bundle) answer()).getString("username"));

        Bundle change = new Bundle(token);
        change.putString("changetype", "nickname");
        change.putString("nickname", "player");
        new CoolUserInfo(context).changeUserInfo(change, user);
        answer();
        new CoolUserInfo(context).getDetailUserInfo(new Bundle(token), user);
        assertEquals("player", ((Bundle) answer()).getString("nickname"));
    }

    @Test
    public void scoreCallsGiveTheAccountsScores() throws Exception {
        new CoolScoreInfo(context).getTotalScore(token, new ScoreInfo.OnTotalScoreListener() {
            public void onResult(int totalScore) {
                answer = totalScore;
            }

            public void onError(ErrInfo errInfo) {
                answer = errInfo;
            }
        });
        assertEquals(100, answer());
        new CoolScoreInfo(context).getDetailScoreInfo(token, new ScoreInfo.OnDetailScoreInfoListener() {
            public void onResult(int totalScore, int exchangedScore, int exchangableScore) {
                answer = totalScore + "/" + exchangedScore + "/" + exchangableScore;
            }

            public void onError(ErrInfo errInfo) {
                answer = errInfo;
            }
        });
        assertEquals("100/20/80", answer());
    }
}
