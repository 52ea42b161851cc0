/*
 * Shared constants for the game assistant screens, with no logic of their own. They cover key
 * names, integer page codes that choose the page the content activity opens, string flag values
 * for showing or hiding popups, red dots and windows, field names for menu entries, and two
 * mutable screen-size fields.
 */
package com.zalrelor.uac.android.gameassistplug;

public class GameAssistContant {
	public static final String LAST_LOCATION_X = "LAST_LOCATION_X";
	public static final String LAST_LOCATION_Y = "LAST_LOCATION_Y";
	public static final String ACTIVITY_TYPE = "ACTIVITY_TYPE";
	/**
	 * A String.format pattern with two %s slots, filled in order with the app id and then the user
	 * id, as the query names appid and uid show.
	 */
	public static final String CP_GAMEASSIST_FORUMURL = "http://openapi.vendor-one.example/oauth2/gamebbs?appid=%s&uid=%s";
	public static final String SMALL_FLOAT_TRANSPARENCY = "SMALL_FLOAT_TRANSPARENCY";
	public static final String PASSPORT_ZALRELOR_URL = "https://passport.vendor-one.example/mobile/forget/?titlebar=0";
	public static final String PASSPORT_IVVI_URL = "http://passport.vendor-two.example/mobile/forget/?titlebar=0";

	/**
	 * Page codes read by GameAssistContentActivity.changeFragment: 0, 1, 2 and 7 each open a page
	 * there, while 3 to 6 open none.
	 */
	public static final int GAMEASSIST_TYPE_MESSAGE = 0;
	public static final int GAMEASSIST_TYPE_FORUM = 1;
	public static final int GAMEASSIST_TYPE_INFO = 2;
	public static final int GAMEASSIST_TYPE_MORE_INFO = 3;
	public static final int GAMEASSIST_TYPE_CHANGEPWD = 4;
	public static final int GAMEASSIST_TYPE_GIFT = 5;
	public static final int GAMEASSIST_TYPE_CHANGEUSER = 6;
	public static final int GAMEASSIST_TYPE_UPGRADE = 7;

	public static final String POPUP = "popup";
	/**
	 * In each show/hide pair "0" means show and "1" means hide, so these must not be read as
	 * numeric flags where 1 means on.
	 */
	public static final String POPUP_SHOW = "0";
	public static final String POPUP_HIDDEN = "1";

	public static final String REDDOTS = "reddots";
	public static final String REDDOTS_SHOW = "0";
	public static final String REDDOTS_HIDDEN = "1";

	public static final String SHOWWIN = "showwin";
	public static final String SHOWWIN_SHOW = "0";
	public static final String SHOWWIN_HIDDEN = "1";
	
	public static final String USERHIDE_SHOWWIN = "userHideShowwin";

	public static final String DOWNLOAD_GAMECENTER_DIALOG = "downgamedialog";

	public static final String MENUS = "menus";
	public static final String MENU = "menu";
	public static final String POSITION = "position";
	public static final String JUMP_PAGE = "jumppage";
	public static final String JUMP_TYPE = "jumptype";
	public static final String JUMP_ID = "jumpid";
	public static final String MENUICON_URL = "icon";
	public static final String INVOKETIME = "invoketime";

	public static final String GAMECENTER_PKGNAME = "com.zenlalio.android.gamecenter";
	public static final String GAMECENTER_WEBSITE = "http://appstorecos.vendor-one.example/group3/local_upload/09/09480e1cb8c23a5627c23549bef09efd.apk";

	public static final String KEY_MESSAGE_URL = "message_url";
	public static final String KEY_FORUM_URL = "forum_url";

	/**
	 * Mutable and shared across the process; both stay 0 until some code assigns a size.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
}
