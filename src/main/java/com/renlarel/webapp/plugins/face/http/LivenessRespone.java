/*
 * Immutable pair of strings from a passed liveness check, built on the network thread and handed
 * to the handler as the message object.
 */
package com.renlarel.webapp.plugins.face.http;

/**
 * The server's answer to a passed liveness check.
 */
public class LivenessRespone {
    private final String authCode;
    private final String timestamp;

    public LivenessRespone(String authCode, String timestamp) {
        this.authCode = authCode;
        this.timestamp = timestamp;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
