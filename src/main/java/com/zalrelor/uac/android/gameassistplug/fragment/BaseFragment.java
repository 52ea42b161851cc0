/*
 * Fragment base that records the host activity in mContext on attach and shows long toasts chosen
 * by result code.
 */
package com.zalrelor.uac.android.gameassistplug.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.zalrelor.uac.android.common.PromptResource;

/**
 * 游戏助手 Fragment 基类：保存所属 Activity 作为 mContext，提供提示方法。
 */
public class BaseFragment extends Fragment {

	protected static final String TAG = "BaseFragment";

	protected Context mContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	/**
	 * 按返回码显示提示
	 */
	protected void showLongToast(int rcode) {
		// mContext is set only in onAttach, so a call made before attachment passes a null context
		// to Toast.
		Toast.makeText(mContext, PromptResource.getResId(rcode), Toast.LENGTH_LONG).show();
	}
}
