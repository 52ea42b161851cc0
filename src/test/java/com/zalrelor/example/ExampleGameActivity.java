/*
 * Wires the account SDK and the statistics agent into one screen. onCreate starts the agent, gets
 * the Zalrelor instance for APP_ID and builds three tagged buttons above a result view, then
 * requests the game-assist api. Every login outcome goes to the one shared listener, which writes
 * it into the result view. onResume and onPause report page visibility to the agent.
 */
package com.zalrelor.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrelor.uac.android.api.ErrInfo;
import com.zalrelor.uac.android.api.OnResultListener;
import com.zalrelor.uac.android.api.Zalrelor;
import com.zenlalio.appdata.AppDataAgent;

/**
 * An example game: it starts the SDK with its appId, logs in (password or SMS code), logs out,
 * shows the game-assist ball and reports its pages to the statistics agent.
 */
public class ExampleGameActivity extends Activity {

    /**
     * ExampleGameRun reads this constant to look up the stored ticket after logout.
     */
    public static final String APP_ID = "1000001";

    private Zalrelor zalrelor;
    private TextView result;

    /** the SDK answers here, on the main thread (the Handler given to login) */
    private final OnResultListener listener = new OnResultListener() {
        public void onResult(Bundle bundle) {
            show("onResult " + bundle);
        }

        public void onError(ErrInfo error) {
            show("onError " + error);
        }

        public void onCancel() {
            show("onCancel");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppDataAgent.initSDK(this);
        // null when the manifest lacks one of the SDK's declarations (a toast names it)
        zalrelor = Zalrelor.get(this, APP_ID);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(button("登录", new View.OnClickListener() {
            public void onClick(View v) {
                Bundle input = new Bundle();
                // With "code" the success bundle carries a "code" entry. LoginFlowTest shows that
                // "token" yields "accessToken" instead and that a missing responseType ends in
                // error 4017.
                input.putString("responseType", "code");
                // The main-looper Handler makes listener run on the UI thread, which show needs
                // because it sets the TextView.
                zalrelor.login(ExampleGameActivity.this, input, new Handler(Looper.getMainLooper()), listener);
            }
        }));
        layout.addView(button("短信登录", new View.OnClickListener() {
            public void onClick(View v) {
                // No input bundle is passed. LoginFlowTest shows this opens the login screen with
                // the SMS code row visible.
                zalrelor.loginNew(ExampleGameActivity.this, null, new Handler(Looper.getMainLooper()), listener);
            }
        }));
        layout.addView(button("退出", new View.OnClickListener() {
            public void onClick(View v) {
                // logout reports nothing through listener, so the status is written here directly.
                // ExampleGameRun instead waits for the stored ticket to disappear.
                zalrelor.logout(ExampleGameActivity.this);
                show("logout");
            }
        }));
        result = new TextView(this);
        // Tests find this view by its tag through findViewWithTag. button tags each button with
        // its label for the same reason.
        result.setTag("result");
        layout.addView(result);
        setContentView(layout);

        // zalrelor is used without a null check here and in every click handler, so a null from
        // Zalrelor.get ends onCreate with a NullPointerException.
        zalrelor.getGameAssistApi(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppDataAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        // Reported before super.onPause, the reverse of onResume, which reports after
        // super.onResume.
        AppDataAgent.onPause(this);
        super.onPause();
    }

    private Button button(String text, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(text);
        button.setTag(text);
        button.setOnClickListener(click);
        return button;
    }

    /**
     * Reached on the main thread through the listener's Handler. The "[game]" prefix lets the
     * console output be followed alongside the test's own lines.
     */
    private void show(String text) {
        result.setText(text);
        System.out.println("[game] " + text);
    }
}
