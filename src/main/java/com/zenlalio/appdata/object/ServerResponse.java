/*
 * Parses the server's reply text once, in the constructor, into fields that only getters expose.
 * Missing keys and unparsable text never throw: each field simply takes its default.
 */
package com.zenlalio.appdata.object;

import org.json.JSONObject;

/**
 * 统计服务器的应答：JSON {"code","message","uploadPolicy","uploadInterval","maxSilentPeriod"}，
 * 缺少的策略与间隔记为 -1，缺少的静默时长取默认的 100 分钟，无法解析的应答 code 为 0
 */
public final class ServerResponse {
    private int code;
    private String message;
    private int uploadPolicy;
    private int uploadInterval;
    private int maxSilentPeriod;

    public ServerResponse(String text) {
        JSONObject json;
        try {
            // Any failure here, including null or a non-object text, falls back to an empty
            // object, so every opt call below returns its default.
            json = new JSONObject(text);
        } catch (Exception e) {
            json = new JSONObject();
        }
        // Example: "{\"code\":200}" gives code 200, message null, uploadPolicy -1, uploadInterval
        // -1 and maxSilentPeriod 100.
        code = json.optInt("code", 0);
        message = json.optString("message", null);
        uploadPolicy = json.optInt("uploadPolicy", -1);
        uploadInterval = json.optInt("uploadInterval", -1);
        maxSilentPeriod = json.optInt("maxSilentPeriod", 100);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getUploadPolicy() {
        return uploadPolicy;
    }

    public int getUploadInterval() {
        return uploadInterval;
    }

    public int getMaxSilentPeriod() {
        return maxSilentPeriod;
    }
}
