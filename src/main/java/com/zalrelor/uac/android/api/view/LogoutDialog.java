/*
 * Shows a logout confirmation alert as soon as it is constructed; the layout itself holds no child
 * views. The cancel button only dismisses the alert. The logout button calls the supplied listener
 * and then dismisses.
 */
package com.zalrelor.uac.android.api.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;

import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.util.SDKUtils;

public class LogoutDialog extends LinearLayout {
    private final static String TAG = "LogoutDialog";
    private Context mContext;
    private OnLogoutClickListener onLogoutClickListener;
    

    /**
     * The listener is stored before initView runs, because the logout button calls it later.
     */
    public LogoutDialog(Context context, OnLogoutClickListener onLogoutClickListener) {
        super(context);
        mContext = context;
        this.onLogoutClickListener = onLogoutClickListener;
        initView();
    }

    private void initView() {
        AlertDialog.Builder builder = SDKUtils.buildAlertDialog(mContext);
        builder.setTitle(L10NString.getString("uac_sdk_logout_title"));
        builder.setMessage(L10NString.getString("uac_sdk_logout_prompt"));
        builder.setNegativeButton(L10NString.getString("uac_sdk_logout_cancel"), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(L10NString.getString("uac_sdk_logout_logout"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The listener runs before the dismiss call.
                onLogoutClickListener.onClick();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    
    /**
     * The callback has no arguments, since only the logout button calls it.
     */
    public interface OnLogoutClickListener {
        public void onClick();
    }

}
