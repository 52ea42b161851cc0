/*
 * Reads and writes SDK settings kept in the SharedPreferences returned by
 * EventHandler.getSdkParamPrefs. Some numeric setters clamp values to a minimum, and when the
 * typed write throws they store the number as a decimal string instead. The matching getters read
 * the typed value first, then parse that string, then fall back to a default. Storage gating has
 * two steps: checkCanSaveEvent compares free internal space with a stored threshold and records
 * the verdict, and canSaveEvent answers from that record. shouldRecordCrash keeps a three-day list
 * of crash digests to limit how many crashes are recorded.
 */
package com.zenlalio.appdata.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zenlalio.appdata.EventHandler;

/**
 * @description： 配置文件的读写
 */
public final class ConfigUtil {
    
    /**
     * Tri-state cache of the save verdict: -1 not loaded yet, 1 allowed, 0 blocked. It is static,
     * so every caller in the process shares it. It is written by checkCanSaveEvent and by the
     * first canSaveEvent call.
     */
    private static int canSaveEventCache = -1;

    public static void setRequestInterval(Context context, int value) {
        if (context == null)
            return;
        SharedPreferences prefs = EventHandler.getSdkParamPrefs(context);
        EventHandler
                .putPrefInt(prefs, "param_request_interval", value);
    }

    public static void setUploadPolicy(Context context, int value) {
        if (context == null)
            return;
        SharedPreferences prefs = EventHandler.getSdkParamPrefs(context);
        EventHandler.putPrefInt(prefs, "param_upload_policy", value);
    }

    public static void setMaxPackageSize(Context context, int value) {
        if (context == null)
            return;
        // Values under 2048 are raised to 2048, so 1000 is stored as 2048 while 4096 is stored
        // unchanged.
        if (value < 2 * 1024) {
            value = 2 * 1024;
            Logger.info("ConfigUtil",
                    "Max package size can not below 2048 byets.");
        }
        SharedPreferences prefs = EventHandler.getSdkParamPrefs(context);
        // If the int write throws, the same key receives the number as a decimal string instead.
        try {
            EventHandler.putPrefInt(prefs, "param_max_package_size",
                    value);
        } catch (Exception e) {
            EventHandler.putPrefString(prefs,
                    "param_max_package_size", new StringBuilder()
                            .append(value).toString());
        }
    }

    /**
     * Returns 100 for a null context, for a missing key, or when neither the int read nor the
     * string parse yields a value.
     */
    public static int getMaxSilentPeriod(Context context) {
        if (context == null)
            return 100;
        SharedPreferences prefs = EventHandler.getSdkParamPrefs(context);
        try {
            return EventHandler.getPrefInt(prefs,
                    "param_max_silent_period", 100);
        } catch (Exception e) {
            // Second attempt, for a value written by the string fallback in setMaxSilentPeriod;
            // for example "120" parses to 120.
            try {
                String res = EventHandler.getPrefString(prefs,
                        "param_max_silent_period", "100");
                return Integer.valueOf(res);
            } catch (Exception e1) {
                return 100;
            }
        }
    }

    public static void setMaxSilentPeriod(Context context, int value) {
        if (context == null)
            return;
        // Values below 60 become 60; the log message treats the unit as minutes.
        if (value < 60) {
            value = 60;
            Logger.info("ConfigUtil",
                    "Max silent duration can not below 60 minutes.");
        }

        SharedPreferences prefs = EventHandler.getSdkParamPrefs(context);
        try {
            EventHandler.putPrefInt(prefs, "param_max_silent_period",
                    value);
        } catch (Exception e) {
            EventHandler.putPrefString(prefs,
                    "param_max_silent_period", new StringBuilder()
                            .append(value).toString());
        }
    }

      
    /**
     * Same read order as getMaxSilentPeriod, with 0 as the default, so callers see 0 when no send
     * was recorded or the value is unreadable.
     */
    public static long getLastSendTime(Context context) {
        if (context == null)
            return 0;

        SharedPreferences prefs = EventHandler.getSdkParamPrefs(context);
        try {
            return EventHandler.getPrefLong(prefs,
                    "param_last_send_time", 0l);
        } catch (Exception e) {
                try {
                    String res = EventHandler.getPrefString(prefs,
                            "param_last_send_time", "0");
                    return Long.valueOf(res);
                } catch (Exception e1) {
                    return 0;
                }
            
        }
    }

    /**
     * 设置上一次发送的时间
     * 
     * @param context the context
     */
    public static void setLastSendTime(Context context) {
        if (context == null)
            return;

        SharedPreferences prefs = EventHandler.getSdkParamPrefs(context);
        try {
            // Stores the current time in epoch milliseconds, falling back to its decimal string if
            // the long write throws.
            EventHandler.putPrefLong(prefs, "param_last_send_time",
                    System.currentTimeMillis());
        } catch (Exception e) {
            EventHandler.putPrefString(prefs,
                    "param_last_send_time", new StringBuilder().append(
                            System.currentTimeMillis()).toString());
        }
    }

    /**
     * Returns whatever URL the most recent set*BizUrl call wrote to this key; if none has run, the
     * default below is returned.
     */
    public static String getBizUrl(Context context) {
        SharedPreferences prefs = EventHandler.getSdkParamPrefs(context);
        return EventHandler.getPrefString(prefs, "param_biz_url",
                "http://dataapi.example/collectData/moduleserverfilter/");
    }

    public static void setTestBizUrl(Context context) {
        SharedPreferences prefs = EventHandler.getSdkParamPrefs(context);
        EventHandler.putPrefString(prefs, "param_biz_url",
                "http://test.dataapi.example:8080/collectData/moduleserverfilter/");
    }

    public static void setGrayBizUrl(Context context) {
        SharedPreferences prefs = EventHandler.getSdkParamPrefs(context);
        EventHandler.putPrefString(prefs, "param_biz_url",
                "http://gray.dataapi.example:8080/collectData/moduleserverfilter/");
    }

    public static void setDevBizUrl(Context context) {
        SharedPreferences prefs = EventHandler.getSdkParamPrefs(context);
        EventHandler.putPrefString(prefs, "param_biz_url",
                "http://dev.dataapi.example:8080/collectData/moduleserverfilter/");

    }
    
    public static void setDefaultBizUrl(Context context) {
        SharedPreferences prefs = EventHandler.getSdkParamPrefs(context);
        EventHandler.putPrefString(prefs, "param_biz_url",
                "http://dataapi.example/collectData/moduleserverfilter/");

    }

    public static String getBizCode(Context context) {
        SharedPreferences prefs = EventHandler.getSdkParamPrefs(context);
        final String BIZ_CODE = "1001";
        return EventHandler.getPrefString(prefs, "param_biz_code",
                BIZ_CODE);
    }
  

    /**
     * Raises the threshold to the larger of the stored threshold and the current free space, plus
     * 10 MB. For example, a stored 30 MB (31457280) with 20 MB free gives 40 MB (41943040). The
     * cached save verdict is not recomputed here; it changes on the next checkCanSaveEvent.
     */
    public static void updateValidateInternalSize(Context context) {
        SharedPreferences prefs = EventHandler.getSdkParamPrefs(context);
        long valueSize = getAvailableInternalSize(context);
        long freeSize = StorageSizeUtil.getInternalAvailableSize();
        if (freeSize > valueSize) {
            valueSize = freeSize;
        }
        valueSize = valueSize + 10 * 1024 * 1024;// 增长10M

        Logger.warn("ConfigUtil", "updateValidateInternalSize size="
                + valueSize);
        EventHandler.putPrefLong(prefs,
                "param_available_internal_memory_size", valueSize);
    }

    /**
     * 得到可获取的最小内部存储，默认为30M
     * 
     * @param context 上下文
     * @return 可保存的最小容量，默认30M
     */
    private static long getAvailableInternalSize(Context context) {
        SharedPreferences prefs = EventHandler.getSdkParamPrefs(context);
        return EventHandler.getPrefLong(prefs,
                "param_available_internal_memory_size",
                30 * 1024 * 1024L);
    }

    /**
     * Saving is allowed when free internal bytes are at least the threshold; with the 30 MB
     * default, 25 MB free yields false. The verdict goes into both the static cache and
     * preferences, so canSaveEvent sees it now and in a later process.
     */
    public static boolean checkCanSaveEvent(Context context) {
        long size = StorageSizeUtil.getInternalAvailableSize();
        boolean result = false;
        if (size >= getAvailableInternalSize(context)) {
            result = true;
        }else {
            Logger.warn("FileSizeUtil",
                    "availableSize = "
                            + size);
        }
        canSaveEventCache = result ? 1 : 0;
        SharedPreferences prefs = EventHandler.getSdkParamPrefs(context);
        EventHandler.putPrefInt(prefs, "param_is_can_save_event",
                result ? 1 : 0);
        return result;
    }

    public static boolean canSaveEvent(Context context) {
        // Only the first call after process start reads preferences. A missing value counts as 1,
        // so saving stays allowed until checkCanSaveEvent says otherwise. The context must be
        // non-null because getApplicationContext is called on it.
        if (canSaveEventCache == -1) {
            SharedPreferences prefs = EventHandler.getSdkParamPrefs(context
                    .getApplicationContext());
            canSaveEventCache = EventHandler.getPrefInt(prefs,
                    "param_is_can_save_event", 1);
        }
        if (canSaveEventCache == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static void setCuid(Context context, String value) {
        SharedPreferences prefs = EventHandler.getSdkParamPrefs(context);
        EventHandler.putPrefString(prefs, "param_cuid", value);
    }

    /**
     * Returns null both for a null context and when no cuid has been stored.
     */
    public static String getCuid(Context context) {
        if (context == null)
            return null;
        SharedPreferences prefs = EventHandler.getSdkParamPrefs(context
                .getApplicationContext());
        return EventHandler.getPrefString(prefs, "param_cuid", null);
    }

    // 是否可以记录crash事件，因为有可能高发，因此在判断get时只能检索3天内10条。
    public static boolean shouldRecordCrash(Context context, String desc) {
        // The "crash" preference holds the window start time followed by MD5 digests, all joined
        // by #&#&#, as in "<millis>#&#&#<md5a>#&#&#<md5b>".
        boolean bRet = false;
        SharedPreferences prefs = EventHandler.getSdkParamPrefs(context);
        String value = prefs.getString("crash", "");
        // String.valueOf turns a null desc into the text "null", so all null descriptions share
        // one digest.
        String messagemd5 = Md5Util.md5(String.valueOf(desc));
        if (TextUtils.isEmpty(value)) {
            EventHandler.putPrefString(prefs, "crash",
                    System.currentTimeMillis() + "#&#&#" + messagemd5);
            bRet = true;
        } else {
            String[] regesterTimeKeys = value.split("#&#&#");
            // An empty first element also starts a fresh window holding only this crash.
            if (TextUtils.isEmpty(regesterTimeKeys[0])) {
                EventHandler.putPrefString(prefs, "crash",
                        System.currentTimeMillis() + "#&#&#" + messagemd5);
                bRet = true;
            } else {
                try {
                    long oldTime = Long.parseLong(regesterTimeKeys[0]);
                    long currentTime = System.currentTimeMillis();
                    // 3*24*3600*1000 = 259200000 ms, which fits in an int. Once the window is
                    // older than that, it restarts with just this crash, and the crash is
                    // recorded.
                    if (currentTime - oldTime > 3 * 24 * 3600 * 1000) {
                        EventHandler.putPrefString(prefs,
                                "crash", currentTime + "#&#&#"
                                        + messagemd5);
                        bRet = true;
                    } else {
                        // The array length counts the timestamp too, so length 11 means ten
                        // digests are stored. At length 10 a new digest is still accepted,
                        // bringing the length to 11. After that every crash is refused until the
                        // window expires.
                        if (regesterTimeKeys.length > 10) {
                            // 不再获取crash。
                            bRet = false;
                        } else {
                            boolean bfound = false;
                            // A digest already in the window is refused without any write; only a
                            // new digest is appended to the stored string.
                            for (String id : regesterTimeKeys) {
                                if (id.equals(messagemd5)) {
                                    bfound = true;
                                    break;
                                }
                            }
                            if (!bfound) {
                                bRet = true;
                                EventHandler.putPrefString(prefs,
                                        "crash", value + "#&#&#"
                                                + messagemd5);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A timestamp that fails to parse makes the call return false and leaves the
                    // stored value as it was.
                    bRet = false;
                }
            }
        }
        return bRet;

    }

}
