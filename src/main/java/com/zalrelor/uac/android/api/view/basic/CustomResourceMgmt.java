/*
 * Singleton bound to the application context that resolves SDK resources by name. Layouts are
 * inflated from compiled XML under assets/layout through an XmlResourceParser, and images are
 * looked up by identifier among the package's drawable resources. Failures are logged and return
 * null instead of throwing.
 */
package com.zalrelor.uac.android.api.view.basic;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;

import com.zalrelor.uac.android.common.util.LogUtil;

/**
 * 按名称加载SDK的界面资源：布局是编译后的 assets/layout/&lt;name&gt;.xml，图片在 res/drawable 中。
 * Loads the SDK's layouts and images by name.
 */
public class CustomResourceMgmt {

	private static final String TAG = "CustomResourceMgmt";

	private static CustomResourceMgmt instance = null;

	private final Context mContext;

	private CustomResourceMgmt(Context context) {
		mContext = context;
	}

	public static synchronized CustomResourceMgmt get(Context context) {
		Context appctx = context.getApplicationContext();
		// The instance is rebuilt whenever a different application context arrives, so after get
		// the cached Context is always the caller's.
		if (null == instance || instance.mContext != appctx) {
			instance = new CustomResourceMgmt(appctx);
		}
		return instance;
	}

	/**
	 * 横竖屏共用同一个布局文件
	 * Inflates assets/layout/<name>.xml; null when it cannot be loaded.
	 */
	public View getLayout(String name, boolean isLand) {
		XmlResourceParser parser = null;
		try {
			parser = mContext.getAssets().openXmlResourceParser("assets/layout/" + name + ".xml");
			// With a null parent, inflate does not apply the root element's layout parameters from
			// the XML.
			return LayoutInflater.from(mContext).inflate(parser, null);
		} catch (Exception e) {
			LogUtil.e(TAG, "[name:" + name + "][isLand:" + isLand + "] load layout failed(Exception)", e);
			return null;
		} finally {
			// The parser is closed after inflation on both the success and the failure path.
			if (null != parser) {
				parser.close();
			}
		}
	}

	/**
	 * res/drawable 中的图片（占位图为普通PNG，不区分点九图）
	 */
	public Drawable getDrawable(String name, boolean is9Patch) {
		return getDrawable(name, is9Patch, 0);
	}

	/**
	 * @param density 0 = the screen density
	 */
	public Drawable getDrawable(String name, boolean is9Patch, int density) {
		Resources res = mContext.getResources();
		int id = res.getIdentifier(name, "drawable", mContext.getPackageName());
		// getIdentifier returns 0 when this package has no drawable with that name.
		if (0 == id) {
			LogUtil.e(TAG, "[name:" + name + "][is9Patch:" + is9Patch + "] drawable not found");
			return null;
		}
		return res.getDrawableForDensity(id, density, null);
	}

	/**
	 * 按下/常态两种状态的背景
	 */
	public Drawable getStatusDrawable(String normal, String pressed, boolean is9Patch) {
		StateListDrawable drawable = new StateListDrawable();
		// The pressed state is added first so that it is matched before the empty default set.
		drawable.addState(new int[] { android.R.attr.state_pressed }, getDrawable(pressed, is9Patch));
		drawable.addState(new int[] {}, getDrawable(normal, is9Patch));
		return drawable;
	}
}
