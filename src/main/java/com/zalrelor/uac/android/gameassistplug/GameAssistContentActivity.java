/*
 * Hosts the assistant's pages as support-library fragments inside one frame. onCreate pins the
 * screen to its current orientation, sets up the layout, reads the page code from the intent and
 * passes it to changeFragment. The first page is added with the transaction begun in onCreate.
 * Later changes go through turnToFragment, which hides the current page and adds or shows the
 * target in a fresh transaction placed on the back stack. Fragments call back through getBundle,
 * which hands them the intent extras plus the pinned orientation, and through finishActivity.
 */
package com.zalrelor.uac.android.gameassistplug;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.gameassistplug.fragment.BasicFragmentActivity;
import com.zalrelor.uac.android.gameassistplug.fragment.GameAssistUpgradeFragement;
import com.zalrelor.uac.android.gameassistplug.fragment.GameAssistUserInfoFragement;
import com.zalrelor.uac.android.gameassistplug.fragment.GameAssistWebFragement;

public class GameAssistContentActivity extends BasicFragmentActivity implements
		GetFromActivityListener {
	private static final String TAG = "GameAssistFragementActivity";

	private FragmentManager mFragmentManager;
	private Fragment mCurrentFragment;
	private Fragment mNextFragment;

	private FragmentTransaction mFragmentTransaction;

	private int type = 0;

	private Bundle mInput;

	private View mContent;
	private int screenOrientation = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Pinning the current orientation keeps rotation from changing the layout while pages are
		// shown; any value other than landscape, undefined included, pins portrait.
		int orien = getResources().getConfiguration().orientation;
		if (orien == Configuration.ORIENTATION_LANDSCAPE) {
			screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			setRequestedOrientation(screenOrientation);
		} else {
			screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			setRequestedOrientation(screenOrientation);
		}
		// The frame lookup below searches mRootView, so it has to follow this call.
		super.onCreateNoTitle(savedInstanceState, "uac_gameassist_content");
		mFragmentManager = this.getSupportFragmentManager();

		// The first page's transaction; each later page change begins its own, since a transaction
		// can be committed only once.
		mFragmentTransaction = mFragmentManager.beginTransaction();

		// Every fragment add uses this view's id as the container, so the frame in the layout
		// needs an id.
		mContent = mRootView.findViewWithTag("uac_gameassist_content_frame");

		getPreData();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void getPreData() {
		mInput = getIntent().getExtras();
		// Without extras or without the key, the user info page is shown.
		type = KVUtils.getInt(getIntent(),
				GameAssistContant.ACTIVITY_TYPE,
				GameAssistContant.GAMEASSIST_TYPE_INFO);
		changeFragment(type, mInput);
	}

	/**
	 * Types 3 to 6 and unknown values leave mNextFragment unchanged; the first call with such a
	 * type has no page to add and closes the screen.
	 */
	public void changeFragment(int type, Bundle mBundle) {
		LogUtil.i(TAG, "changeFragment  " + "[type : " + type + "][mBundle : "
				+ mBundle + "]");
		this.type = type;
		switch (type) {
		case GameAssistContant.GAMEASSIST_TYPE_MESSAGE:
			mNextFragment = new GameAssistWebFragement();
			break;
		case GameAssistContant.GAMEASSIST_TYPE_FORUM:
			mNextFragment = new GameAssistWebFragement();
			break;
		case GameAssistContant.GAMEASSIST_TYPE_INFO:
			mNextFragment = new GameAssistUserInfoFragement();
			break;
		case GameAssistContant.GAMEASSIST_TYPE_UPGRADE:
			mNextFragment = new GameAssistUpgradeFragement();
			break;
		case GameAssistContant.GAMEASSIST_TYPE_MORE_INFO:
		case GameAssistContant.GAMEASSIST_TYPE_CHANGEPWD:
		case GameAssistContant.GAMEASSIST_TYPE_GIFT:
		case GameAssistContant.GAMEASSIST_TYPE_CHANGEUSER:
		default:
			break;
		}

		if (mNextFragment == null) {
			finish();
			return;
		}
		// The first fragment is added with its simple class name as tag, like the later ones, so
		// findFragmentByTag finds it.
		if (mCurrentFragment == null) {
			// An empty bundle instead of null keeps getArguments non-null, which turnToFragment's
			// putAll relies on when it later finds this fragment by tag.
			mNextFragment.setArguments(null != mBundle ? mBundle : new Bundle());
			mFragmentTransaction.add(mContent.getId(), mNextFragment,
					mNextFragment.getClass().getSimpleName()).commit();
			mCurrentFragment = mNextFragment;
		} else {
			// Only the classes are passed; turnToFragment looks up the existing fragment by tag or
			// builds a new one by reflection.
			turnToFragment(mCurrentFragment.getClass(),
					mNextFragment.getClass(), mBundle);
			mCurrentFragment = mNextFragment;
		}
	}

	public void turnToFragment(Class<? extends Fragment> fromFragmentClass,
			Class<? extends Fragment> toFragmentClass, Bundle args) {
		if (mFragmentManager == null)
			mFragmentManager = this.getSupportFragmentManager();

		String fromTag = fromFragmentClass.getSimpleName();
		String toTag = toFragmentClass.getSimpleName();
		// Tags are simple class names, so at most one fragment per class lives here; codes 0 and 1
		// both map to GameAssistWebFragement and so resolve to the same fragment.
		Fragment from = mFragmentManager.findFragmentByTag(fromTag);
		Fragment to = mFragmentManager.findFragmentByTag(toTag);

		if (to == null) {
			try {
				// newInstance needs a public no-argument constructor on the fragment class.
				to = toFragmentClass.newInstance();
				to.setArguments(args);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		
		// Keys in args overwrite those already in a reused fragment's arguments; keys absent from
		// args keep their old values.
		if (args != null && !args.isEmpty()) {
			to.getArguments().putAll(args);
		}
		
		mFragmentTransaction = mFragmentManager.beginTransaction();
		
		mFragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		
		if (!to.isAdded()) {
			// The old page is hidden rather than removed, so it keeps its views and state, and the
			// back stack entry lets Back undo the hide and the add or show.
			mFragmentTransaction.hide(from).add(mContent.getId(), to, toTag);
		} else {
			mFragmentTransaction.hide(from).show(to);
		}
		mFragmentTransaction.addToBackStack(fromTag);
		// Lets the switch run even after the activity state is saved, accepting that such a change
		// can be lost on restore.
		mFragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public Bundle getBundle() {
		// With no extras, a fresh empty bundle is returned without screenOrientation. Otherwise
		// the ActivityInfo value chosen in onCreate is added under "screenOrientation".
		Bundle mBundle = getIntent().getExtras();
		if (mBundle == null)
			return new Bundle();
		KVUtils.put(mBundle, "screenOrientation", screenOrientation);
		return mBundle;
	}
	
	@Override
	public void finishActivity() {
		finish();
	}
}
