package com.zalrelor.uac.android.common.util;

public class GameAssistUtils {

	/** 是否跳过实名认证对话框：0 不跳过，默认 1（同 setidcardskip 的默认值） */
	public static int isSkipRnaDialog = 1;
}
