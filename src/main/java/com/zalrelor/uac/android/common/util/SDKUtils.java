/*
 * Small helpers for views, screen size and alert dialogs.
 */
package com.zalrelor.uac.android.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;

public class SDKUtils {

	public static void setBackground(View view, Drawable drawable) {
		// A null view is ignored rather than failing.
		if (null != view) view.setBackground(drawable);
	}

	/** x = 宽，y = 高 */
	public static Point getScreenHeightWidth(WindowManager windowManager) {
		Point point = new Point();
		// getSize reports the size for the current orientation, so width and height swap when the
		// screen rotates.
		windowManager.getDefaultDisplay().getSize(point);
		return point;
	}

	public static AlertDialog.Builder buildAlertDialog(Context context) {
		return new AlertDialog.Builder(context);
	}

	public static AlertDialog.Builder buildAlertDialog(Context context, int theme) {
		// theme is a dialog theme resource id passed straight to the builder.
		return new AlertDialog.Builder(context, theme);
	}
}
