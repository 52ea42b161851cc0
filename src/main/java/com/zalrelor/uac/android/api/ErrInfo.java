package com.zalrelor.uac.android.api;

import com.zalrelor.uac.android.common.PromptResource;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.TextUtils;

import org.json.JSONObject;

/**
 * ErrInfo
 */
public class ErrInfo {
    /**
     * TAG
     */
    private static final String TAG = "ErrInfo";
    
    /**
     * error code
     */
    private int error = 1;
    /**
     * error message
     */
    private String message = "unknown";
    /**
     * error in detail
     */
    private String detail = "unknown";
    
    
    /**
     * The default error code is 1.
     */
    public ErrInfo() {
        this(1);
    }
    
    public ErrInfo(int error) {
        this(error, "unknown", "unknown");
    }
    
    public ErrInfo(int error, String message) { 
        this(error, message, "unknown");
    }
    
    public ErrInfo(int error, String message, String detail) {
        this.error = error;
        // "unknown" acts as a marker that means take the text for the code from PromptResource. A
        // caller who passes the literal "unknown" gets the same lookup.
        if (TextUtils.equals(message, "unknown")) {
            this.message = PromptResource.getResId(error);
        } else {
            this.message = message;
        }
        
        if (TextUtils.equals(detail, "unknown")) {
            this.detail = PromptResource.getResId(error);
        } else {
            this.detail = detail;
        }
    }
    
    /**
     * @return the error
     */
    public int getError() {
        return error;
    }

    /**
     * @param error the error to set
     */
    public void setError(int error) {
        this.error = error;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        // Returns the text given to the constructor or setMessage; only an empty one is looked up
        // again for the code, and an empty lookup becomes "unknown".
        String errorMsg = TextUtils.isEmpty(message) ? PromptResource.getResId(error) : message;
        if(TextUtils.isEmpty(errorMsg)) {
            errorMsg = "unknown";
        }
        message = errorMsg;
        return message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the detail
     */
    public String getDetail() {
        return detail;
    }

    /**
     * @param detail the detail to set
     */
    public void setDetail(String detail) {
        this.detail = detail;
    }

    @Override
    public String toString() {
        // Each field is put in its own try, so one failure does not drop the others. An empty
        // message or detail is left out of the JSON.
        JSONObject jo = new JSONObject();
        try {
            jo.put("error", error);
        } catch (Throwable e) {
            LogUtil.e(TAG, "put error("+ error +") failed(Throwable)", e);
        }
        
        try {
            if (!TextUtils.isEmpty(message)){
                jo.put("message", message);
            }
        } catch (Throwable e) {
            LogUtil.e(TAG, "put message("+ message +") failed(Throwable)", e);
        }
        
        try {
            if (!TextUtils.isEmpty(detail)) {
                jo.put("detail", detail);
            }
        } catch (Throwable e) {
            LogUtil.e(TAG, "put detail("+ detail +") failed(Throwable)", e);
        }
        return jo.toString();
    }
}
