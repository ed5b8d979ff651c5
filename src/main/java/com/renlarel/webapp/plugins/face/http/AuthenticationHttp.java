/*
 * Talks to the app's server over HTTP, starting a fresh background thread for each call. Results
 * go back as Message objects posted to the caller's Handler, so that Handler decides which thread
 * sees them. getVersion and faceDetect both go through request, which joins server() and a
 * relative path as plain text, so the configured base must end with a slash. The what code tells
 * the receiver which type obj holds: VERSION carries a DownLoadRespone, LIVE_SUCCESS carries a
 * LivenessRespone, and FACE_FAILED carries nothing.
 */
package com.renlarel.webapp.plugins.face.http;

import android.net.Uri;
import android.os.Handler;

import com.renlarel.webapp.plugins.face.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the app's server, each on its own thread; answers go to the caller's handler. The
 * server's address is the system property "eway.server".
 */
public class AuthenticationHttp {
    /**
     * These are Message what codes, and only VERSION is public.
     */
    public static final int VERSION = 1122;
    private static final int LIVE_SUCCESS = 2222;
    private static final int FACE_FAILED = 3333;
    /**
     * There is one shared instance, and it keeps no state; each call's data lives only on its own
     * thread.
     */
    private static final AuthenticationHttp INSTANCE = new AuthenticationHttp();

    public static AuthenticationHttp getInstance() {
        return INSTANCE;
    }

    private static String server() {
        // The property is read again on every request, so changing it at runtime affects the next
        // call.
        return System.getProperty("eway.server", "http://127.0.0.1:8080/");
    }

    /**
     * Posts VERSION with a DownLoadRespone; when the server can't be reached or answers badly it
     * only logs.
     */
    public void getVersion(final String versionName, final Handler handler) {
        new Thread(() -> {
            try {
                // Uri.encode turns the version name into a single query value. version and downUrl
                // are required, because getString throws when either is absent, while a missing
                // content becomes an empty string through optString.
                JSONObject json = request("version?current=" + Uri.encode(versionName), null);
                DownLoadRespone respone = new DownLoadRespone(json.getString("version"), json.getString("downUrl"),
                        json.optString("content"));
                handler.obtainMessage(VERSION, respone).sendToTarget();
            } catch (IOException | JSONException e) {
                AppLog.D("getVersion failed: " + e);
            }
        }).start();
    }

    /**
     * Sends the base64 JPEG to the server's liveness check. Posts LIVE_SUCCESS with a
     * LivenessRespone when the score reaches Constants.SCORE, else FACE_FAILED.
     */
    public void faceDetect(final String base64Jpeg, final Handler handler) {
        new Thread(() -> {
            try {
                JSONObject json = request("liveness", new JSONObject().put("image", base64Jpeg).toString());
                // A missing or non-numeric score reads as 0, which passes only when
                // Constants.SCORE is 0 or less. For example, with SCORE 0.8 a score of 0.79 ends
                // in FACE_FAILED.
                double score = json.optDouble("score", 0);
                AppLog.D("liveness score:" + score);
                if (score >= Constants.SCORE) {
                    handler.obtainMessage(LIVE_SUCCESS,
                            new LivenessRespone(json.getString("authCode"), json.getString("timestamp"))).sendToTarget();
                    // This return skips the failure message below. Every other path, whether an
                    // exception or a low score, falls through to it, so each call posts one
                    // message.
                    return;
                }
            } catch (IOException | JSONException e) {
                AppLog.D("faceDetect failed: " + e);
            }
            handler.sendEmptyMessage(FACE_FAILED);
        }).start();
    }

    /** GETs the path, or POSTs the JSON body to it, and reads the JSON answer. */
    private JSONObject request(String path, String body) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(server() + path).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        // A null body means a GET; a body turns the request into a POST through setDoOutput.
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // Any status other than 200 becomes an IOException, which the callers catch and either log
        // or turn into FACE_FAILED.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode() + " for " + path);
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop reads until read returns -1 at the end of the stream, collecting the whole
            // answer before parsing it.
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            // The answer is decoded as UTF-8 and parsed whole, so an answer that is not a JSON
            // object throws JSONException.
            return new JSONObject(answer.toString("UTF-8"));
        } finally {
            // disconnect runs whether the read or parse succeeds or fails.
            conn.disconnect();
        }
    }
}
