/*
 * Static flags and paths for advert downloads. FORCE_INSTALL_DOWNLOAD_APK_PATH is joined once when
 * the class loads, so later changes to the base path or apk path fields do not update it.
 */
package com.zalrelor.uac.android.api.view.basic;

/**
 * 广告的常量类
 *
 */
public class AdvertConstant {
    
    public static boolean isFromGameCenter = true; 
	
	public static final String TAG = "advert";
	
	//是否需要进行删除安装
	public static boolean DELETEAPK_INSTALLED = false;
	//默认的存储路径
    public static String ADVERT_DOWNLOAD_BASE_PATH_DATA="/mnt/sdcard";
    public static String APK_PATH_DATA="/apk/force_install/";    
	//强制安装apk的本地存储路径
	public static String FORCE_INSTALL_DOWNLOAD_APK_PATH = ADVERT_DOWNLOAD_BASE_PATH_DATA+APK_PATH_DATA;	

    //是否需要提示
	public static final boolean DOWNLOAD_NEED_PROMPT = false;

}
