/*
 * Shows the signed-in user's profile screen for one app and lets the user sign out of it. onCreate
 * reads the appId from the launching intent, looks up the stored ticket for that app and binds the
 * views it finds by tag. loadData then asks the web service for the basic user info when a ticket
 * exists. A successful reply is stored in userInfoData and rendered by showUserInfo; its avatar is
 * read from the local cache or downloaded first, then decoded on a background executor, masked,
 * and posted back to the UI thread. Confirming the logout dialog, or an unbind reply to the info
 * request (which skips the dialog), calls the logout service, which removes the ticket and
 * finishes the activity on an accepted code.
 */
package com.zalrelor.uac.android.api.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrelor.uac.android.api.view.basic.BasicActivity;
import com.zalrelor.uac.android.api.view.basic.CustomResourceMgmt;
import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.PromptResource;
import com.zalrelor.uac.android.common.Rcode;
import com.zalrelor.uac.android.common.provider.TKTEntity;
import com.zalrelor.uac.android.common.stat.CoolpadStatUtil;
import com.zalrelor.uac.android.common.util.Executor;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.PhotoUtil;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.util.ToastHelper;
import com.zalrelor.uac.android.common.ws.BasicWsApi;

/**
 * Passed to beautyConfirmButton as the logout button's listener, so clicks on that button go
 * through the debounce in onClick.
 */
public class PersonalCenterActivity extends BasicActivity implements View.OnClickListener{
	/**
	 * log tag
	 */
	private static final String TAG = "PersonalCenterActivity";
	private ImageView photoImageView;
	private TextView mNickNameTV;
	private TextView sexTV;
	private TextView birthTV;
	private TextView phoneTV;
	private TextView mailTV;
	private TextView mAccountTV;
	private Button logoutBtn;
	public static final int SELECT_A_PICTURE_FROM_CAMERA = 100; // 通过拍照
	public static final int UPLOAD_PICTURE_FROM_CAMERA = 101; // 上传照片（拍照）
	public static final int SELECT_A_PICTURE_BEFORE_N_FROM_ALBUM = 102; // 从相册中选择早于android7.x的照片
	public static final int SELECET_A_PICTURE_AFTER_N_FROM_ALBUM = 103; // 从相册中选择晚于android7.x的照片
	public static final int UPLOAD_PICTURE_AFTER_N_FROM_ALBUM  = 104;   //晚于android7.x
	public static final int REQ_CODE_BINDPHONE = 19;                    //绑定手机的requestCode

	private Context mContext;
	/** app ID */
	private String appId;
	/** USER INFO */
	private TKTEntity tktEntity = null;
	private Bundle userInfoData;
	/**
	 * Time in milliseconds of the last click that onClick accepted; together with nCount it forms
	 * a one-second debounce window.
	 */
	private long clickTime = 0;
	/**
	 * Clicks counted since the window opened; onClick resets it to 0 once more than 1000 ms have
	 * passed since clickTime.
	 */
	private int nCount = 0;
	//提示的View
	private TextView nickname_prompt;
	private TextView sex_prompt;
	private TextView birthday_prompt;
	private TextView mobile_prompt;
	private TextView email_prompt;
	//内容
    private TextView text_nickname;
    private TextView text_sex;
    private TextView text_birthday;
    private TextView text_modify_mobile;
    private TextView text_bind_email;
    private String mNickName = null;
    private String mSex = null;
    private String mBirthday = null;
    private String mPhone = null;
    private String mEmail = null;
    private String mEmailTitle = null;
    /**
     * Set by loadData to 1 when a ticket exists and to 3 otherwise.
     */
    int mSettingListLength;
    LinearLayout userInfo,userSetting; 
    /**
     * Opened in showUserInfo on the "login_account" preferences file; isOldAccount reads it, so
     * showUserInfo must open it before that call.
     */
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private EditText mEditPassword;
    private Button mForgetPassword;
	private Boolean mPasswordValidity;

	private AlertDialog mAlertDialog;
	
	public static String BIND_MAIL_DATA = "bind_mail_data";
	
	private static final int expired_time = 23;
	private static final int expiredTime = 24;
	private static final int seconds_of_1hour = 60 * 60;

	private int times = 0;
	private boolean onClickable = true; //onclick锁，默认不锁

	private CustomResourceMgmt crMgmt;

	@Override
	public void onCreate(Bundle icicle) {
		LogUtil.d(TAG, "on create ...");
		// The base class takes the layout, header and title resource names; every mRootView lookup
		// below depends on this call, so it comes first.
		super.onCreate(icicle, "activity_user_info", "umgr_personalcenter_header", "umgr_personalcenter_title");
		mContext = this;
		crMgmt = CustomResourceMgmt.get(getApplicationContext());
		
		// The ticket is looked up per appId and is null when the provider holds none for this app;
		// loadData, doGetBasicUserInfo and doLogout all check for that.
		appId = KVUtils.get(getIntent(), "appId");
		tktEntity =  getProvider().getTKT(appId);
		photoImageView = (ImageView) mRootView.findViewWithTag("image_user_avatar");
		// The default portrait stays visible until a fetched avatar replaces it through setPhoto.
		photoImageView.setImageDrawable(crMgmt.getDrawable("ic_default_portrait", false));
		mAccountTV = (TextView) mRootView.findViewWithTag("text_account_name");
		logoutBtn = (Button) mRootView.findViewWithTag("button_exit_login");
		mNickNameTV = (TextView) mRootView.findViewWithTag("nick_name_content");
		sexTV = (TextView) mRootView.findViewWithTag("sex_content");
		birthTV = (TextView) mRootView.findViewWithTag("birthday_content");
		phoneTV = (TextView) mRootView.findViewWithTag("bindphone_content");
		mailTV = (TextView) mRootView.findViewWithTag("bindmail_content");
		userInfo = (LinearLayout) mRootView.findViewWithTag("uac_personal_center_accountsetting_layout");
		userSetting = (LinearLayout) mRootView.findViewWithTag("uac_personal_center_bind_layout");
		initTextView();
		beautyConfirmButton(logoutBtn,L10NString.getString("uac_sdk_logout_title"),this);
		// Runs last because it writes to mAccountTV and starts the request whose callback fills
		// the views bound above.
		loadData();
		
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	};
	/**
	 * Fills only the caption labels with localized text; the values beside them are filled later
	 * by showUserInfo.
	 */
	private void initTextView() {
		nickname_prompt = (TextView)mRootView.findViewWithTag("nick_name_prompt");
		sex_prompt = (TextView)mRootView.findViewWithTag("sex_prompt");
		birthday_prompt = (TextView)mRootView.findViewWithTag("birthday_prompt");
		mobile_prompt = (TextView)mRootView.findViewWithTag("bindphone_prompt");
		email_prompt = (TextView)mRootView.findViewWithTag("bindmail_prompt");
        nickname_prompt.setText(L10NString.getString("umgr_personalcenter_nick"));
        sex_prompt.setText(L10NString.getString("umgr_personalcenter_sex"));
        birthday_prompt.setText(L10NString.getString("umgr_personalcenter_birth"));
        mobile_prompt.setText(L10NString.getString("umgr_personalcenter_phone"));
        email_prompt.setText(L10NString.getString("umgr_personalcenter_mail"));
    }
	/**
	 * need relogin
	 * @param rcode
	 * @return
	 */
	private boolean isNeedRelogin(int rcode) {
        return 1042 == rcode ||
            1163 == rcode ||
            1016 == rcode ||
            1035 == rcode;
    }
	/**
	 * 获取基本用户信息
	 */
	private void doGetBasicUserInfo() {
        // Without a ticket there is no uid or token to send, so only the failure toast is shown.
        if (tktEntity == null) {
            ToastHelper.getInstance().shortToast(mContext,
                    L10NString.getString("umgr_rcode_get_userinfo_failure"));
            return;
        }

        getWsApi().getBasicUserInfo(tktEntity.getUID(), tktEntity.getTKT(), null, new BasicWsApi.OnBundleListener() {

            @Override
            public void onDone(int rcode, Bundle userInfo) {
                // Code 0 renders the reply; an unbind code starts logout with requestCode "unbind"
                // and no dialog; codes that need relogin are dropped silently; any other code
                // shows its mapped prompt.
                if (0 == rcode) {
                	onClickable = true;
                	handleUserInfoCallback(userInfo);
                } else if (Rcode.isUnbind(rcode)) {
                	Bundle input = new Bundle();
        			KVUtils.put(input, "requestCode", "unbind");
        			doLogout(input);
				} else if (!Rcode.isNeedRelogin(rcode)) {
                    ToastHelper.getInstance().shortToast(mContext, PromptResource.getResId(rcode));
                }
            }
        });
    }

	private boolean isUnbind(int rcode) {
		return rcode == 1051;
	}
	/**
	 * 处理userinfo返回
	 * @param userInfo
	 */
	private void handleUserInfoCallback(Bundle userInfo) {

        // A null bundle with a success code still counts as a failure and shows the prompt mapped
        // to code 1.
        if (null == userInfo) {
            ToastHelper.getInstance().shortToast(mContext, PromptResource.getResId(1));
        } else {
        	// Kept in a field because showUserInfo reads it from there rather than taking a
        	// parameter.
        	userInfoData = userInfo;
            showUserInfo();
            String iconUrl = userInfoData.getString("headimage");
            if (!TextUtils.isEmpty(iconUrl)) {
                // When PhotoUtil.checkCacheAndUrl returns false, the image is fetched with
                // getUserLogo, whose callback gives a local file path; otherwise the cached file
                // path is rebuilt from the same uid and URL and read directly.
                if (!PhotoUtil.checkCacheAndUrl(tktEntity.getUID(), iconUrl)) {
                    // 请求服务器
                    getWsApi().getUserLogo(tktEntity.getUID(), iconUrl , new BasicWsApi.OnGetUserLogoListener() {
                        @Override
                        public void onDone(int rcode, String photoPath) {
                        	// An empty path is ignored whatever the rcode, so the default portrait
                        	// stays in place.
                        	if (!TextUtils.isEmpty(photoPath)) {
                        		getPhotoFromFile(photoPath);
                        	}
                        }
                    });
                } else {
                    String cacheFilePath = PhotoUtil.createCacheFilepath(tktEntity.getUID(), iconUrl);
                    getPhotoFromFile(cacheFilePath);
                }
            }
        }
    }

	protected void getPhotoFromFile(String photoPath) {
		if (!TextUtils.isEmpty(photoPath)) {
			// Decoding runs on the Executor thread; setPhoto then posts the finished bitmap to the
			// UI thread.
			Executor.execute( new Executor.RunNoThrowable("photoPath") {
				@Override
				public void rundo() {
					Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
					setPhoto(bitmap);
				}
			});
		}
	}

	private void showUserInfo() {
		// The nickname falls back to the account name in the ticket when the reply has none.
		String nickName=userInfoData.getString("nickname");
		if(!TextUtils.isEmpty(nickName)){
			mNickName = nickName;
		}else{
			mNickName=tktEntity.getACCOUNT();
		}
		String phoneNum = userInfoData.getString("phone");
		String  mail = userInfoData.getString("email");
		pref = mContext.getSharedPreferences("login_account", Context.MODE_PRIVATE);
		if(!isOldAccount(phoneNum,mail)){
		}
		// An empty phone or email is shown as the localized "not set" text.
		if (!TextUtils.isEmpty(phoneNum)) {
			mPhone = phoneNum;
		} else {
			mPhone = L10NString.getString("umgr_personalcenter_no_set");
		}
		if (!TextUtils.isEmpty(mail)) {
			mEmail = mail;
		} else {
			mEmail = L10NString.getString("umgr_personalcenter_no_set");
		}  
		String realName = userInfoData.getString("username");
		String gender= userInfoData.getString("gender");
		String birthDay= userInfoData.getString("birthday");
		// An empty username leaves mAccountTV showing the uid that loadData put there.
		if (!TextUtils.isEmpty(realName)) {
			mAccountTV.setText(realName);
		}
		if (TextUtils.isEmpty(gender)) {
			mSex = L10NString.getString("umgr_personalcenter_no_set");
		} else {
			// Gender is parsed as a number counted from 1: "1" gives index 0 (男) and "2" gives
			// index 1 (女). Values of 0 or below clamp to index 0, and values above 2 leave mSex at
			// its previous value.
			String[] sexArray = { "男", "女"};
			int index = Integer.parseInt(gender);
			if (--index< 0) {
				index = 0;
			}
			if (sexArray != null && index < sexArray.length) {
				mSex = sexArray[index];
			}
		}
        mNickNameTV.setText(mNickName);
		sexTV.setText(mSex);
		birthTV.setText(birthDay);
		phoneTV.setText(mPhone);
		mailTV.setText(mEmail);
	}
	protected void setPhoto(Bitmap bitmap) {
		// The mask and edge drawables are cast to BitmapDrawable so their bitmaps can be passed to
		// PhotoUtil.createMaskBitmap together with the avatar.
		BitmapDrawable bd_mask = (BitmapDrawable) crMgmt.getDrawable("uac_photo_mask", false);
		BitmapDrawable bd_edge = (BitmapDrawable) crMgmt.getDrawable("uac_photo_edge", false);
		bitmap = PhotoUtil.createMaskBitmap(bd_mask.getBitmap(), bd_edge.getBitmap(), bitmap); //优化图片显示
		//将处理过后的图片显示在界面上
		final Bitmap newbitmap = bitmap;
		runOnUiThread(new Runnable() {
			public void run() {
        		photoImageView.setImageBitmap(newbitmap);
        	}
		});
	}
	/**
	 * 判断本地保存的登录账号是否为该手机号或邮箱
	 * @param phoneNum
	 * @param mail
	 * @return
	 */
	private boolean isOldAccount(String phoneNum, String mail) {
		// The default keeps accountString non-null so equals can be called on it; a null phone or
		// mail simply compares false.
		String accountString = pref.getString("store_account", "");
		if (accountString.equals(phoneNum) || accountString.equals(mail)) {
			return true;
		}else {
			return false;
		}
	}
	@Override
	public void onClick(View v) {
		// Example: clicks at t=0 and t=500 ms. The first sets nCount to 1 and clickTime to 0. The
		// second finds 500 ≤ 1000, so nCount becomes 2 and the click is dropped. A click at t=1200
		// resets nCount to 0, then to 1, and goes through.
		if (1000 < (System.currentTimeMillis() - clickTime)) {
			nCount = 0;
		}
		nCount++;
		// Only the first click in the window goes through, and only while onClickable is set. Any
		// further click inside the window, or any click while locked, is dropped; the count is
		// reset only when the window has passed.
		if (1 == nCount && onClickable) {//nCount==1 判断1秒钟内点击按钮几次  两次以上不进行处理
			clickTime=System.currentTimeMillis();
		}else {
			return;
		}
		// Views are told apart by their tag string, not by id.
		final String tag=String.valueOf(v.getTag());
		if (TextUtils.equals(tag, "button_exit_login")) {
			// Whatever is passed here, the dialog's confirm button calls doLogout with null.
			showLogoutDialog(null);
		} else if (TextUtils.equals(tag, "umgr_register_submit")
				|| TextUtils.equals(tag,"umgr_agree_clause_2_agreement") 
				|| TextUtils.equals(tag,"umgr_agree_clause_2_privacy")  
				|| TextUtils.equals(tag,"umgr_register_clear_input_password")) {
		}
		
	}
	/**     退出登录            */
	private void showLogoutDialog(final Bundle input) {
		AlertDialog.Builder builder = buildAlertDialog(this);
		builder.setTitle(L10NString.getString("uac_sdk_logout_title"));
		builder.setMessage(L10NString.getString("uac_sdk_logout_prompt"));
		builder.setNegativeButton(L10NString.getString("uac_sdk_logout_cancel"),
				new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setPositiveButton(L10NString.getString("uac_sdk_logout_logout"),
				new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The logout request is asynchronous, so the dialog closes before the reply
				// arrives.
				doLogout(null);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	/**
	 * 退出账号，回收资源
	 * @param input
	 */
	private void doLogout(Bundle input) {
		// The stats event is sent before the ticket check, so it is reported even when there is no
		// account to log out.
		CoolpadStatUtil.reportNewAppEventClick(mContext, getUidByDb(appId), 
				"UAC_SDK-ClickLogout", appId, getAccountByDb(appId));
		
		// 本应用没有保存的票据：没有可退出的帐号
		if (null == tktEntity) {
			ToastHelper.getInstance().shortToast(mContext, PromptResource.getResId(4016));
			return;
		}
		// uid and tkt are read before the asynchronous call so the callback still has the uid
		// after removeTKT clears the stored ticket.
		final String uid = tktEntity.getUID();
		final String tkt = tktEntity.getTKT();
		getWsApi().logout4app(uid, tkt, appId, new BasicWsApi.OnCommonListener() {
			@Override
			public void onDone(int rcode) {
				// Accepted codes remove this app's ticket, hand the code to handleLogoutResult and
				// then finish the activity. Code 3000 shows its prompt and keeps the screen open;
				// any other code is ignored.
				if (Rcode.canLogout(rcode)) {
					getProvider().removeTKT(appId);
					handleLogoutResult(rcode, uid);
					finish();
				} else if (3000 == rcode) {
					ToastHelper.getInstance().shortToast(mContext, 
							PromptResource.getResId(rcode));
				}
			}
		});
	}
	/**
	 * 处理退出结果
	 * @param rcode
	 * @param uid
	 */
	private void handleLogoutResult(int rcode, String uid){
		// Only code 0 builds a result bundle with the uid, the username and a flag marking an
		// app-account logout for handleResultOnFinish. Other accepted codes only show their prompt
		// before the activity finishes.
		if (0 == rcode) {
			Bundle result = new Bundle();
			KVUtils.put(result, "uid", uid);
			KVUtils.put(result, "username", account);
			KVUtils.put(result, "is_logouta_app_account", true);
			handleResultOnFinish(result);
		} else {
			ToastHelper.getInstance().shortToast(mContext,
					 PromptResource.getResId(rcode));
		}
	}

	private void loadData(){
		if (null != tktEntity) {
			mSettingListLength = 1;
		} else {
			mSettingListLength = 3;
		}
		if (tktEntity != null) {
			// The uid fills the account field first; showUserInfo replaces it with the real name
			// when the reply has one.
			mAccountTV.setText(tktEntity.getUID());
	        doGetBasicUserInfo();
        } else {
            ToastHelper.getInstance().shortToast(mContext, 
            		L10NString.getString("umgr_rcode_get_userinfo_failure"));
        }
	}
}
