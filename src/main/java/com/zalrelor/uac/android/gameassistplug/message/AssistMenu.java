/*
 * Plain mutable holder for one assistant menu entry: one getter and setter per field, and no
 * checks of its own.
 */
package com.zalrelor.uac.android.gameassistplug.message;

/**
 * 游戏助手菜单项：由 AssistMsgHelper.bundleToMenu 从服务器配置生成，存入 assist_menu 表。
 * imgUrl 是下载到本地的图标文件路径（不是网址）。
 */
public class AssistMenu {

	private String menu;

	/**
	 * The int fields start at 0 and the String fields at null until set, so an entry filled
	 * without setPosition reads as position 0.
	 */
	private int position;

	private String jumpPage;

	private int jumpType;

	private String jumpId;

	private String imgUrl;

	public String getMenu() {
		return menu;
	}

	public void setMenu(String menu) {
		this.menu = menu;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getJumpPage() {
		return jumpPage;
	}

	public void setJumpPage(String jumpPage) {
		this.jumpPage = jumpPage;
	}

	public int getJumpType() {
		return jumpType;
	}

	public void setJumpType(int jumpType) {
		this.jumpType = jumpType;
	}

	public String getJumpId() {
		return jumpId;
	}

	public void setJumpId(String jumpId) {
		this.jumpId = jumpId;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
}
