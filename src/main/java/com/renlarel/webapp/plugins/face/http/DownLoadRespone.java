/*
 * Immutable value carrying the update check's answer from the network thread to the handler: the
 * newer version, its download URL and its change notes, which may be empty.
 */
package com.renlarel.webapp.plugins.face.http;

/**
 * The server's latest version: its name, where its APK is and what it changes.
 */
public class DownLoadRespone {
    private final String version;
    private final String downUrl;
    private final String content;

    public DownLoadRespone(String version, String downUrl, String content) {
        this.version = version;
        this.downUrl = downUrl;
        this.content = content;
    }

    public String getVersion() {
        return version;
    }

    public String getDownUrl() {
        return downUrl;
    }

    public String getContent() {
        return content;
    }
}
