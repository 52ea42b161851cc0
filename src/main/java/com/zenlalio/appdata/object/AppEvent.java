/*
 * Builds one analytics event whose type must be in EventType's list, gathers its fields through
 * chained setters and a map of string extras, and turns them into a JSONObject. The constructor
 * stamps the current time and adds three app-info extras. Callers then set more fields, may call
 * setId, and finally call toJsonObject (or toString through BaseEvent), which runs isValid first
 * and returns null if it fails. setId derives the id from the type and start time and writes it
 * into the extras, so call it after any setStartTime and before serializing if the id should
 * appear in the output.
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

public class AppEvent extends BaseEvent
{
    private static final String LOG_TAG = "AppEvent";

    /**
     * JSON keys written by toJsonObject; "event" and "eventId" are written only for CUSTOMIZED
     * events, and "ext" holds the extras map as a nested object.
     */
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

    private int mType;
    private long mAppId;
    private long mStartTime;
    private long mEndTime;
    private long mEventId;
    private String mEvent;
    private String m1stSrc;
    private String m2ndSrc;
    private String m3rdSrc;
    private String mPackageName;
    private String mDescription;
    /**
     * Extras as String-to-String pairs, created lazily by ensureExtra, so this may be null until
     * the first addValue or non-empty addValueSet.
     */
    private HashMap mExtra;
    /**
     * Stays null until setId runs.
     */
    private String id = null;
    /**
     * Used only by SequenceCodeGenerator in setId.
     */
    private Context context;


    public AppEvent(Context context, int type)
    {
        // Stores the runtime class name of the passed Context object, such as an Activity
        // subclass's fully qualified name, and it is written under "pkgName".
        mPackageName = context.getClass().getName();
        this.context = context;

        mType = type;
        // Default start time; isValid rejects values <= 0, so this check fails only if
        // setStartTime later stores 0 or less.
        mStartTime = System.currentTimeMillis();

        // Goes through addValue, so an empty version, channel or network string leaves that key
        // out instead of storing an empty value.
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
    
	/**
     * Customized event with an event id and an event name.
     * 
     * @param context
     * @param eventId
     * @param eventName
     */
    public AppEvent(Context context, long eventId, String eventName)
    {
        // Delegates with CUSTOMIZED, so the start time and app-info extras are set first; isValid
        // then demands a non-zero eventId.
        this(context, EventType.CUSTOMIZED);
        mEventId = eventId;
        mEvent = eventName;
    }

    /**
     * Called before every write to mExtra, so the map is created only once something is stored.
     */
    private void ensureExtra() {
        if (null == mExtra) {
            mExtra = new HashMap<String, String>();
        }
    }

    public AppEvent setAppId(long appId) {
        mAppId = appId;
        return this;
    }

    public AppEvent setStartTime(long startTime) {
        mStartTime = startTime;
        return this;
    }

    public AppEvent setEndTime(long endTime) {
        mEndTime = endTime;
        return this;
    }

    public AppEvent setEventId(long eventId) {
        mEventId = eventId;
        return this;
    }

    public AppEvent setEventName(String eventName) {
        mEvent = eventName;
        return this;
    }

    public AppEvent set1stSource(String source) {
        m1stSrc = source;
        return this;
    }

    public AppEvent set2ndSource(String source) {
        m2ndSrc = source;
        return this;
    }

    public AppEvent set3rdSource(String source) {
        m3rdSrc = source;
        return this;
    }

    public AppEvent setDescription(String description) {
        mDescription = description;
        return this;
    }

    /**
     * If added value with an emtpy string for existed key, then the value will be
     * removed from <code>AppEvent</code>.
     * 
     * @param key
     * @param value
     * @return Old value before overridden
     */
    public String addValue(String key, String value) {
        // An empty or null value removes the key and returns what it held, or null; otherwise the
        // value replaces any old one, which HashMap.put returns.
        ensureExtra();
        if (TextUtils.isEmpty(value)) {
            return (String) mExtra.remove(key);
        } else {
            return (String) mExtra.put(key, value);
        }
    }

    public AppEvent addValueSet(HashMap valueMap) {
        // Null or empty maps are ignored, so no empty extras map is created; entries are copied
        // with putAll, overwriting equal keys.
        if (valueMap != null && !valueMap.isEmpty()) {
            ensureExtra();
            mExtra.putAll(valueMap);
        }
        return this;
    }

    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public boolean isValid()
    {
        //1.事件类型有效
        if (!EventType.isValidType(mType))
        {
            // Only types in EventType's list pass; for example, type 3 is logged here and the
            // event cannot be serialized.
            Logger.warn(LOG_TAG, "Unsupported event type:" + mType);
            return false;
        }

        //2.事件开始时间有效
        if (mStartTime <= 0)
        {
            Logger.warn(LOG_TAG, "Event start time must be set.");
            return false;
        };

        //3.自定义事件
        if (mType == EventType.CUSTOMIZED && mEventId == 0)
        {
            // Only CUSTOMIZED needs an id; other types pass with mEventId left at 0.
            Logger.warn(LOG_TAG, "Customized event must set event id.");
            return false;
        }

        return true;
    }

    @Override
    public JSONObject toJsonObject()
    {
        // An invalid event yields null, which toJsonString and toString pass on.
        if (!isValid())
        {
            return null;
        }

        JSONObject jsObj = new JSONObject();

        // The type goes in as EventHandler.formatNumber's result with number=false, so
        // BaseEvent.put's zero-skipping does not apply to it.
        super.put(jsObj,TYPE_LABEL,EventHandler.formatNumber(mType, 2), false);
        // With number=true a zero is skipped, so "et" and "appId" stay out until set to non-zero;
        // "st" is always > 0 here because isValid checked it.
        super.put(jsObj,START_TIME_LABEL,mStartTime, true);
        super.put(jsObj,END_TIME_LABEL,mEndTime, true);
        super.put(jsObj, PACKAGE_LABEL, mPackageName, false);
        super.put(jsObj, DESCRIPTION_LABEL, mDescription, false);
        super.put(jsObj, APPID_LABEL, mAppId, true);
        super.put(jsObj, FIRST_SOURCE, m1stSrc, false);
        super.put(jsObj, SECOND_SOURCE, m2ndSrc, false);
        super.put(jsObj, THIRD_SOURCE, m3rdSrc, false);

        if (mType == EventType.CUSTOMIZED)
        {
            super.put(jsObj, EVENT_LABEL, mEvent, false);
            super.put(jsObj, EVENT_ID_LABEL, mEventId, true);
        }

        // Each extra is added with number=false, so entries whose value prints as empty are
        // dropped; "ext" is attached only if the map has entries.
        if (null != mExtra && !mExtra.isEmpty()) {
            JSONObject extraJson = new JSONObject();
            for (Map.Entry entry : (Set<Map.Entry>) mExtra.entrySet()) {
            	super.put(extraJson, (String) entry.getKey(), entry.getValue(), false);
            }
            super.put(jsObj, EXTRA_LABEL, extraJson, false);
        }

        return jsObj;
    }

	@Override
    public void setId() {
        // The seed is the type digits followed by the start time, e.g. type 1 and start 12345 give
        // "112345"; the id is the sequence code followed by the CRC16 of that seed.
        String num = "" + mType + mStartTime;
        String code = EventHandler.crc16(num);
        String seqCode = SequenceCodeGenerator.generateCode(context);
        id = seqCode + code;
        // Storing the id in the extras makes it appear inside "ext"; calling setId again replaces
        // the earlier entry.
        this.addValue(EVENT_INDENTIFICATION, id);
    }

    @Override
    public String getId() {
        return id;
    }

}
