package com.zalrelor.uac.android.api;

/**
 * The VERSION information.
 */
public class Release {
    /**
     * The sdk version.
     */
    public static final String VERSION = "3.1.6";
}
