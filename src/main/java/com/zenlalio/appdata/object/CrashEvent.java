/*
 * Records a crash from a Throwable as a JSON event with the fixed type "04". The constructor
 * captures the current time, the throwable's localized message and its Base64-encoded stack trace.
 * Callers may override these fields, set a package name through chained setters, add string extras
 * and call setId, then serialize with toJsonObject, which validates first and returns null when
 * nothing usable is present. Unlike AppEvent, no app-info extras are added automatically, and the
 * package name stays unset unless setPackageName is called.
 */
package com.zenlalio.appdata.object;

import android.content.Context;
import android.text.TextUtils;

import com.zenlalio.appdata.EventHandler;
import com.zenlalio.appdata.file.Logger;
import com.zenlalio.appdata.file.SequenceCodeGenerator;

import java.io.Closeable;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 异常事件
 */
public final class CrashEvent extends BaseEvent {

    private static final String LOG_TAG = "CrashEvent";

    private static final String TYPE_LABEL = "type";
    /**
     * Written as the "type" value, parsed to 4 by getEventType, and used as the prefix of the
     * setId seed.
     */
    private static final String CRASH_EVENT_TYPE = "04";

    private static final String EXCEPTION_TIME_LABEL = "expt";
	/**
	 * 应用包名
	 */
    private static final String PACKAGE_LABEL = "pkgName";
    private static final String DESCRIPTION_LABEL = "desc";
    private static final String STACK_LABEL = "eStack";
    private static final String EXTRA_LABEL = "ext";

    /**
     * Lazily created by addValue; while it is null, no "ext" object is written.
     */
    private HashMap mExtra;
    private String id;
    /*
     * +<TS> <==> 异常时间 
     * +<DESCRIPTION> <==> 异常摘要信息，当异常堆栈拿不到的时候可以用这个字段，有些情况下可能拿不到异常堆栈信息，只能拿到一个异常摘要信息
     * +<STACK_INFO> <==> 异常堆栈信息
     */
    private long mExceptionTime;
    private String mPackageName;
    private String mDescription;
    private String mExStackInfo;
    private Context context;

    /**
     * Constructor, the description and the stack information are taken from the throwable.
     * 
     * @note time will be current time.
     * @param throwable
     */
    public CrashEvent(Context context,Throwable throwable) {
        // A null throwable makes the calls below throw NullPointerException.
        this.context = context;
        mExceptionTime = System.currentTimeMillis();
        // The localized message may be null; isValid then relies on the stack or the package name.
        mDescription = throwable.getLocalizedMessage();
        mExStackInfo = constructStackInfo(throwable);
    }
    /**
     * 设置异常发生的时间
     * 
     */
    public final CrashEvent setCrashTime(long timestamp) {
        mExceptionTime = timestamp;
        return this;
    }
    /**
     * 设置异常的包名
     * 
     * @param pkgName
     * @return
     */
    public final CrashEvent setPackageName(String pkgName) {
        mPackageName = pkgName;
        return this;
    }
    /**
     * 设置异常的的描述
     * 
     * @param description
     * @return
     */
    public final CrashEvent setDescription(String description) {
        mDescription = description;
        return this;
    }
    /**
     * 获取异常的描述
     * 
     * @return description
     */    
    public final String getDesc() {
    	return mDescription;
    }
    /**
     * 设置异常的的描述
     * 
     * @param throwable
     * @return
     */
    public final CrashEvent setDescription(Throwable throwable) {
        // Uses getMessage, not getLocalizedMessage as the constructor does, and replaces only the
        // description, leaving the stack unchanged.
        mDescription = throwable.getMessage();
        return this;
    }
    /**
     * 设置异常的堆栈信息
     * 
     * @param stackInfo
     * @return
     */
    public final CrashEvent setStackInfo(String stackInfo) {
        // Encoded the same way constructStackInfo encodes a trace, so both setters leave
        // mExStackInfo in one encoded form.
        mExStackInfo = EventHandler.base64Encode(stackInfo);
        return this;
    }
    /**
     * 设置异常的堆栈信息
     * 
     * @param throwable
     * @return
     */
    
    public final CrashEvent setStackInfo(Throwable throwable) {
        mExStackInfo = constructStackInfo(throwable);
        return this;
    }

    @Override
    public final boolean isValid()
    {
        if (mExceptionTime <= 0)
        {
            Logger.warn(LOG_TAG, "Exception time must be set.");
            return false;
        }
        //至少包括包名，异常摘要信息和异常堆栈信息中的其中之一
        if (TextUtils.isEmpty(mPackageName) &&
                TextUtils.isEmpty(mDescription) && TextUtils.isEmpty(mExStackInfo))
        {
            // Fails only when package name, description and stack info are all null or empty.
            Logger.warn(LOG_TAG, "Exception information should at least contain one of package name, description or stack information.");
            return false;
        }

        return true;
    }

    @Override
    public final JSONObject toJsonObject() {
        if (!isValid()) {
            return null;
        }

        JSONObject jsObj = new JSONObject();

        super.put(jsObj,TYPE_LABEL,CRASH_EVENT_TYPE, false);
        // A zero time cannot reach here, since isValid rejects values <= 0.
        super.put(jsObj,EXCEPTION_TIME_LABEL,mExceptionTime, true);
        super.put(jsObj, PACKAGE_LABEL, mPackageName, false);
        super.put(jsObj, DESCRIPTION_LABEL, mDescription, false);
        super.put(jsObj, STACK_LABEL, mExStackInfo, false);

        if (null != mExtra && !mExtra.isEmpty()) {
            JSONObject extraJson = new JSONObject();
            for (Map.Entry entry : (Set<Map.Entry>) mExtra.entrySet()) {
            	// Extra values with empty text are dropped by put.
            	super.put(extraJson, (String) entry.getKey(), entry.getValue(), false);
            }
            super.put(jsObj, EXTRA_LABEL, extraJson, false);
        }
        
        return jsObj;
    }
    /**
     * If added value with an emtpy string for existed key, then the value will be
     * removed from <code>CrashEvent</code>.
     * 
     * @param key
     * @param value
     * @return Old value before overridden
     */
    public final String addValue(String key, String value) {
        // An empty value removes the key and returns the old value; otherwise put returns the
        // replaced value, or null.
        if (null == mExtra) {
            mExtra = new HashMap<String, String>();
        }
        if (TextUtils.isEmpty(value)) {
            return (String) mExtra.remove(key);
        } else {
            return (String) mExtra.put(key, value);
        }
    }
    @Override
    public final void setId() {
        // The seed is "04" followed by the exception time, e.g. time 12345 gives "0412345"; the id
        // is the sequence code plus its CRC16 and is also stored in the extras, so it appears
        // inside "ext".
        String num = CRASH_EVENT_TYPE + mExceptionTime;
        String code = EventHandler.crc16(num);
        String seqCode = SequenceCodeGenerator.generateCode(context);
        id = seqCode + code;
        this.addValue(EVENT_INDENTIFICATION, id);
    }

    @Override
    public final String getId() {
        return id;
    }
    
    private String constructStackInfo(Throwable throwable) {
        StringWriter sw = new StringWriter(); 
        PrintWriter pw = new PrintWriter(sw); 
        // The trace is written into the StringWriter through the PrintWriter, which is flushed
        // before reading so the text is complete.
        throwable.printStackTrace(pw);
        pw.flush(); 
        String stack = sw.toString();
        // Both writers are closed after the string is taken; the in-memory text is then
        // Base64-encoded by EventHandler.
        EventHandler.closeQuietly(new Closeable[]{pw, sw});
        return EventHandler.base64Encode(stack);
    }
    @Override
    public final int getEventType() {
        return Integer.parseInt(CRASH_EVENT_TYPE);
    }
    @Override
    public final long getEventStartTime() {
        // Always 0 for crash events; the crash time is reported under "expt" instead.
        return 0;
    }
}
