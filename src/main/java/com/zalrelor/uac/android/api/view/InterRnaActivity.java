/*
 * Collects a real name and an ID card number, checks them locally, and sends them to the web
 * service bind call together with the uid, ticket and device id taken from the launching intent.
 * onCreate builds the screen, then initView looks up views by tag and beautyView styles them, in
 * that order, since beautyView uses the fields initView fills. onClick routes each button by its
 * tag string. A server reply of 0, or a skip while the "idcard" extra is 1, finishes through
 * handleResultOnFinish with a result bundle. Each bind attempt and its outcome are reported as
 * stat events.
 */
package com.zalrelor.uac.android.api.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrelor.uac.android.api.view.basic.BasicActivity;
import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.stat.CoolpadStatUtil;
import com.zalrelor.uac.android.common.util.GameAssistUtils;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.SDKUtils;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.util.ValidUtils;
import com.zalrelor.uac.android.common.ws.BasicWsApi;

import java.util.HashMap;

public class InterRnaActivity extends BasicActivity implements View.OnClickListener {
    private static final String TAG = "RnaDialogActivity";

    /**
     * Starts disabled in initView and is handed to beautyZeusisEditText together with the ID card
     * field.
     */
    private Button uacidentityokbtn = null;

    private Button uacidentitycancelbtn = null;

    // 实名实名
    private EditText uacrealnameet = null;

    private EditText uacidentitycardet = null;

    private Button uacrnaclearinputname = null;

    private Button uacrnaclearinputidentity = null;

    /**
     * Cleared at the start of every click; failed local checks and nonzero server codes write to
     * it.
     */
    private TextView uacidentityerrortv = null;
    private LinearLayout uacdialogwraper = null;

    /**
     * Assigned at the end of onCreate and used as the context for the stat reports in
     * doPostBindIdCard and its callback.
     */
    private Context mContext;

    /**
     * The uid, account and source values read here are only logged; doPostBindIdCard reads them
     * from the intent again when it sends the request.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "uac_inter_rna", "umgr_rna_header", "umgr_title_rna");
        initView();
        beautyView();

        final String uid = KVUtils.get(getIntent(), "uid");
        String inputaccount = KVUtils.get(getIntent(), "inputaccount");
        String loginsource = KVUtils.get(getIntent(), "loginsource");
        LogUtil.d(TAG, "[uid:" + uid + "]" + "[appId:" + appId
                + "]" + "[inputaccount:" + inputaccount + "]" + "[loginsource:"
                + loginsource + "] on create done ...");
        mContext = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Views are found by tag rather than by id, so these tag strings must match the ones onClick
     * compares against.
     */
    private void initView() {
        uacidentityokbtn = (Button) mRootView.findViewWithTag("uac_identity_ok_btn");
        uacidentitycancelbtn = (Button) mRootView.findViewWithTag("uac_identity_cancel_btn");
        uacidentitycardet = (EditText) mRootView.findViewWithTag("uac_identity_card_et");
        uacrealnameet = (EditText) mRootView.findViewWithTag("uac_real_name_et");
        uacrnaclearinputidentity = (Button) mRootView
                .findViewWithTag("uac_rna_clear_input_identity");
        uacrnaclearinputname = (Button) mRootView.findViewWithTag("uac_rna_clear_input_name");
        uacidentityerrortv = (TextView) mRootView.findViewWithTag("uac_identity_error_tv");
        uacdialogwraper = (LinearLayout) mRootView.findViewWithTag("uac_dialog_wraper"); 
        SDKUtils.setBackground(uacdialogwraper, crMgmt.getDrawable("uac_rna_background", true));
        beautyZsBlueTransButton(uacidentitycancelbtn, L10NString.getString("umgr_identity_skip"), this);
        uacidentityokbtn.setEnabled(false);
        uacidentityokbtn.setText("test");
    }

    private void beautyView() {
        beautyEditText(uacrealnameet, L10NString.getString("uac_real_name_hint"),
                uacrnaclearinputname);
        beautyCleanButton(uacrnaclearinputname, this);
        beautyZeusisEditText(uacidentitycardet,
                L10NString.getString("uac_identity_card_hint"), "#d0d0d0",
                uacrnaclearinputidentity, uacidentityokbtn);
        beautyEditText(uacidentitycardet, L10NString.getString("uac_identity_card_hint"),
                uacrnaclearinputidentity);
        beautyCleanButton(uacrnaclearinputidentity, this);
        beautyZeusisConfirmButton(uacidentityokbtn, L10NString.getString("uac_identity_confirm"), this);

        // When isSkipRnaDialog is 0 the skip button is hidden, leaving confirm as the only way off
        // this screen.
        if (GameAssistUtils.isSkipRnaDialog == 0) {
            uacidentitycancelbtn.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * The error line is cleared first so a stale message never stays visible after a new action.
     */
    public void onClick(View v) {
        showPrompt(uacidentityerrortv, "");
        final String mTag = String.valueOf(v.getTag());
        if (TextUtils.equals(mTag, "uac_identity_cancel_btn")) {
            // A missing "idcard" extra counts as 1, so by default skipping returns responseCode 1
            // with skipCertificationScreen true; any other value closes the screen without
            // building a result bundle here.
            int id_card_skip = KVUtils.getInt(getIntent(), "idcard", 1);
            if (id_card_skip == 1) {
                Bundle result = new Bundle();
                KVUtils.put(result, "appId", appId);
                KVUtils.put(result, "responseCode", 1);
                KVUtils.put(result, "skipCertificationScreen", true);
                handleResultOnFinish(result);
            } else {
                finish();
            }
            
        } else if (android.text.TextUtils.equals(mTag, "uac_rna_clear_input_name")) {
            uacrealnameet.setText("");
        } else if (android.text.TextUtils.equals(mTag, "uac_rna_clear_input_identity")) {
            uacidentitycardet.setText("");
        } else if (TextUtils.equals(mTag, "uac_identity_ok_btn")) {
            doPostBindIdCard();
        }
    }

    /**
     * Left empty so the system back action does nothing; onKeyDown below also consumes
     * KEYCODE_BACK.
     */
    public void onBackPressed() {
    }
    /**
     * Returning true for KEYCODE_BACK stops the key from reaching the default handler; every other
     * key goes to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * The name is checked before the ID card, so with both invalid only the name prompt (code
     * 1069) shows. The progress indicator is turned on only after both checks pass and is turned
     * off in onDone.
     */
    private void doPostBindIdCard() {
        final String name = uacrealnameet.getText().toString();
        final String id_card = uacidentitycardet.getText().toString();

        if (!ValidUtils.isRealNameValid(name)) {
            showPrompt(uacidentityerrortv, 1069);
            return;
        }
        if (!ValidUtils.isIdCardValid(id_card)) {
            showPrompt(uacidentityerrortv, 1068);
            return;
        }
        showProgress(true);
        final String uid = KVUtils.get(getIntent(), "uid");
        final String tkt = KVUtils.get(getIntent(), "tkt");
        String inputaccount = KVUtils.get(getIntent(), "inputaccount");
        String loginsource = KVUtils.get(getIntent(), "loginsource");
        // The device id is sent with the uid and ticket as part of the bind request.
        final String deviceId = SystemUtils.getDeviceId(this);
        LogUtil.w(TAG, "[uid:" + uid + "]" + "[appId:" + appId
                + "]" + "[inputaccount:" + inputaccount + "]" + "[loginsource:"
                + loginsource + "] on create done ...");

        // The click is reported before the request is sent, so it is counted even if the bind
        // later fails.
        CoolpadStatUtil.reportNewAppEventClick(mContext, getUidByDb(appId), "UAC_SDK-ClickBindIdCard",
                appId, inputaccount);
        getWsApi().bindIdCard(uid, tkt, deviceId, id_card, name,
                new BasicWsApi.OnCommonListener() {
                    @Override
                    public void onDone(int rcode) {
                        showProgress(false);
                        HashMap<String, String> data = new HashMap<String, String>();
                        data.put("Account",account);
                        if (0 == rcode) {
                            final Bundle result = new Bundle();
                            KVUtils.put(result, "appId", appId);
                            KVUtils.put(result, "responseCode", 0);
                            handleResultOnFinish(result);
                            data.put("Operation", String.valueOf(CoolpadStatUtil.Constants.OPERATION_SUCCESS));
                            CoolpadStatUtil.reportNewAppEventAddValue(mContext, getUidByDb(appId), "UAC_SDK-BindIdCard", appId, data);
                        } else {
                            
                            showPrompt(uacidentityerrortv, rcode);
                            data.put("FailCode", rcode+"");
                            data.put("Operation", String.valueOf(CoolpadStatUtil.Constants.OPERATION_FAILURE));
                            CoolpadStatUtil.reportNewAppEventAddValue(mContext, getUidByDb(appId), "UAC_SDK-BindIdCardFail", appId, data);
                        }
                    }
                });
    }

    /**
     * Touches that reach the activity while some view has focus hide the soft keyboard and return
     * that call's result instead of going to super; if anything throws, the touch falls through to
     * super.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (null != getCurrentFocus()) {
                /**
                 * 点击空白位置 隐藏软键盘
                 */
                InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                return mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onTouchEvent(event);
    }

}
