package com.zenlalio.appdata.object;

/**
 * Defining event and page type here.
 * 
 * 
 */
public class EventType {
    /**
     * This type is <code><b>
     * {@value}
     * </b></code>
     * . 
     * Customized event is used for free event tracking.
     * <code>AppEvent</code> with this type must have a custom define name.
     * <br>
     * Also you can define key-value pairs for this event.
     */
    public static final int CUSTOMIZED = 1;

    /**
     * 页面跟踪
     */
    public static final int PAGE_TRACK = 2;
    
	/**
     * 下载事件
     */
    public static final int DOWNLOAD = 11;

    /**
     * 安装事件
     */
    public static final int INSTALL = 13;
    
    /**
     * 卸载事件
     */
    public static final int UNINTSTALL = 15;
    
    /**
     * 广告项点击事件
     */
    public static final int CLICK = 17;
    
    /**
     * 登录事件
     */
    public static final int LOGIN = 19;
    
    /**
     *升级事件
     */
    public static final int UPDATE = 21;

    /**
     *注册事件
     */
    public static final int REGISTER = 23;
    
    /**
     *启动事件
     */    
    public static final int LAUNCH = 25;
    
    /**
     *整机下线事件
     */
    public static final int OFF_SHELF = 27;
    
    /**
     * 应用启动事件
     */
    public static final int APP_LAUNCH = 29;

    /**
     * 应用退出事件
     */
    public static final int APP_EXIT = 30;
    
    
    /**
     * Event type list
     */
    private static final int[] EVENT_TYPE_LIST = {
    	CUSTOMIZED,
    	PAGE_TRACK,
    	DOWNLOAD,
    	INSTALL,
    	UNINTSTALL,
    	CLICK,
    	LOGIN,
    	UPDATE,
    	REGISTER,
    	LAUNCH,
    	OFF_SHELF,
    	APP_LAUNCH,
    	APP_EXIT
    };

    /**
     * Judge whether the event type is valid or not.
     * 
     * @param type
     * @return <code>true</code> - valid type
     *         <br><code>false</code> - invalid type
     */
    public static boolean isValidType(int type) {
        // This is a linear search over a list of 13 types. A new constant counts as valid only
        // once it is added to EVENT_TYPE_LIST.
        for (int candidate : EVENT_TYPE_LIST) {
            if (candidate == type) {
                return true;
            }
        }
        return false;
    }
}
