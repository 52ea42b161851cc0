/*
 * Shows in-game messages in a window sized like a dialog, either as one detail view or as a list
 * whose items open that detail view. When "from" is "myMsgList", the intent's serialized message
 * is shown at once. Otherwise MsgListAsyncTask loads the not-yet-exposed dialog-type messages for
 * the uid and then finishes if there are none, shows the one message directly, or lists several.
 * Exposure and review reports go through AssistMsgHelper. The detail button's label comes from the
 * message's button code, and onClick picks the action by comparing that label with the same
 * localized strings, then returns to the list or closes.
 */
package com.zalrelor.uac.android.gameassistplug;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrelor.uac.android.api.view.basic.BasicActivity;
import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.util.Executor;
import com.zalrelor.uac.android.common.util.SDKUtils;
import com.zalrelor.uac.android.common.util.ToastHelper;
import com.zalrelor.uac.android.common.util.ValidUtils;
import com.zalrelor.uac.android.gameassistplug.message.AssistMsgHelper;
import com.zalrelor.uac.android.gameassistplug.message.GameMessage;
import com.zalrelor.uac.android.gameassistplug.provider.AssistMsgProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GameAssistMessageActivity extends BasicActivity implements
		View.OnClickListener {
	private static final String TAG = "GameAssistMessageActivity";

	private ListView listView;
	private BaseAdapter mSimpleAdapter;
	private String msgIds;
	private List<GameMessage> listObj;

	private TextView titleView;
	private Button closeBtn;
	private Context mContext;

	private TextView dialogTitleView;
	private TextView dialogContentView;
	private RelativeLayout dialogwrapper;
	private boolean isLand;

	private Button dialogCloseBtn;

	private View dialogLayout;

	private View listLayout;

	private GameMessage contentObject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "dialog_message_activity", "", "");

		dialogLayout = mRootView.findViewWithTag("message_dialog_view");
		dialogTitleView = (TextView) mRootView
				.findViewWithTag("message_dialog_view_title");
		dialogContentView = (TextView) mRootView
				.findViewWithTag("message_dialog_view_content");
		closeBtn = (Button) mRootView
				.findViewWithTag("message_dialog_footer_close_button");
		closeBtn.setOnClickListener(this);

		listLayout = mRootView.findViewWithTag("message_dialog_list_layout");
		// Stays hidden until the task finds more than one message; onClick later uses this
		// visibility to tell list mode from single mode.
		listLayout.setVisibility(View.GONE);
		listView = (ListView) mRootView.findViewWithTag("gameassist_message_list");
		titleView = (TextView) mRootView.findViewWithTag("message_dialog_title");
		dialogCloseBtn = (Button) mRootView
				.findViewWithTag("message_dialog_view_button");
		dialogCloseBtn.setOnClickListener(this);
		titleView.setText(L10NString
				.getString("umgr_gameassist_message"));
		mContext = getApplicationContext();
		Configuration cf = mContext.getResources().getConfiguration();
		// Read from the application context; it picks the window shape in setDialogTheme and the
		// item layout in the adapter.
		isLand = cf.orientation == Configuration.ORIENTATION_LANDSCAPE;
		String from = getIntent().getStringExtra("from");
		String uId = getIntent().getStringExtra("uid");
		
		closeBtn.setText(L10NString
				.getString("umgr_gameassist_close"));
		dialogCloseBtn.setText(L10NString
				.getString("umgr_gameassist_close"));
		// This path records no exposure or review and builds no list, so any press of the detail
		// button finishes the activity.
		if (!TextUtils.isEmpty(from) && from.equals("myMsgList")) {
			GameMessage gm =  (GameMessage) getIntent().getSerializableExtra("GameMessage");
			showMsgDialog(gm);
		} else {
			new MsgListAsyncTask(uId).execute();
		}

		dialogwrapper = (RelativeLayout) mRootView
				.findViewWithTag("message_dialog_wrapper");
		SDKUtils.setBackground(dialogwrapper,
				crMgmt.getDrawable("uac_gameassist_message_bg", true));
		setDialogTheme();

	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	/**
	 * Joins message ids with commas so one exposure report covers all listed items; for example,
	 * ids 11, 12 and 13 give "11,12,13".
	 */
	private void initListView(final String uId) {
		listLayout.setVisibility(View.VISIBLE);
		StringBuilder stringBuilder = new StringBuilder();
		for (GameMessage msg : listObj) {
			stringBuilder.append(msg.getMsgid());
			stringBuilder.append(",");
		}
		msgIds = stringBuilder.toString();
		// Drops the comma left after the last id; an empty string is left alone.
		if (msgIds.length() > 0 && msgIds.endsWith(",")) {
			msgIds = msgIds.substring(0, msgIds.length() - 1);
		}

		mSimpleAdapter = new MsgdialogAdapter(this, listObj);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				GameMessage gm = (GameMessage) mSimpleAdapter.getItem(pos);
				showMsgDialog(gm);

				// A review is reported on every tap, so opening the same item twice reports it
				// twice.
				review(gm, uId);
			}

		});

		listView.setAdapter(mSimpleAdapter);
		count(msgIds, uId, GameMessage.TYPE_DIALOG);

	}

	private void review(final GameMessage gm, final String uId) {
		final String prefix = "[3.1.6]" + "[handleMsgReview]" + "[appId:"
				+ appId + "]";
		// The review report is handed to Executor instead of running inline in the click handler.
		Executor.execute(new Executor.RunNoThrowable(prefix) {

			@Override
			public void rundo() {
				AssistMsgHelper.getInstance(getApplicationContext())
						.handleMsgReview(gm.getMsgid(), gm.getMsgtype(), appId,
								uId);
			}
		});
	}

	/**
	 * Maps the message's button code to a label: 0 close, 1 review, 2 open, 3 copy code, and any
	 * other code close. onClick reads the label back to choose the action, so code 3 makes the
	 * button copy the redeem code.
	 */
	private String getBtnName(int btnum) {
		switch (btnum) {
		case 0:
			return L10NString
					.getString("umgr_gameassist_close");
		case 1:
			return L10NString
					.getString("umgr_gamemsg_review");
		case 2:
			return L10NString
					.getString("umgr_gamemsg_open");
		case 3:
			return L10NString
					.getString("umgr_gamemsg_copy_code");
		default:
			return L10NString
					.getString("umgr_gameassist_close");
		}
	}

	private void showMsgDialog(final GameMessage gameMessage) {

		// Kept so onClick can reach the redeem code and click URL of the message currently shown.
		contentObject = gameMessage;

		dialogLayout.setVisibility(View.VISIBLE);
		dialogTitleView.setText(gameMessage.getTitle());
		
		// The label passed here is replaced just below by the one from getBtnName.
		beautyZeusisConfirmButton(dialogCloseBtn, L10NString.getString("uac_identity_confirm"), this);
		
		String titleName = getBtnName(gameMessage.getButton());

		dialogCloseBtn.setText(titleName);
		dialogCloseBtn.setVisibility(View.VISIBLE);

		SDKUtils.setBackground(
				dialogContentView,
				crMgmt.getDrawable("uac_gameassist_message_content_bg", true));
		// Content type 2 links the redeem code inside the text; a code not in the content leaves
		// the text plain.
		if (gameMessage.getContentType() == GameMessage.CONTENT_TYPE_GIFT) {
			// 清除上一条消息的点击链接
			dialogContentView.setOnClickListener(null);

			final String redeemCode = gameMessage.getRedeemCode();
			// The span needs the code's position inside the content, so a code that is empty or
			// missing from the text gets no link.
			if (!TextUtils.isEmpty(redeemCode) && gameMessage.getContent().contains(redeemCode)) {
				String content = gameMessage.getContent();

				// Only the first occurrence is linked; for content "Code ABC for ABC" and code
				// "ABC", the span covers indices 5 to 8.
				int startIndex = content.indexOf(redeemCode);
				SpannableString spString = new SpannableString(content);

				spString.setSpan(new ClickableSpan() {
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						// super applies the default link look first, then the link is recoloured
						// blue and drawn without an underline.
						ds.setColor(Color.rgb(0x33, 0xA5, 0xf7));
						ds.setUnderlineText(false);
					}

					@Override
					public void onClick(View widget) {

						ClipData myClip = ClipData.newPlainText("text",
								redeemCode);
						ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						myClipboard.setPrimaryClip(myClip);
						ToastHelper
								.getInstance()
								.shortToast(
										getApplicationContext(),
										L10NString
												.getString(
														"umgr_copy_code_clipboard"));

					}
				}, startIndex, startIndex + redeemCode.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				dialogContentView.setText(spString);

				// LinkMovementMethod routes taps to the ClickableSpan; without it the span would
				// not respond.
				dialogContentView
						.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				dialogContentView.setText(gameMessage.getContent());
				dialogContentView
						.setMovementMethod(new ScrollingMovementMethod());
			}

		} else {
			dialogContentView.setText(gameMessage.getContent());
			dialogContentView.setMovementMethod(new ScrollingMovementMethod());
			// Tapping the text opens the click URL only when ValidUtils accepts it; otherwise the
			// tap does nothing.
			dialogContentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ValidUtils.isUrlValid(gameMessage.getClickurl())) {
						openBrowser(gameMessage.getClickurl());
					}
				}
			});
		}
	}

	/**
	 * Sends one exposure report for the comma-joined ids; it is called directly from onPostExecute
	 * and initListView on the UI thread.
	 */
	private void count(String msgIds, String uId, int msgType) {
		AssistMsgHelper.getInstance(getApplicationContext()).handleMsgExposure(
				msgIds, msgType, appId, uId);
	}

	class MsgListAsyncTask extends AsyncTask<Void, Void, Void> {

		private String uId = null;

		public MsgListAsyncTask(String uId) {
			this.uId = uId;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Runs off the UI thread and writes the activity's listObj field, which onPostExecute
			// then reads on the UI thread.
			listObj = AssistMsgProvider.get(mContext).selectMsgNoExposure(GameMessage.TYPE_DIALOG,
					uId);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// If nothing is found the screen closes. Exactly one message skips the list, and that
			// message is counted and reviewed at once.
			if (listObj != null && listObj.size() > 0) {
				if (listObj.size() == 1) {
					GameMessage gm = listObj.get(0);
					showMsgDialog(gm);
					msgIds = gm.getMsgid();
					count(msgIds, uId, GameMessage.TYPE_DIALOG);
					review(gm, uId);
				} else if (listObj.size() > 1) {
					initListView(uId);
				}
			} else {
				finish();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Sums each item's measured height plus the dividers between items; three items of 80 px with
	 * 2 px dividers give 240 + 2 × 2 = 244.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取listview的adapter
		MsgdialogAdapter listAdapter = (MsgdialogAdapter) listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);

	}

	private class MsgdialogAdapter extends BaseAdapter {

		private List<GameMessage> list;

		public MsgdialogAdapter(Context context, List<GameMessage> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for a null or empty list instead of indexing into it.
			if (list != null && list.size() != 0)
				return list.get(position);

			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;

			// A new item view is built only when none is recycled; its children, found by tag, are
			// cached in a ViewHolder stored as the view's tag.
			if (convertView == null) {
				convertView = crMgmt.getLayout(
						"dialog_message_item", isLand);
				viewHolder = new ViewHolder();

				viewHolder.im_game_icon = (ImageView) convertView
						.findViewWithTag("img_game_icon");
				viewHolder.tv_title = (TextView) convertView
						.findViewWithTag("text_title");
				viewHolder.tv_time = (TextView) convertView
						.findViewWithTag("text_time");
				viewHolder.tv_content = (TextView) convertView
						.findViewWithTag("text_content");
				viewHolder.im_go = (ImageView) convertView
						.findViewWithTag("img_go");

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			GameMessage gameMessage = list.get(position);
			// Start and end dates are strings of epoch milliseconds, and a non-numeric value makes
			// Long.parseLong throw. They are shown as yyyy.MM.dd in the default time zone, so "0"
			// shows 1970.01.01 under UTC.
			Date mdatest = new Date(Long.parseLong(gameMessage.getStdate()));
			Date mdateen = new Date(Long.parseLong(gameMessage.getEndate()));
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
			String dateStringst = formatter.format(mdatest);
			String dateStringen = formatter.format(mdateen);

			viewHolder.tv_time.setText(dateStringst + "—" + dateStringen);
			viewHolder.tv_title.setText(gameMessage.getTitle());
			viewHolder.tv_content.setText(gameMessage.getContent());
			viewHolder.im_go.setImageDrawable(crMgmt.getDrawable(
					"img_gameassist_next", false));
			// Integration messages get the notify icon; every other content type gets the gift
			// icon.
			if (gameMessage.getContentType() == GameMessage.CONTENT_TYPE_INTEGRATION) {
				viewHolder.im_game_icon.setImageDrawable(crMgmt.getDrawable(
						"img_gameassist_notify", false));
			} else {
				viewHolder.im_game_icon.setImageDrawable(crMgmt.getDrawable(
						"img_gameassist_gift", false));
			}

			return convertView;

		}

		class ViewHolder {
			ImageView im_game_icon;
			TextView tv_title;
			TextView tv_time;
			TextView tv_content;
			ImageView im_go;
		}

	}

	@SuppressWarnings("deprecation")
	private void setDialogTheme() {
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();
		android.view.WindowManager.LayoutParams p = getWindow().getAttributes();

		// In landscape the height is 90% of the display and the width is 1.2 times that, so a 1080
		// px tall display gives 972 by 1166. Portrait mirrors this, starting from the width.
		if (isLand) {
			p.height = (int) (d.getHeight() * 0.9);
			p.width = (int) (p.height * 1.2f);
		} else {
			p.width = (int) (d.getWidth() * 0.9);
			p.height = (int) (p.width * 1.2f);
		}
		p.alpha = 1.0f;
		// Leaves the activity behind this window undimmed.
		p.dimAmount = 0.0f;
		getWindow().setAttributes(p);
	}

	@Override
	public void onClick(View v) {
		// The footer close button always closes the screen.
		if (v == closeBtn) {
			finish();
		} else if (v == dialogCloseBtn) {
			// In list mode the detail view is hidden first to return to the list, and then the
			// labelled action runs.
			if (listLayout.getVisibility() == View.VISIBLE) {
				dialogLayout.setVisibility(View.GONE);
				dialogCloseBtn.setVisibility(View.INVISIBLE);
				// The action is chosen by comparing the button text with the localized labels from
				// getBtnName; a close label matches neither branch and only returns to the list.
				if (L10NString.getString("umgr_gamemsg_copy_code").equals(
						dialogCloseBtn.getText())) {
					ClipData myClip = ClipData.newPlainText("text",
							contentObject.getRedeemCode());
					ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					myClipboard.setPrimaryClip(myClip);
					ToastHelper
							.getInstance()
							.shortToast(
									getApplicationContext(),
									L10NString
											.getString("umgr_copy_code_clipboard"));
				} else if (L10NString.getString("umgr_gamemsg_open").equals(
						dialogCloseBtn.getText())
						|| L10NString.getString("umgr_gamemsg_review").equals(
								dialogCloseBtn.getText())) {
					if (ValidUtils.isUrlValid(contentObject.getClickurl())) {
						openBrowser(contentObject.getClickurl());
					}
				}

			} else {
				// In single mode copy, open and review act as in list mode, then the activity closes.
				if (L10NString.getString("umgr_gamemsg_copy_code").equals(
						dialogCloseBtn.getText())) {
					ClipData myClip = ClipData.newPlainText("text",
							contentObject.getRedeemCode());
					ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);						
					myClipboard.setPrimaryClip(myClip);
					ToastHelper
							.getInstance()
							.shortToast(
									getApplicationContext(),
									L10NString
											.getString("umgr_copy_code_clipboard"));
				} else if (L10NString.getString("umgr_gamemsg_open").equals(
						dialogCloseBtn.getText())
						|| L10NString.getString("umgr_gamemsg_review").equals(
								dialogCloseBtn.getText())) {
					if (ValidUtils.isUrlValid(contentObject.getClickurl())) {
						openBrowser(contentObject.getClickurl());
					}
				}
				finish();
			}
		}
	}

}
