/*
 * Touch callbacks from the floating windows; GameAssistWindowManager implements them to swap
 * windows and reset its idle timer.
 */
package com.zalrelor.uac.android.gameassistplug;

public interface OnFloatWindowTouchEvent {
	void onTouchEventBig(float x, float y);
	void onTouchEventSmall(float x, float y);
	void changeuserListen();
	void onLongTouchEventSmall();
	void onTouchEventBrand(float x, float y);
	void onHideFloatBall();
}
