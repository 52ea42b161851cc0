/*
 * Builds an SDK account event that must carry type 101. It records a user id, host SDK version and
 * host app id as extras alongside the usual timing, source and description fields, and turns the
 * result into a JSONObject. The constructor sets the type, event id and name, the current time and
 * the Context's package name, then adds the optional extras and three app-info extras; chained
 * setters adjust fields afterward. toJsonObject returns null unless the type is 101, the start
 * time is positive and the event id is non-zero. setId, if called before serializing, adds the
 * generated id to the extras.
 */
package com.zenlalio.appdata.object;

import android.content.Context;
import android.text.TextUtils;

import com.zenlalio.appdata.EventHandler;
import com.zenlalio.appdata.file.Logger;
import com.zenlalio.appdata.file.SequenceCodeGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * SDK事件
 */
public class SdkEvent extends BaseEvent
{
    private static final String LOG_TAG = "SdkEvent";

    private static final String TYPE_LABEL = "type";
    private static final String APPID_LABEL = "appId";
    private static final String START_TIME_LABEL = "st";
    private static final String END_TIME_LABEL = "et";
    private static final String PACKAGE_LABEL = "pkgName";
    private static final String EVENT_LABEL = "event";
    private static final String EVENT_ID_LABEL = "eventId";
    private static final String FIRST_SOURCE = "src1";
    private static final String SECOND_SOURCE = "src2";
    private static final String THIRD_SOURCE = "src3";
    private static final String DESCRIPTION_LABEL = "desc";
    private static final String EXTRA_LABEL = "ext";

    /**
	 * 事件类型
	 */
	public static final int EVENT_TYPE_ACCOUNT_SDK = 101;
    
    
    /**
     * Only EVENT_TYPE_ACCOUNT_SDK passes isValid, so other EventType values are rejected for this
     * class.
     */
    private int mType;
    private long mAppId;
    private long mStartTime;
    private long mEndTime;
    private long mEventId;
    private String mEvent;
	/**
	 * 事件发生的来源
	 */
	private String m1stSrc;
	private String m2ndSrc;
	private String m3rdSrc;
	
	/**
	 * 应用包名
	 */
    private String mPackageName;
    private String mDescription;
	/**
	 * 应用自有字段
	 */
    private HashMap mExtra;
    private String id = null;
    private Context context;
    public static final String APPDATA_APPKEY = "YOUR_APPDATA_APPKEY";
    
    public SdkEvent(Context context,String sdkUserId,long sdkAdId,String sdkAdEvent,String hostSdkVersion,String hostAppId,int sdkEventType) 
    {
        // Package name from Context.getPackageName, written under "pkgName".
        mPackageName = context.getPackageName();
        this.context = context;

        mType = sdkEventType;
        mStartTime = System.currentTimeMillis();

        // Both are written for every valid SDK event, unlike AppEvent, where only CUSTOMIZED
        // events carry them; an id of 0 fails isValid.
        this.mEventId = sdkAdId;
        this.mEvent = sdkAdEvent;

        // The map must exist before the direct puts below, which skip addValue; empty inputs are
        // not added at all.
        this.ensureExtra();
        /**
		 * 添加账号ID
		 */
        if (!TextUtils.isEmpty(sdkUserId))
        	this.mExtra.put("uid", sdkUserId);
        
        /**
		 * 添加宿主SDK版本
		 */
        if (!TextUtils.isEmpty(hostSdkVersion))
        	this.mExtra.put("hostSdkVer", hostSdkVersion);
        
        /**
		 * 添加宿主应用ID
		 */
        if (!TextUtils.isEmpty(hostAppId))
        	this.mExtra.put("cpAppId", hostAppId);

        // Goes through addValue, so empty app-info values are left out.
        this.addValue("AppData_appVerName", EventHandler.getVersionName(context.getApplicationContext()));
        this.addValue("AppData_appChannel", EventHandler.getChannel(context.getApplicationContext()));
        this.addValue("AppData_appNetType", EventHandler.getNetworkString(context.getApplicationContext()));

    }

    @Override
    public int getEventType() {
        return mType;
    }

    @Override
    public long getEventStartTime() {
        return mStartTime;
    }
    
    private void ensureExtra() {
        if (null == mExtra) {
            mExtra = new HashMap<String, String>();
        }
    }

    public SdkEvent setAppId(long appId) {
        mAppId = appId;
        return this;
    }

    public SdkEvent setStartTime(long startTime) {
        mStartTime = startTime;
        return this;
    }

    public SdkEvent setEndTime(long endTime) {
        mEndTime = endTime;
        return this;
    }

    public SdkEvent setEventId(long eventId) {
        mEventId = eventId;
        return this;
    }

    public SdkEvent setEventName(String eventName) {
        mEvent = eventName;
        return this;
    }

    public SdkEvent set1stSource(String source) {
        m1stSrc = source;
        return this;
    }

    public SdkEvent set2ndSource(String source) {
        m2ndSrc = source;
        return this;
    }

    public SdkEvent set3rdSource(String source) {
        m3rdSrc = source;
        return this;
    }

    public SdkEvent setDescription(String description) {
        mDescription = description;
        return this;
    }

    /**
     * If added value with an emtpy string for existed key, then the value will be
     * removed from <code>SdkEvent</code>.
     * 
     * @param key
     * @param value
     * @return Old value before overridden
     */
    public String addValue(String key, String value) {
        // An empty or null value removes the key and returns what it held; otherwise returns the
        // replaced value, or null.
        ensureExtra();
        if (TextUtils.isEmpty(value)) {
            return (String) mExtra.remove(key);
        } else {
            return (String) mExtra.put(key, value);
        }
    }

    public SdkEvent addValueSet(HashMap valueMap) {
        // Ignores null or empty maps; otherwise copies all entries, overwriting equal keys such as
        // "uid" or "cpAppId".
        if (valueMap != null && !valueMap.isEmpty()) {
            ensureExtra();
            mExtra.putAll(valueMap);
        }
        return this;
    }

    @Override
    public boolean isValid()
    {
        //1.事件类型有效
        if (this.mType != EVENT_TYPE_ACCOUNT_SDK)
        {
        	// The type must equal 101 exactly; for example, CUSTOMIZED (1) is logged and rejected.
        	Logger.warn(LOG_TAG, "Unsupported event type:" + this.mType);
            return false;
        }

        //2.事件开始时间有效
        if (this.mStartTime <= 0)
        {
        	Logger.warn(LOG_TAG, "Event start time must be set.");
            return false;
        };

        //3.SDK事件
        if (this.mEventId == 0)
        {
        	// An event id of 0 is treated as unset.
        	Logger.warn(LOG_TAG, "SDK event must set event id.");
            return false;
        }

        return true;
    }

    @Override
    public JSONObject toJsonObject()
    {
        if (!isValid())
        {
            return null;
        }

        JSONObject jsObj = new JSONObject();

        // The type goes in as EventHandler.formatNumber's result with number=false, so it is never
        // dropped as zero.
        super.put(jsObj,TYPE_LABEL,EventHandler.formatNumber(mType, 2), false);
        super.put(jsObj,START_TIME_LABEL,mStartTime, true);

        super.put(jsObj,START_TIME_LABEL,mStartTime, true);
        // put already drops a zero when number=true, so "et" appears only for a non-zero end time
        // either way.
        if (0 != mEndTime) {
            super.put(jsObj,END_TIME_LABEL,mEndTime, true);
        }

        super.put(jsObj, PACKAGE_LABEL, mPackageName, false);
        super.put(jsObj, DESCRIPTION_LABEL, mDescription, false);
        super.put(jsObj, APPID_LABEL, mAppId, true);
        super.put(jsObj, FIRST_SOURCE, m1stSrc, false);
        super.put(jsObj, SECOND_SOURCE, m2ndSrc, false);
        super.put(jsObj, THIRD_SOURCE, m3rdSrc, false);

		// The event name and id are added for every valid SDK event; put still skips an empty
		// name.
		super.put(jsObj, EVENT_LABEL, mEvent, false);
		super.put(jsObj, EVENT_ID_LABEL, mEventId, true);
            

        if (null != mExtra && !mExtra.isEmpty()) {
            JSONObject extraJson = new JSONObject();
            // Each extra is added with number=false, so entries with empty text are dropped, and
            // "ext" is attached only for a non-empty map.
            for (Map.Entry entry : (Set<Map.Entry>) mExtra.entrySet()) {
            	super.put(extraJson,(String) entry.getKey(),entry.getValue(), false);
            }
            super.put(jsObj, EXTRA_LABEL, extraJson, false);
        }

        return jsObj;
    }

	@Override
   public void setId() {
       // The seed is the type digits followed by the start time, e.g. 101 and 12345 give
       // "10112345"; the id is the sequence code plus its CRC16 and is stored under the
       // identification key in the extras.
       String num = "" + mType + mStartTime;
       String code = EventHandler.crc16(num);
       String seqCode = SequenceCodeGenerator.generateCode(context);
       id = seqCode + code;
       this.addValue(EVENT_INDENTIFICATION, id);
   }
   
   @Override
   public String getId() {
       return id;
   }

}
