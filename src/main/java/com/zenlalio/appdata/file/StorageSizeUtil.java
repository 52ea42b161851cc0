/*
 * Reports free bytes on the internal data partition and on external storage, using StatFs and
 * multiplying available blocks by block size.
 */
package com.zenlalio.appdata.file;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;

/**
 * @description： 获得存储空间大小，得到的值都是以字节表示
 */
public final class StorageSizeUtil {

     

    /** 保留到整数 */
    private static final DecimalFormat DECIMAL_FORMAT_0 = new DecimalFormat(
            "#0");

    /** 保留到小数点后一位 */
    private static final DecimalFormat DECIMAL_FORMAT_1 = new DecimalFormat(
            "#0.#");

    public static long getInternalAvailableSize() {
        File dataDir = Environment.getDataDirectory();
        StatFs dataFs = new StatFs(dataDir.getPath());
        long dataBlockSize = dataFs.getBlockSize();
        long dataAvailableBlocks = dataFs.getAvailableBlocks();
        // Both factors are long, so the product does not overflow int range; 5000 blocks of 4096
        // bytes give 20480000.
        return dataAvailableBlocks * dataBlockSize;
    }

    public static long getExternalAvailableSize() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sdcardFs = new StatFs(sdcardDir.getPath());
            long sdcardBlockSize = sdcardFs.getBlockSize();
            long sdcardAvailableBlocks = sdcardFs.getAvailableBlocks();
            return sdcardAvailableBlocks * sdcardBlockSize;
        }
        // -1 means external storage is not mounted, which callers must tell apart from a mounted
        // volume with 0 bytes free.
        return -1;
    }
}
