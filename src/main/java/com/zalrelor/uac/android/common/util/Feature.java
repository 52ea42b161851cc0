/*
 * Callers that branch on a feature key take the disabled path whatever key they pass.
 */
package com.zalrelor.uac.android.common.util;

/**
 * Stand-in: 系统特性开关，本环境没有特性表，一律返回 false
 */
public class Feature {

	public static boolean getBooleanValue(String key) {
		return false;
	}
}
