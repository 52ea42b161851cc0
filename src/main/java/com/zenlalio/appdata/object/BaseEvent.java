/*
 * Defines what every event provides: validation, JSON conversion, type, start time and id.
 * Subclasses build their JSONObject through the shared put helper. toJsonString and the final
 * toString both serialize through toJsonObject, so an invalid event prints as null.
 */
package com.zenlalio.appdata.object;

import android.text.TextUtils;

import com.zenlalio.appdata.file.Logger;

import org.json.JSONObject;

/**
 *
 *在AppData中事件是处理的基本单位
 */
public abstract class BaseEvent {
    protected static final String LOG_TAG = "BaseEvent";
    /**
     * Extras key under which subclasses store the id made by setId.
     */
    protected static final String EVENT_INDENTIFICATION = "indentification";

    /**
     * 判断事件是否完整合法
     * <p/>
     * 如果一个事件是合法的，该方法会给返回true
     */
    public abstract boolean isValid();

    public abstract JSONObject toJsonObject();

    /**
     * 获取事件类型，事件类型定义在{@link com.zenlalio.appdata.object.EventType}中
     * <p/>
     *
     * @return 事件类型
     */
    public abstract int getEventType();

    /**
     * 获取事件开始执行的时间
     */
    public abstract long getEventStartTime();

    /**
     * 获取事件的id，用以标记事件
     *
     * @return id
     */
    public abstract String getId();

    /**
     * 为当前的事件设置ID
     */
    public abstract void setId();


    public String toJsonString() {
        final JSONObject jsObj = toJsonObject();

        if (null == jsObj) {
            return null;
        }

        return jsObj.toString();
    }

    @Override
    public final String toString() {
        // Final, so string conversion always goes through toJsonObject and may return null.
        return toJsonString();
    }

    /**
     * 将一组键值对添加到{@link JSONObject}当中
     */
    protected JSONObject put(JSONObject jsObj, String key, Object value, boolean number)
    {
        try
        {
            // An empty key, a null value or a value whose text is empty leaves the object
            // unchanged, e.g. an unset String field.
            if (TextUtils.isEmpty(key) || null == value || TextUtils.isEmpty(value.toString()))
            {
                return jsObj;
            }

            if (number)
            {
                // Integral and floating values are reparsed from their text and dropped when zero,
                // so a long of 0 never appears; other types flagged as numbers are stored as
                // given.
                if (value instanceof Short || value instanceof Integer || value instanceof Long)
                {
                    long longVal = Long.parseLong(value.toString());
                    if (longVal != 0L)
                        return jsObj.put(key, longVal);
                }
                else if (value instanceof Float || value instanceof Double)
                {
                    double doubleVal = Double.parseDouble(value.toString());
                    if (doubleVal != 0.0)
                        return jsObj.put(key, doubleVal);
                }
                else
                {
                    return jsObj.put(key, value);
                }
            }
            else
            {
                return jsObj.put(key, value);
            }
        }
        catch (Exception e)
        {
            // JSONObject.put can throw, e.g. for a NaN double; the failure is logged and the
            // object is returned without that key.
            String info = new StringBuilder("An error occured while adding [")
                    .append(key).append(":").append(value)
                    .append("] to json object.").toString();
            Logger.error(LOG_TAG, info, e);
        }

        return jsObj;
    }
}
