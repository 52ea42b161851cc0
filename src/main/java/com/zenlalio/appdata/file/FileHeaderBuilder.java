/*
 * Builds a JSON header of key/value fields and manages an on-disk event queue and a stored
 * identifier. An instance collects fields in headerJson. It uses the agent's SharedPreferences to
 * decide whether a string field is new or has changed. The static helpers keep events under an
 * upload directory in the app's private files: appendEvents writes comma-terminated JSON strings
 * into an "app" file inside a new timestamp-named ".tmp" directory, and readFileByType turns that
 * file back into a JSON array by swapping its final comma for ']'. saveCuid and getCuid store a
 * base64-encoded identifier in two fixed files on external storage, read it back and report each
 * read as an event.
 */
package com.zenlalio.appdata.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.zenlalio.appdata.AppDataAgent;
import com.zenlalio.appdata.EventHandler;
import com.zenlalio.appdata.object.CrashEvent;
import com.zenlalio.appdata.object.SdkEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FileHeaderBuilder {
    /**
     * Header fields gathered by the put methods; getJson hands out this same object, so fields
     * added later are visible to anyone already holding it.
     */
    private JSONObject headerJson;
    /**
     * Remembers the last value stored for each string key, so putString can decide whether a field
     * still needs sending.
     */
    private SharedPreferences prefs;

    public FileHeaderBuilder(Context context) {
        if (context == null)
            throw new IllegalArgumentException("Context can not be null!");

        headerJson = new JSONObject();
        prefs = EventHandler.getAgentUserPrefs(context.getApplicationContext());
    }

    /**
     * Adds a numeric field; a JSON error is logged and the field is left out.
     */
    public void putLong(String key, long value) {
        if (headerJson == null)
            return;

        try {
            headerJson.put(key, value);
        } catch (Exception e) {
            Logger.error("HeaderBuilder", "An error occured while adding (" + key + ":"
                    + value + ") set to json Object.", e);
            return;
        }
    }

    // type 0: only add when the key is not stored yet; type 2: skip when the stored value is unchanged;
    // type 1: add without storing the value in the preferences.
    public void putString(String key, String value, int type) {
        // Nothing is added while either store is missing.
        if (headerJson == null || prefs == null)
            return;

        // Empty values are dropped, so this method can never clear a field.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
            return;

        // Type 0 adds a key at most once per preferences store: after the value is saved below,
        // every later call for that key returns here, whatever the value.
        if (type == 0 && prefs.contains(key))
            return;

        // Type 2 adds only changes: with "1.0" stored, a new "1.0" returns here, while "1.1" is
        // added and then saved; a missing or empty stored value counts as a change.
        String oldValue;
        if (type == 2 && !TextUtils.isEmpty(oldValue = prefs.getString(key, null))
                && value.equals(oldValue))
            return;

        try {
            // The value is saved only after the JSON put succeeds, so a failed put leaves the
            // stored value as it was; commit writes synchronously.
            headerJson.put(key, value);

            // update pref now.
            if (type != 1)
                prefs.edit().putString(key, value).commit();
        } catch (Exception e) {
            Logger.error("HeaderBuilder",
                    "An error occured while adding (" + key + ":" + value + ") set to json Object.",
                    e);
            return;
        }
    }

    /**
     * Returns the live object, not a copy.
     */
    public JSONObject getJson() {
        return headerJson;
    }

    /**
     * Nests values under one "location" object and reuses it, so calls merge, e.g. ("lat", 1.5)
     * then ("lng", 2.0) give {"location":{"lat":1.5,"lng":2.0}}.
     */
    public void putLocation(String key, Object value) {
        if (headerJson == null || prefs == null)
            return;
        if (TextUtils.isEmpty(key) || value == null)
            return;
        JSONObject locationJson = headerJson.optJSONObject("location");
        if (locationJson == null) {
            locationJson = new JSONObject();
        }
        try {
            locationJson.put(key, value);
            // Needed when the object was just created; otherwise it only replaces the entry with
            // itself.
            headerJson.put("location", locationJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取SD卡路径
     */
    private static String getSdcardPath() {
        // Uses external storage when it is mounted or is built in (not removable); otherwise
        // returns null.
        String sdcard = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {
            sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return sdcard;
    }

    private static File getUploadDir(Context context, int maxCache) {
        // All queued data lives under files/appdata_<package>/upload in app-private storage, and
        // the directory is created on demand.
        File dir = new File(context.getFilesDir(), "appdata_" + context.getPackageName());
        File uploadDir = new File(dir, "upload");
        if (!uploadDir.exists()) {
            uploadDir.mkdirs();
        }
        return uploadDir;
    }

    /**
     * Each element must be a String holding one serialized event; each is written followed by a
     * comma, and a new file starts with '[', so two events give "[e1,e2," for readFileByType to
     * close.
     */
    public static boolean appendEvents(Context context, List events, int maxCache, int maxRetry) {
        if (events == null || events.isEmpty()) {
            Logger.info("FileUtil", "Null or empty event list while writting to file, abort.");
            return false;
        }

        // Refuses to write when ConfigUtil reports too little internal memory.
        if (!ConfigUtil.checkCanSaveEvent(context)) {
            Logger.warn("FileUtil", "avaliable internal memory is insufficient. ");
            return false;
        }

        context = context.getApplicationContext();
        // Each call makes a directory named after the current time in milliseconds with a ".tmp"
        // suffix; the type-7 filters used by getFirstTmpDir and getTmpDirs match that suffix.
        File currDir = new File(getUploadDir(context, 6), System.currentTimeMillis() + ".tmp");
        if (!currDir.exists()) {
            currDir.mkdirs();
        }

        File file = new File(currDir, "app");
        // Retries up to maxRetry times; a failed attempt deletes the partial file so the next
        // attempt starts with '[' again, and a maxRetry of 0 or 1 still gives one attempt.
        do {
            FileWriter fw = null;
            BufferedWriter bw = null;
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }

                fw = new FileWriter(file, true);
                bw = new BufferedWriter(fw);
                // The bracket goes only into an empty file, so appending to existing content
                // continues the same array.
                if (file.length() == 0L) {
                    bw.append('[');
                }
                for (Object event : events) {
                    bw.append((String) event);
                    bw.append(',');
                }
                bw.flush();
                return true;
            } catch (Exception e) {
                Logger.error("FileUtil", "An error occured while writting to file " + file, e);
                String message = e.getMessage();
                // On a full disk, asks ConfigUtil to refresh its stored internal size value.
                if (message.contains("No space left on device")) {
                    ConfigUtil.updateValidateInternalSize(context);
                }
                file.delete();
            } finally {
                EventHandler.closeQuietly(bw, fw);
            }
        } while (--maxRetry > 0);

        return false;
    }

    /**
     * Makes data the whole content of file; returns false for null or empty data, low memory or an
     * I/O error.
     */
    public static boolean writeBytes(Context context, byte[] data, File file) {
        if (data == null || data.length == 0)
            return false;

        if (!ConfigUtil.checkCanSaveEvent(context)) {
            Logger.warn("FileUtil", "avaliable internal memory is insufficient. ");
            return false;
        }

        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        try {
            // ensure file is empty
            if (file.exists()) {
                Logger.info("FileUtil", "Illegal state while writting to file " + file + ", already exists!");
                // Anything already at the path is deleted first, with up to two extra tries per
                // entry, so the bytes never follow old content.
                deleteRecursively(file, 2);
            }
            file.createNewFile();
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(data);
            bos.flush();
            return true;
        } catch (Exception e) {
            Logger.error("FileUtil", "An error occured while writting to file " + file, e);
            String message = e.getMessage();
            if (message.contains("No space left on device")) {
                ConfigUtil.updateValidateInternalSize(context);
            }
            return false;
        } finally {
            EventHandler.closeQuietly(bos, fos);
        }
    }

    public static File getFirstCacheFile(Context context) {
        // Type 3 matches plain files directly in the upload directory whose names are all digits;
        // which one is "first" follows listFiles order, which File does not define.
        return findFirstFile(context, 3);
    }

    public static File getFirstTmpDir(Context context) {
        return findFirstFile(context, 7);
    }

    /**
     * Returns the ".tmp" directories from appendEvents, or null rather than an empty array when
     * none exist.
     */
    public static File[] getTmpDirs(Context context) {
        if (context != null) {
            File[] tmpDirs = getUploadDir(context, 6).listFiles(new LegacyTypedFileFilter(7));
            if (tmpDirs != null && tmpDirs.length > 0)
                return tmpDirs;
        }

        return null;
    }

    private static File findFirstFile(Context context, int type) {
        if (context == null)
            return null;

        File[] files = getUploadDir(context, 6).listFiles(new TypedFileFilter(type));
        if (files != null && files.length > 0)
            return files[0];
        else
            return null;
    }

    /**
     * Data types 0, 1 and 2 select the files "app", "content" and "payment" inside dir; any other
     * type gives null.
     */
    public static String readFileByType(File dir, int dataType) {
        File target = null;
        switch (dataType) {
            case 0: // app
                target = new File(dir, "app");
                break;
            case 1: // content
                target = new File(dir, "content");
                break;
            case 2: // payment
                target = new File(dir, "payment");
                break;
            default:
                Logger.warn("FileUtil", "Unsupported file type while reading from file:" + dataType);
                return null;
        }

        // A missing file also reports length 0, so it gives null here.
        if (target.length() == 0)
            return null;

        // read file
        StringBuilder sb = new StringBuilder();
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(target);
            br = new BufferedReader(fr);
            char[] buffer = new char[1024];
            int length = 0;
            while ((length = br.read(buffer)) != -1) {
                sb.append(buffer, 0, length);
            }
            // Replaces the trailing comma left by appendEvents with ']', e.g. "[a,b," becomes
            // "[a,b]".
            sb.setCharAt(sb.length() - 1, ']');
        } catch (Exception e) {
            Logger.error("FileUtil", "An error occured while reading file " + target, e);
        } finally {
            EventHandler.closeQuietly(br, fr);
        }

        return sb.toString();
    }

    /**
     * An empty or missing file is deleted (a whole tree if it is a directory) and null is
     * returned.
     */
    public static byte[] readBytes(File file) {
        if (file == null || file.length() == 0) {
            Logger.error("FileUtil", "Invalid file while reading from file " + file);
            deleteRecursively(file, 2);
            return null;
        }

        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            return readStream(bis, 4096);
        } catch (Exception e) {
            Logger.error("FileUtil", "An error occured while reading file " + file, e);
            return null;
        } finally {
            EventHandler.closeQuietly(bis, fis);
        }
    }

    /**
     * Copies each chunk and appends it by building a new array, so the result holds exactly the
     * bytes read, e.g. 5000 bytes with size 4096 arrive in two reads as one 5000-byte array.
     */
    public static byte[] readStream(InputStream inputStream, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        byte[] data = new byte[0];

        int length = 0;
        while ((length = inputStream.read(buffer)) != -1) {
            byte[] temp = new byte[length];
            System.arraycopy(buffer, 0, temp, 0, length);
            data = merge(data, temp);
        }
        return data;
    }

    /**
     * Joins the arrays in argument order and skips nulls; the total length is summed first so the
     * output is allocated only once.
     */
    private static byte[] merge(byte[]... arrays) {
        // cacluate data length
        int count = 0;
        for (byte[] array : arrays) {
            if (array != null) {
                count += array.length;
            }
        }

        byte[] mergedArray = new byte[count];
        int start = 0;
        for (byte[] array : arrays) {
            if (array != null) {
                System.arraycopy(array, 0, mergedArray, start, array.length);
                start += array.length;
            }
        }

        return mergedArray;
    }

    /**
     * Children go first, since File.delete fails on a non-empty directory; once one child fails,
     * the && short-circuits and the remaining children are not tried.
     */
    public static boolean deleteRecursively(File file, int maxRetry) {
        if (file == null || !file.exists())
            return true;

        boolean status = true;

        if (file.isDirectory() && file.list().length != 0) {
            for (File subFile : file.listFiles()) {
                status = status && deleteRecursively(subFile, maxRetry);
            }
        }

        // The entry itself gets one try plus up to maxRetry more, e.g. maxRetry 2 allows three;
        // the result depends only on this final delete.
        do {
            status = file.delete();
        } while (!status && maxRetry-- > 0);

        if (!status) {
            Logger.warn("FileUtil", "An error occured while deleting file " + file);
        }

        return status;
    }

    /**
     * On a read error the failure is reported as a crash event and whatever was read so far is
     * returned.
     */
    private static String readText(Context context, File file) {
        if (file.length() == 0) {
            Logger.error("FileUtil", "File " + file + " is empty.");
            return null;
        }

        StringBuilder content = new StringBuilder();
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            char[] buffer = new char[1024];
            int length = 0;
            while ((length = br.read(buffer)) != -1) {
                content.append(buffer, 0, length);
            }
        } catch (Exception e) {
            Logger.error("FileUtil", "An error occured while reading file " + file, e);
            AppDataAgent.onEvent(context, new CrashEvent(context, e));
        } finally {
            EventHandler.closeQuietly(br, fr);
        }

        return content.toString();
    }

    /**
     * Writes the base64 id to the same file name in two external-storage directories, creating
     * them as needed; a failure in one place is logged and does not stop the other.
     */
    public static void saveCuid(Context context, String uniqueId) {
        String dirName1 = getSdcardPath() + File.separator + ".Android/data";
        File dirFile1 = new File(dirName1);
        if (!dirFile1.exists()) {
            dirFile1.mkdirs();
        }
        File file1 = new File(dirFile1, "coolpad_cuid");
        if (!file1.exists()) {
            try {
                file1.createNewFile();
            } catch (IOException e) {
                Logger.error("FileUtil",
                        "An error occured while create file " + file1, e);
            }
        }
        String base64UniqueId = EventHandler.base64Encode(uniqueId);
        writeText(context, file1.getPath(), base64UniqueId);
        String dirName2 = getSdcardPath() + File.separator + "coolmart";
        File dirFile2 = new File(dirName2);
        if (!dirFile2.exists()) {
            dirFile2.mkdirs();
        }
        File file2 = new File(dirFile2, "coolpad_cuid");
        if (!file2.exists()) {
            try {
                file2.createNewFile();
            } catch (IOException e) {
                Logger.error("FileUtil",
                        "An error occured while create file " + file2, e);
            }
        }
        writeText(context, file2.getPath(), base64UniqueId);
    }

    /**
     * The first location wins: if its file has content, the decoded id is reported with the file's
     * MD5, modification time and path, then returned. Otherwise the second location is read the
     * same way and, if found, saveCuid rewrites both locations.
     */
    public static String getCuid(Context context) {
        String result = null;
        String dirName1 = getSdcardPath() + File.separator + ".Android/data";
        File file1 = new File(dirName1, "coolpad_cuid");
        if (file1.exists()) {
            String content1 = readText(context, file1);
            if (!TextUtils.isEmpty(content1)) {
                String cuid = EventHandler.base64Decode(content1);
                try {
                    SdkEvent event = new SdkEvent(context, "", 10000000000001L,
                            "getCuidFromFile", "", "", 999);
                    // md5OfFile can throw IOException; the catch lets the id still be returned
                    // when the report fails.
                    event.addValue("md5", Md5Util.md5OfFile(file1));
                    event.addValue("modifyTime", file1.lastModified() + "");
                    event.addValue("filePath", file1.getAbsolutePath());
                    event.addValue("cuid", cuid);
                    AppDataAgent.onEvent(context, event);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return cuid;
            }
        }
        if (TextUtils.isEmpty(result)) {
            String dirName2 = getSdcardPath() + File.separator + "coolmart";
            File file2 = new File(dirName2, "coolpad_cuid");
            if (file2.exists()) {
                String content2 = readText(context, file2);
                if (!TextUtils.isEmpty(content2)) {
                    result = EventHandler.base64Decode(content2);
                    try {
                        SdkEvent event = new SdkEvent(context, "", 10000000000001L,
                                "getCuidFromFile", "", "", 999);
                        event.addValue("md5", Md5Util.md5OfFile(file2));
                        event.addValue("modifyTime", file2.lastModified() + "");
                        event.addValue("filePath", file2.getAbsolutePath());
                        event.addValue("cuid", result);
                        AppDataAgent.onEvent(context, event);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    saveCuid(context, result);
                }
            }
        }
        return result;
    }

    /**
     * Overwrites rather than appends, because FileWriter is opened without the append flag; I/O
     * errors are logged and reported as a crash event.
     */
    private static void writeText(Context context, String fileString, String text) {
        File file = new File(fileString);
        FileWriter fw = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fw = new FileWriter(file);
            fw.write(text);
            fw.flush();
            fw.close();
        } catch (IOException e) {
            Logger.error("FileUtil", "An error occured while writting to file " + file, e);
            AppDataAgent.onEvent(context, new CrashEvent(context, e));
        } finally {
            EventHandler.closeQuietly(fw);
        }
    }
}
