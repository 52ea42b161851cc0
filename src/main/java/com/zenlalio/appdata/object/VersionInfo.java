/*
 * Holds version parts and a channel as strings, each starting as "unknown".
 */
package com.zenlalio.appdata.object;

public final class VersionInfo {
    private String major = "unknown";
    private String minor = "unknown";
    private String patch = "unknown";
    private String channel = "unknown";

    public final String getVersion() {
        // Joins the three parts with slashes, e.g. a fresh object gives "unknown/unknown/unknown";
        // the channel is not included.
        return major + "/" + minor + "/" + patch;
    }

    public final void setMajor(String major) {
        this.major = major;
    }
    public final void setMinor(String minor) {
        this.minor = minor;
    }
    public final void setPatch(String patch) {
        this.patch = patch;
    }

    public final String getChannel() {
        return channel;
    }
    public final void setChannel(String channel) {
        this.channel = channel;
    }
}
