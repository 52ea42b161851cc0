/*
 * Routes analytics events and uploads cached batches. onEvent passes an event without an id to
 * EventDispatchTask. An event that has an id is serialized and sent to mainHandler as message 40
 * for immediate sending. Cached events sit in EventDatabase until flushAsync moves them into cache
 * files and sends message 20. requestUpload then posts the first cache file and deletes it only on
 * success. The static methods supply preferences, device and network facts, encoders and the HTTP
 * POST that the upload uses.
 */
package com.zenlalio.appdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.zenlalio.appdata.file.ConfigUtil;
import com.zenlalio.appdata.file.EventDatabase;
import com.zenlalio.appdata.file.FileHeaderBuilder;
import com.zenlalio.appdata.file.Logger;
import com.zenlalio.appdata.file.Md5Util;
import com.zenlalio.appdata.object.BaseEvent;
import com.zenlalio.appdata.object.ServerResponse;
import com.zenlalio.appdata.object.TextStyle;
import com.zenlalio.appdata.object.VersionInfo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

/**
 * 事件处理核心：静态部分是偏好、设备与网络信息、编码与发送的工具；实例部分把事件分发到实时发送或本地缓存，
 * 再把缓存打包上传。分发与缓存的任务都在 mainHandler 的线程上执行，打包与上传在 workHandler 上。
 */
public class EventHandler {
    private static final String TAG = "EventHandler";

    /**
     * Every task and message from the instance methods goes to this handler. What codes 20 and 40
     * do is decided where its messages are handled.
     */
    Handler mainHandler;

    /** 上传策略 AppDataAgent.UPLOAD_POLICY_*，由 EventDispatchTask 读取 */
    int uploadState = AppDataAgent.UPLOAD_POLICY_DEFAULT;

    EventHandler(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }

    /**
     * 还没有 id 的事件交给 EventDispatchTask 按策略分发（它先调用 setId）；已有 id 的事件由分发任务送来，立即实时发送。
     */
    void onEvent(Context context, BaseEvent event) {
        if (event.getId() == null) {
            mainHandler.post(new EventDispatchTask(this, event, context));
            return;
        }
        String json = event.toJsonString();
        if (json == null) {
            Logger.warn(TAG, "Invalid event, dropped.");
            return;
        }
        // The JSON is wrapped as a one-element array, so {"a":1} becomes [{"a":1}]. It travels
        // with the context and the event itself. An event that serializes to null is dropped
        // first, as in addEventToDb.
        mainHandler.obtainMessage(40, new Object[] { context, "[" + json + "]", event }).sendToTarget();
    }

    void onOfflineEvent(Context context, BaseEvent event) {
        mainHandler.post(new PostEventTask(this, context, event));
    }

    void addEventToDb(Context context, BaseEvent event) {
        String json = event.toJsonString();
        if (json == null) {
            Logger.warn(TAG, "Invalid event, dropped.");
            return;
        }
        // Runs on the calling thread and stores the JSON under the event id. flushAsync later uses
        // that id to delete the row.
        EventDatabase.getInstance(context.getApplicationContext()).insertEvent(event.getId(), json);
    }

    void checkSessionTimeout(Context context, BaseEvent event) {
        // 没有会话状态需要维护
    }

    /** 内部存储不足、不能再缓存时，事件改为实时发送 */
    boolean checkCacheFull(Context context) {
        return !ConfigUtil.canSaveEvent(context);
    }

    void flushCache(Context context) {
        flushAsync(context);
    }

    /**
     * 在 mainHandler 线程上把 table_event 中的事件写入缓存目录并删除这些行，然后通知打包上传（也处理早先的缓存文件）。
     */
    void flushAsync(Context context) {
        // The task captures the application context, so it does not hold on to whatever
        // shorter-lived context the caller passed.
        final Context appContext = context.getApplicationContext();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventDatabase database = EventDatabase.getInstance(appContext);
                Map<String, String> events = database.queryAllEvents();
                // Rows are deleted only after appendEvents reports success. On failure they stay
                // in the table and are read again by the next flush.
                if (events != null && !events.isEmpty() && FileHeaderBuilder.appendEvents(appContext,
                        new ArrayList<String>(events.values()), 6, 3)) {
                    // id 是字母数字，deleteEvents 把它们原样放进 id in (...)，因此这里加引号
                    StringBuilder ids = new StringBuilder();
                    for (String id : events.keySet()) {
                        // Ids a1 and b2 give 'a1','b2'. Only ids returned by the query are listed,
                        // so events inserted after the query survive the delete.
                        ids.append(ids.length() == 0 ? "'" : ",'").append(id).append('\'');
                    }
                    database.deleteEvents(ids.toString());
                }
                // Sent even when the table was empty or appendEvents failed.
                mainHandler.obtainMessage(20, new Object[] { appContext }).sendToTarget();
            }
        });
    }

    /** 上传第一个缓存文件；成功（HTTP 200 且返回码 128）才删除文件 */
    void requestUpload(Context context) {
        File file = FileHeaderBuilder.getFirstCacheFile(context);
        byte[] data = FileHeaderBuilder.readBytes(file);
        // One file is handled per call. When readBytes yields null, the method returns without
        // touching either counter.
        if (data == null) {
            return;
        }
        TextStyle response = sendHttpPost(buildVersion(context), data, ConfigUtil.getBizUrl(context),
                ConfigUtil.getBizCode(context));
        // sendHttpPost stores the HTTP status in textSize and the server's code in textColor. A
        // null response means the POST itself failed.
        if (response != null && response.getTextSize() == HttpURLConnection.HTTP_OK && response.getTextColor() == 128) {
            FileHeaderBuilder.deleteRecursively(file, 2);
            AppDataController.uploadCount++;
            AppDataAgent.getAgentController().handleUploadResponse(context, response);
        } else {
            // The file is left in place and counted as a failure; this method does not retry it.
            AppDataController.failureCount++;
            Logger.warn(TAG, "Upload failed, the cache file is kept: " + file);
        }
    }

    private static VersionInfo buildVersion(Context context) {
        // A phone-sized screen on Android 9 gives major Phone and minor Android9. patch is the
        // app's versionName, null if the package lookup fails. channel is always gzip.
        VersionInfo version = new VersionInfo();
        version.setMajor(getDeviceType(context));
        version.setMinor("Android" + Build.VERSION.RELEASE);
        version.setPatch(getVersionName(context));
        version.setChannel("gzip");
        return version;
    }

    /**
     * POST 数据到 url，版本、通道和业务码放在请求头 version、channel、bizCode 中。返回的 TextStyle 中 textSize 为 HTTP
     * 状态，textColor 为应答的 code，text 为应答正文；网络错误时返回 null。
     */
    static TextStyle sendHttpPost(VersionInfo version, byte[] data, String url, String bizCode) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("version", version.getVersion());
            conn.setRequestProperty("channel", version.getChannel());
            conn.setRequestProperty("bizCode", bizCode);
            // The body is written and its stream closed before getResponseCode, which completes
            // the exchange and reads the status.
            OutputStream out = conn.getOutputStream();
            out.write(data);
            closeQuietly(out);
            TextStyle result = new TextStyle();
            result.setTextSize(conn.getResponseCode());
            // The body is read and parsed only for status 200. For any other status the result
            // carries just the status, and text and textColor keep TextStyle's defaults.
            if (result.getTextSize() == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
                result.setText(new String(FileHeaderBuilder.readStream(in, 1024), "UTF-8"));
                // If ServerResponse throws on the body, control reaches the catch below, so even a
                // 200 reply then yields null.
                result.setTextColor(new ServerResponse(result.getText()).getCode());
            }
            return result;
        } catch (Exception e) {
            Logger.error(TAG, "An error occured while posting to " + url, e);
            return null;
        } finally {
            closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // 偏好：sdk 参数、统计用户、sdk 用户
    public static SharedPreferences getSdkParamPrefs(Context context) {
        // Each helper opens its own private preferences file, so the same key name in different
        // files never collides.
        return context.getSharedPreferences("appdata_sdk_param", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getAgentUserPrefs(Context context) {
        return context.getSharedPreferences("appdata_agent_user", Context.MODE_PRIVATE);
    }

    static SharedPreferences getSdkUserPrefs(Context context) {
        return context.getSharedPreferences("appdata_sdk_user", Context.MODE_PRIVATE);
    }

    public static void putPrefString(SharedPreferences prefs, String key, String value) {
        // commit writes synchronously and blocks the caller until the change is stored. Its
        // boolean result is ignored.
        prefs.edit().putString(key, value).commit();
    }

    public static void putPrefInt(SharedPreferences prefs, String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public static void putPrefLong(SharedPreferences prefs, String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    static void removePref(SharedPreferences prefs, String key) {
        prefs.edit().remove(key).commit();
    }

    public static String getPrefString(SharedPreferences prefs, String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public static int getPrefInt(SharedPreferences prefs, String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public static long getPrefLong(SharedPreferences prefs, String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    static String getAppKey(Context context) {
        return getPrefString(getSdkUserPrefs(context), "appKey", null);
    }

    public static String getChannel(Context context) {
        return getPrefString(getSdkUserPrefs(context), "channel", null);
    }

    /** 客户端 id：先取偏好，再取 SD 卡上共享的文件，都没有时生成一个并保存到两处 */
    static String getCuid(Context context) {
        // A value found only in the FileHeaderBuilder file is copied into ConfigUtil, so the id
        // survives cleared preferences as long as that file remains. A new id is the MD5 hex of a
        // random UUID.
        String cuid = ConfigUtil.getCuid(context);
        if (TextUtils.isEmpty(cuid)) {
            cuid = FileHeaderBuilder.getCuid(context);
            if (TextUtils.isEmpty(cuid)) {
                cuid = Md5Util.md5Hex(UUID.randomUUID().toString(), true);
                FileHeaderBuilder.saveCuid(context, cuid);
            }
            ConfigUtil.setCuid(context, cuid);
        }
        return cuid;
    }

    static boolean checkPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    static String getImei(Context context) {
        // Without READ_PHONE_STATE this returns null before TelephonyManager is touched. Other
        // failures are caught, logged and also give null.
        if (!checkPermission(context, "android.permission.READ_PHONE_STATE")) {
            return null;
        }
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            Logger.warn(TAG, "Can not read imei: " + e);
            return null;
        }
    }

    static Object getImeiByReflection(Context context) {
        try {
            Object manager = context.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei is looked up by name at run time. A platform without it, or any failure
            // inside it, gives null instead of an exception, and the result stays an untyped
            // Object.
            return manager.getClass().getMethod("getImei").invoke(manager);
        } catch (Throwable e) {
            return null;
        }
    }

    static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /** 时区偏移，单位小时 */
    static int getTimeZoneOffset(Context context) {
        // getRawOffset ignores daylight saving time, and integer division truncates toward zero.
        // So +5:30 (19800000 ms) gives 5, and -3:30 gives -3.
        return TimeZone.getDefault().getRawOffset() / 3600000;
    }

    static String getCountry(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    static String getSimOperatorName(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
        } catch (Exception e) {
            return null;
        }
    }

    static String getDeviceType(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // LARGE and XLARGE count as Pad. Small, normal and an undefined size give Phone.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "Pad" : "Phone";
    }

    /** 没有权限时返回 null */
    private static NetworkInfo getActiveNetwork(Context context) {
        if (!checkPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** {网络类型 wifi/mobile, 子类型名}，无网络时为 unknown */
    static String[] getNetworkDetail(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null) {
            return new String[] { "unknown", "unknown" };
        }
        // Every type other than Wi-Fi, Ethernet included, is reported as mobile. A null subtype
        // name becomes the string "null" through String.valueOf.
        return new String[] { info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile",
                String.valueOf(info.getSubtypeName()) };
    }

    public static String getNetworkString(Context context) {
        return getNetworkDetail(context)[0];
    }

    static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /** 1 为 Wi-Fi，0 为移动网络，-1 为无权限或无网络 */
    static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Other connection types return their own ConnectivityManager constant, so callers cannot
        // count on only 1, 0 or -1.
        return info == null ? -1 : info.getType();
    }

    /** 移动网络的代：1 为 2G，2 为更快的网络（UploadCheckTask 只区分 2G） */
    static int getNetworkClass(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // With no network, the switch sees NETWORK_TYPE_UNKNOWN and falls to default, so the
        // result is 2, not 1. Every subtype not listed is treated as faster than 2G.
        switch (info == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : info.getSubtype()) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_IDEN:
        case TelephonyManager.NETWORK_TYPE_GSM:
            return 1;
        default:
            return 2;
        }
    }

    public static String base64Encode(String text) {
        try {
            // NO_WRAP omits line breaks, so even long input encodes to a single line.
            return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (IOException e) {
            return null;
        }
    }

    public static String base64Decode(String text) {
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is caught here
            // and turned into null.
            return new String(Base64.decode(text, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            Logger.warn(TAG, "Can not decode base64 text: " + e);
            return null;
        }
    }

    static byte[] gzipCompress(String text, String charset) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(bytes);
            gzip.write(text.getBytes(charset));
            // finish writes the gzip trailer into bytes before toByteArray. An unknown charset
            // name throws UnsupportedEncodingException, which is an IOException, so it also gives
            // null.
            gzip.finish();
        } catch (IOException e) {
            Logger.error(TAG, "An error occured while compressing.", e);
            return null;
        } finally {
            closeQuietly(gzip);
        }
        return bytes.toByteArray();
    }

    /** CRC-16/CCITT（初值 0xFFFF，多项式 0x1021），4 位大写十六进制 */
    public static String crc16(String text) {
        int crc = 0xFFFF;
        // getBytes() uses the default charset, so the same text can give different bytes, and a
        // different CRC, under another default.
        for (byte b : text.getBytes()) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                // Left shifts push bits past bit 15 into the upper int bits, but nothing moves
                // them back down. So testing 0x8000 and masking at the end is enough. Check value:
                // "123456789" gives 29B1.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return String.format("%04X", crc & 0xFFFF);
    }

    /** 左侧补零到 width 位，如 (2, 2) 得到 "02" */
    public static String formatNumber(int number, int width) {
        // Wider numbers are not cut: (123, 2) gives "123". A negative number keeps its sign inside
        // the width: (-5, 3) gives "-05". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%0" + width + "d", number);
    }

    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    // A failing close is ignored and the loop goes on, so one bad stream does not
                    // keep the rest open.
                    closeable.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
}
