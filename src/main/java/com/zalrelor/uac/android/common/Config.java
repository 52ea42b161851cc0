/*
 * Holds process-wide settings in mutable statics: the detected brand, the package name of the
 * installed account app, the account type, and two shared collections. The getters return whatever
 * setUacBrand last stored. Before any call they return the starting values, which match
 * BRAND_COOLPAD, PKGNAME_COOLPAD and ACCOUNT_TYPE_COOLPAD.
 */
package com.zalrelor.uac.android.common;

import android.content.Context;

import com.zalrelor.uac.android.common.util.Device;
import com.zalrelor.uac.android.common.util.SystemUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Config {

    private static final String TAG = "Config";

    public static Set<String> BANAPPID = new HashSet<String>();
    
    public static Map<String,String> CURRENTAPP=new HashMap<String, String>();
    
    
    private static String UAC_BRAND = "coolpad";
    
    private static String UAC_PKGNAME = Constants.PKGNAME_COOLPAD;
    
    private static String ACCOUNT_TYPE = Constants.ACCOUNT_TYPE_COOLPAD;
    
    /**
     * 当前设备的品牌
     * @return UAC_BRAND
     */
    public static String getUacBrand() {
        return UAC_BRAND;
    }
    
    public static String getAccountType() {
        return ACCOUNT_TYPE;
    }
    
    /**
     * 获取当前uac的包名
     * @return UAC_PKGNAME
     */
    public static String getUacPkgName(){
        return UAC_PKGNAME;
    }
    
    /**
     * 设置当前设备的品牌
     * @param context
     * @return UAC_BRAND 当前品牌
     */
    public static String setUacBrand(Context context) {
        // Brand tokens are tested as lowercase substrings in a fixed order. A brand of
        // "coolplanetx" contains "cool" before "planet" is tried, so it becomes BRAND_COOL. An
        // empty or unmatched brand falls back to BRAND_COOLPAD.
        String uacbrand = Device.getBrand();
        if (uacbrand.isEmpty()) {
            UAC_BRAND = Constants.BRAND_COOLPAD;
        } else if(uacbrand.toLowerCase().contains(Constants.BRAND_COOLPAD)){
            UAC_BRAND = Constants.BRAND_COOLPAD;
        } else if(uacbrand.toLowerCase().contains(Constants.BRAND_COOL)){
            UAC_BRAND = Constants.BRAND_COOL;
        } else if(uacbrand.toLowerCase().contains(Constants.BRAND_PLANET)){
            UAC_BRAND = Constants.BRAND_PLANET;
        } else if(uacbrand.toLowerCase().contains(Constants.BRAND_ZUESIS)){
            UAC_BRAND = Constants.BRAND_ZUESIS;
        } else {
            UAC_BRAND = Constants.BRAND_COOLPAD;
        }
        
        // PKGNAME_COOLPAD wins when both packages are installed. When neither is installed, the
        // package name and account type keep their previous values.
        if(SystemUtils.checkApkExist(context.getApplicationContext(), Constants.PKGNAME_COOLPAD)){
            UAC_PKGNAME = Constants.PKGNAME_COOLPAD;
        } else if(SystemUtils.checkApkExist(context.getApplicationContext(), Constants.PKGNAME_ZALRELOR)){
            UAC_PKGNAME = Constants.PKGNAME_ZALRELOR;
            // The account type is only ever switched to zalrelor here and never set back. A
            // second call after the zalrelor package is removed keeps the zalrelor type.
            ACCOUNT_TYPE = Constants.ACCOUNT_TYPE_ZALRELOR;
        }
        return UAC_BRAND;
    }
}
