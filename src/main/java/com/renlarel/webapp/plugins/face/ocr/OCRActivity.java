/*
 * Shows the back camera's preview and keeps a copy of the newest frame as each one arrives. On the
 * capture button it turns that frame into an upright JPEG and returns it, base64-encoded, to the
 * web page through JSUtil.execCallback on FacePlugin.mWebview. The page's callback id comes in the
 * intent's CallBackID extra and is answered with OK on capture or with ERROR on the back arrow,
 * after which the screen finishes. The camera opens only after the camera permission is granted.
 * Without it no frame ever arrives, so capture does nothing.
 */
package com.renlarel.webapp.plugins.face.ocr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renlarel.webapp.hebei.R;
import com.renlarel.webapp.plugins.face.FacePlugin;
import com.renlarel.webapp.plugins.face.permission.PermissionListener;
import com.renlarel.webapp.plugins.face.permission.PermissionsManager;
import com.renlarel.webapp.plugins.face.ui.TitleBar;
import com.renlarel.webapp.plugins.face.utils.CameraProxy;
import com.renlarel.webapp.plugins.face.utils.Constants;
import com.renlarel.webapp.plugins.face.utils.PicProcessUtils;

import io.dcloud.common.util.JSUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;

/**
 * 身份证拍摄界面: the back camera's preview; the capture button sends the current frame, turned
 * upright, to the page's callback as a base64 JPEG.
 */
public class OCRActivity extends Activity implements Camera.PreviewCallback {
    /**
     * Id of the page's pending callback, used by both the success and the cancel answer.
     */
    private String mCallBackID;
    private CameraProxy mCameraProxy = null;
    private SurfaceView mPreviewSurfaceView;
    /**
     * Newest preview frame in NV21 at PREVIEW_WIDTH by PREVIEW_HEIGHT. It stays null until the
     * first frame arrives, and while it is null capture returns at once.
     */
    private byte[] mFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr);
        Intent intent = getIntent();
        mCallBackID = intent.getStringExtra("CallBackID");
        // Any contentType other than IDCardFront, including none at all, selects the other side's
        // prompt.
        String side = "IDCardFront".equals(intent.getStringExtra("contentType")) ? "人像面" : "国徽面";
        ((TextView) findViewById(R.id.textInfo)).setText("请将身份证" + side + "置于框内拍摄");

        TitleBar titleBar = findViewById(R.id.titleBar);
        titleBar.setLeftImageResource(R.drawable.back_white);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty array with ERROR tells the page the user left without a picture.
                JSUtil.execCallback(FacePlugin.mWebview, mCallBackID, new JSONArray(), JSUtil.ERROR, false);
                finish();
            }
        });
        titleBar.setTitle("身份证识别");
        titleBar.setTitleColor(Color.WHITE);
        titleBar.setTitleSize(20f);
        mPreviewSurfaceView = findViewById(R.id.surfaceViewPreview);
        findViewById(R.id.ocr_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capture();
            }
        });

        // When the permission is already held, the listener can run synchronously, so the surface
        // view must be found before this point, as it is above.
        PermissionsManager.with(this).permission(Manifest.permission.CAMERA).request(new PermissionListener() {
            @Override
            public void hasPermission(List<String> granted, boolean isAll) {
                startCameraPreview();
            }

            @Override
            public void noPermission(List<String> denied, boolean neverAsk) {
                Toast.makeText(OCRActivity.this, "身份证识别需要相机权限才可以使用，请在设置里面权限", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void startCameraPreview() {
        // A failed open drops the proxy, so releaseCamera and onPreviewFrame both treat the camera
        // as absent.
        mCameraProxy = new CameraProxy(this);
        if (!mCameraProxy.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK)) {
            mCameraProxy = null;
            Toast.makeText(this, "请检查设备摄像头是否正常！", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Passing this makes onPreviewFrame the receiver of every frame.
            mCameraProxy.startPreview(mPreviewSurfaceView.getHolder(), this);
        } catch (IOException e) {
            e.printStackTrace();
            releaseCamera();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The buffer goes back to the camera, so the frame is kept as a copy.
        mFrame = data.clone();
        if (mCameraProxy != null) {
            // The proxy queues a single buffer, so frames keep arriving only because each one is
            // handed back here.
            mCameraProxy.addCallbackBuffer(data);
        }
    }

    /** The last frame as a JPEG turned 90 degrees, as the back camera's frames are turned. */
    private void capture() {
        if (mFrame == null) {
            return;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The saved frame is taken as preview-sized NV21. It is compressed whole at quality 100
        // only to get an intermediate JPEG that BitmapFactory can decode.
        new YuvImage(mFrame, ImageFormat.NV21, Constants.PREVIEW_WIDTH, Constants.PREVIEW_HEIGHT, null)
                .compressToJpeg(new Rect(0, 0, Constants.PREVIEW_WIDTH, Constants.PREVIEW_HEIGHT), 100, jpeg);
        // Turning by 90 degrees swaps the sides, so a 640x480 frame becomes a 480x640 upright
        // bitmap.
        Bitmap upright = PicProcessUtils.rotateBitmap(90, BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size()));
        // reset empties the stream, so the final quality-80 JPEG is written from the start rather
        // than after the first one.
        jpeg.reset();
        upright.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        JSONArray array = new JSONArray();
        // NO_WRAP keeps the base64 text on one line, giving the page a single string.
        array.put(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        JSUtil.execCallback(FacePlugin.mWebview, mCallBackID, array, JSUtil.OK, false);
        // Finishing leads to onDestroy, which releases the camera.
        finish();
    }

    private void releaseCamera() {
        if (mCameraProxy != null) {
            mCameraProxy.releaseCamera();
            mCameraProxy = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releaseCamera does nothing when the camera never opened or was already released.
        releaseCamera();
    }
}
