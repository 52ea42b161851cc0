/*
 * Shows the current user's stored assist messages in a list and lets them open or delete entries.
 * onCreate looks up views by tag and starts a background task that loads messages for the passed
 * "uid" from AssistMsgProvider. Only a non-empty result makes initListView hide the empty-state
 * layout, show the list and attach the adapter and row listeners. A tap marks the message reviewed
 * through AssistMsgHelper and opens either its click URL or the detail activity. A long press
 * records the row and shows the overlay with a delete button, which removes the message from the
 * store and from listObj. listObj is shared by the background task, the adapter and every click
 * handler.
 */
package com.zalrelor.uac.android.gameassistplug;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrelor.uac.android.api.view.basic.BasicActivity;
import com.zalrelor.uac.android.api.view.basic.CustomResourceMgmt;
import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.util.SDKUtils;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.ValidUtils;
import com.zalrelor.uac.android.gameassistplug.message.AssistMsgHelper;
import com.zalrelor.uac.android.gameassistplug.message.GameMessage;
import com.zalrelor.uac.android.gameassistplug.provider.AssistMsgProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GameAssistMsgListActivity extends BasicActivity implements View.OnClickListener {
	private Context mContext;
	private static String TAG = GameAssistMsgListActivity.class.getSimpleName();
	private ListView listView;
	private MsgListAdapter adapter = null;
	private ImageView mfinish;
	/**
	 * Assigned on the worker thread in doInBackground and read afterwards on the UI thread; delete
	 * removes rows from it in place, so the adapter and the stored list stay the same object.
	 */
	private List<GameMessage> listObj;//所有消息列表
	
	private String uId;
	private View noMsgLayout;
	private TextView noMsgText;
	private ImageView noMsgImage;
	private Button delBtn;
	private CustomResourceMgmt crMgmt;
	private boolean isLand;
	/**
	 * Index of the row last long-pressed; the delete button removes exactly this position from
	 * listObj.
	 */
	private int delMsgPos;
	
	/**
	 * Overlay shown behind the delete button and while the detail screen is launched; onResume
	 * hides it again.
	 */
	private View floatView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "uac_gameassist_message_list_activity", "", "");
     crMgmt = CustomResourceMgmt.get(getApplicationContext());
		mContext = getApplicationContext();
     TextView titleView = (TextView) mRootView.findViewWithTag("umgr_title_middle_name");
     titleView.setText(L10NString.getString("umgr_gameassist_my_message"));
     
     uId = getIntent().getStringExtra("uid");
		listView = (ListView) mRootView.findViewWithTag("gameassist_message_list");
		// The list stays hidden unless initListView runs, so a null or empty load leaves only the
		// empty-state views.
		listView.setVisibility(View.GONE);
		noMsgLayout = mRootView.findViewWithTag("umgr_no_message_layout");
		floatView = mRootView.findViewWithTag("gameassist_message_float_view");
		floatView.setOnClickListener(this);
		delBtn = (Button) mRootView.findViewWithTag("gameassist_message_delete_btn");
		delBtn.setText(L10NString.getString("umgr_gameassist_del_message"));
		delBtn.setOnClickListener(this);
		noMsgImage = (ImageView)mRootView.findViewWithTag("umgr_no_message_icon");
		SDKUtils.setBackground(noMsgImage, crMgmt.getDrawable("uac_gameassist_no_msg_icon", false));
		noMsgText = (TextView)mRootView.findViewWithTag("umgr_no_message_text");
		noMsgText.setText(L10NString.getString("umgr_gameassist_no_message"));
		
		mfinish = (ImageView) mRootView.findViewWithTag("umgr_title_back");
     SDKUtils.setBackground(mfinish, crMgmt.getDrawable("uac_gameassist_message_finish", false));
		mfinish.setOnClickListener(this);
		
		Configuration cf = mContext.getResources().getConfiguration(); //获取设置的配置信息
  		int ori = cf.orientation; //获取屏幕方向
  		// Read once here and passed to getLayout for every row, so rows use the orientation the
  		// screen had at creation.
  		isLand = (ori == Configuration.ORIENTATION_LANDSCAPE);
		refreshMsgList();
	}
	
	/**
	 * Loads the messages off the UI thread and switches to the list view on the UI thread when
	 * done.
	 */
	class MsgListAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			listObj = AssistMsgProvider.get(mContext).selectMsgList(uId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A null or empty result skips initListView, leaving the views exactly as onCreate set
			// them.
			if (listObj != null && listObj.size()>0) {
          initListView();
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Shows the overlay, then starts the detail activity with the message, uid, appId and origin
	 * tag; onResume hides the overlay on return.
	 */
	private void showMsgDialog(GameMessage gameMessage) {
		floatView.setVisibility(View.VISIBLE);
		
		Intent intent = new Intent(this, GameAssistMessageActivity.class);
		// The orientation extra is added only in landscape; in portrait no "screenOrientation"
		// extra is sent.
		if(SystemUtils.isScreenLandscape(mContext)){
			intent.putExtra("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		intent.putExtra("from", "myMsgList");
		intent.putExtra("uid", uId);
		intent.putExtra("appId", appId);
		intent.putExtra("GameMessage", gameMessage);
		startActivity(intent);
	}
	
	/**
	 * Hides the red dot on the tapped row's own view right away, without waiting for the adapter
	 * to rebind it.
	 */
	private void refreshMsgItemReview(ViewHoloder viewHoloder) {
		if(viewHoloder == null || viewHoloder.game_icon == null) {
			return;
		}
		viewHoloder.game_icon.setVisibility(View.INVISIBLE);
	}
	
	private void refreshMsgList() {
		new MsgListAsyncTask().execute();
	}
	
	private void initListView(){
		// The adapter is created once and reused; later calls only reattach the listeners and
		// adapter.
		if(adapter==null){
     	adapter = new MsgListAdapter();
     }
     listView.setVisibility(View.VISIBLE);
     noMsgLayout.setVisibility(View.GONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
       	  
	         @Override  
	         public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {  
	        	 // pos indexes listObj directly, matching getItemId, which returns the position
	        	 // itself.
	        	 GameMessage gm =listObj.get(pos);
	        	 AssistMsgHelper.getInstance(mContext).handleMsgReview(gm.getMsgid(), GameMessage.TYPE_NO_DIALOG, appId, uId);
	        	 if(ValidUtils.isUrlValid(gm.getClickurl())) {
	        		 openBrowser(gm.getClickurl());
	        	 } else {
	        		 showMsgDialog(gm);
	        	 }
	        	 // Only unread messages (review 0) get their dot hidden and the flag set to 1,
	        	 // which getView checks when the row is rebound.
	        	 if(gm.getReview() == 0) {
	        		 refreshMsgItemReview((ViewHoloder)view.getTag());
	        		 gm.setReview(1);
	        	 }
	         }  
	     });  
     listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				SDKUtils.setBackground(delBtn, crMgmt.getDrawable("uac_gameassist_message_del_icon", true));
				floatView.setVisibility(View.VISIBLE);
				delBtn.setVisibility(View.VISIBLE);
				delMsgPos = position;
				// Returning true consumes the long press, so the normal item click does not also
				// fire for the same gesture.
				return true;
			}
        	
        });
     listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		if(v == mfinish){
			finish();
		}else if(v == delBtn) {
			delBtn.setVisibility(View.GONE);
			floatView.setVisibility(View.GONE);
			// The message is deleted from the provider first, then from listObj, then the adapter
			// is told the data changed.
			String delMsgId = listObj.get(delMsgPos).getMsgid();
			AssistMsgProvider.get(getApplicationContext()).deleteMsg(delMsgId);
			listObj.remove(delMsgPos);
			adapter.notifyDataSetInvalidated();
			// Removing the last message switches back to the empty-state layout.
			if (listObj.isEmpty()) {
				listView.setVisibility(View.GONE);
				noMsgLayout.setVisibility(View.VISIBLE);
			}
		}else if(v == floatView) {
			// A tap on the overlay dismisses it only while the delete button is showing; otherwise
			// the tap is ignored.
			if(delBtn.getVisibility() == View.VISIBLE) {
				delBtn.setVisibility(View.GONE);
				floatView.setVisibility(View.GONE);
			} 
		}
	}
	
	/**
	 * Binds listObj to rows; each row view keeps a ViewHoloder in its tag so the child lookups by
	 * tag run only once.
	 */
	private class MsgListAdapter extends BaseAdapter {

		public int getCount() {
			return listObj.size();
		}

		@Override
		public Object getItem(int position) {
			if (listObj == null || listObj.size() == 0) {
				return null;
			}
			return listObj.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHoloder viewHoloder=null;
			if(convertView==null){
				convertView= crMgmt.getLayout("uac_gameassist_message_item", isLand);
				viewHoloder=new ViewHoloder();
				viewHoloder.tv_title = (TextView) convertView.findViewWithTag("text_title");
				viewHoloder.tv_time  = (TextView) convertView.findViewWithTag("text_time");
				viewHoloder.tv_content  = (TextView) convertView.findViewWithTag("text_content");
				viewHoloder.game_icon = (ImageView) convertView.findViewWithTag("img_game_icon");
				convertView.setTag(viewHoloder);
			}else{
				viewHoloder =(ViewHoloder)convertView.getTag();
			}
			
			final GameMessage gameMessage = listObj.get(position);
			// getStdate holds epoch milliseconds as text; for example "86400000" is formatted as
			// 1970-01-02 when the default time zone is UTC.
			Date   mdate =  new Date(Long.parseLong(gameMessage.getStdate()));
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			String dateString = formatter.format(mdate);
			viewHoloder.tv_time.setText(dateString);
			viewHoloder.tv_title.setText(gameMessage.getTitle());
			viewHoloder.tv_title.setTextColor(Color.parseColor("#DE000000"));
			viewHoloder.tv_time.setTextColor(Color.parseColor("#A1A1A1"));
			viewHoloder.tv_content.setTextColor(Color.parseColor("#808080"));
			// A review value of 1 hides the dot; any other value shows the red-dot drawable.
			if(gameMessage.getReview() == 1) {
				viewHoloder.game_icon.setVisibility(View.INVISIBLE);
			}else {
				viewHoloder.game_icon.setVisibility(View.VISIBLE);
				viewHoloder.game_icon.setImageDrawable(crMgmt.getDrawable("uac_message_red_dot", false));
			}
			viewHoloder.tv_content.setText(gameMessage.getContent());
			return convertView;
		}
	}
	
	class ViewHoloder{
		TextView tv_title;
		TextView tv_time;
		TextView tv_content;
		ImageView game_icon;
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the overlay left visible by showMsgDialog when the user comes back from the
		// detail screen.
		floatView.setVisibility(View.GONE);
	}

}
