/*
 * Asks the given window manager to create its brand window and does nothing when the manager is
 * null.
 */
package com.zalrelor.uac.android.gameassistplug;

public class BrandWindowShowTask {

    public BrandWindowShowTask() { }

    /** 
     * 显示品牌画面
     * @param gameAssistWindowManager 画面显示管理器，为null时不做处理
     */
    public void showBrandWindow(GameAssistWindowManager gameAssistWindowManager) {
        if (gameAssistWindowManager != null) {
            gameAssistWindowManager.createBrandWindow();
        }
    }
}
