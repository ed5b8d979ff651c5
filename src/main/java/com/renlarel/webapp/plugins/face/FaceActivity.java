/*
 * Runs a front-camera preview screen for face capture. Loading the class loads the OpenCV native
 * library. onCreate copies the LBP frontal-face cascade from raw resources into an app-private
 * file, then sets up the title bar and three stacked SurfaceViews. After the first layout, each
 * view is resized to the camera preview's aspect. The camera opens through CameraProxy once the
 * preview surface exists and is released on pause. Each preview frame clears the translucent
 * overlay and then passes its buffer back to the proxy. A static instance field points to the live
 * activity so other code can reach it.
 */
package com.renlarel.webapp.plugins.face;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import com.renlarel.webapp.hebei.R;
import com.renlarel.webapp.plugins.face.ui.TitleBar;
import com.renlarel.webapp.plugins.face.utils.CameraProxy;
import com.renlarel.webapp.plugins.face.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FaceActivity extends Activity implements Camera.PreviewCallback {
    private static final String TAG = "FacePlugin:FaceActivity";
    /**
     * Holds the latest created instance; onDestroy clears it only if it still points to the
     * activity being destroyed.
     */
    public static FaceActivity instance;
    private static final int DEFAULT_CAMERA_FACING = Camera.CameraInfo.CAMERA_FACING_FRONT;
    static {
        // Runs once when the class loads; if the library cannot be found, an UnsatisfiedLinkError
        // is raised before any activity code runs.
        System.loadLibrary("opencv_java3");
    }

    private SurfaceHolder mSurfaceHolder;
    private SurfaceView mPreviewSurfaceView;        // surfaceview
    /**
     * Overlay views drawn above the camera preview; mMatrix maps preview coordinates to surface
     * pixels and is set in surfaceChanged.
     */
    private SurfaceView mSurfaceFaceOverlap;        // 覆盖在上方同时显示数据
    /**
     * 指示动作的视图
     */
    private SurfaceView mOverlapSurfaceView;
    private TextView mTextInfo;                     // 指示动作的文字
    private File mCascadeFile;
    private TitleBar mTitleBar = null;
    private boolean mSurfaceCreated = false;
    private String mCallBackID;
    private CameraProxy mCameraProxy = null;        // cameraproxy
    private Matrix mMatrix = new Matrix();

    /**
     * 记录上一次显示错误信息的时间
     */
    private long mMessageTime = System.currentTimeMillis();

    /**
     * 最近一次检测到人脸的时间
     */
    private long mLastFaceTime = System.currentTimeMillis();
    private FaceMessageEnum mFaceMessageEnum = FaceMessageEnum.NONE;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_plugin);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent it = this.getIntent();
        if (it != null){
            // mCallBackID stays null when the intent carries no "CallBackID" extra.
            mCallBackID = it.getStringExtra("CallBackID");
        }
        // Static reference to the most recently created instance, cleared when it is destroyed.
        instance = this;
        // The cascade file is written before the views and camera are set up.
        initDetector();
        initView();

    }

    private void initView() {
        this.initTitleBar();
        this.initCamera();
    }

    /**
     * 初始化模型文件
     */
    private void initDetector() {

        try {
            InputStream is = getResources().openRawResource(R.raw.lbpcascade_frontalface);
            File cascadeDir = this.getDir("cascade", Context.MODE_PRIVATE);
            this.mCascadeFile = new File(cascadeDir, "lbpcascade_frontalface.xml");
            FileOutputStream os = new FileOutputStream(this.mCascadeFile);
            // Copies in chunks of up to 4096 bytes, writing exactly bytesRead each time; read
            // returns -1 at end of stream.
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            is.close();
            os.close();
            cascadeDir.delete();
        } catch (IOException e) {
            // A failed copy is only logged; onCreate carries on with the view and camera setup.
            e.printStackTrace();
            Log.e(TAG, "Failed to load cascade. Exception thrown: " + e);
        }
    }

    private void initTitleBar(){
        mTitleBar = findViewById(R.id.titleBar);
        mTitleBar.setLeftImageResource(R.drawable.back_white);
        mTitleBar.setLeftTextColor(Color.WHITE);
        mTitleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FaceActivity.this.finish();
            }
        });
        mTitleBar.setTitle("实名认证");
        mTitleBar.setTitleColor(Color.WHITE);
        mTitleBar.setTitleSize(20f);

    }

    private void initCamera() {
        mTextInfo = this.findViewById(R.id.textInfo);

        mOverlapSurfaceView = this.findViewById(R.id.surfaceViewOverlap);
        // Media-overlay Z order draws this surface above the preview surface, and TRANSLUCENT lets
        // cleared pixels show the preview beneath.
        mOverlapSurfaceView.setZOrderMediaOverlay(true);
        mOverlapSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        mSurfaceFaceOverlap = findViewById(R.id.surfaceFaceOverlap);

        mPreviewSurfaceView = findViewById(R.id.surfaceViewPreview);
        mSurfaceHolder = mPreviewSurfaceView.getHolder();

        // Views have real sizes only after layout, and makePreviewAspectFit reads getWidth and
        // getHeight, so the resizing waits for the first layout pass.
        mPreviewSurfaceView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        mPreviewSurfaceView.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                        makePreviewAspectFit(mPreviewSurfaceView);
                        makePreviewAspectFit(mOverlapSurfaceView);
                        makePreviewAspectFit(mSurfaceFaceOverlap);
                    }
                });

        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height) {
                // The axes are crossed, surface width over preview height and surface height over
                // preview width, because the preview's long side is laid along the surface's
                // height.
                mMatrix.setScale(((float) width) / Constants.PREVIEW_HEIGHT,
                        ((float) height) / Constants.PREVIEW_WIDTH);
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The camera opens only once the surface exists; because onPause releases and
                // nulls mCameraProxy, a recreated surface opens it again.
                mSurfaceCreated = true;
                if (mCameraProxy == null) {
                    startCameraPreview(FaceActivity.this);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mSurfaceCreated = false;
            }

        });
    }

    /**
     * 设置宽高
     * @param view
     */
    private void makePreviewAspectFit(final View view) {
        float previewWidth = Constants.PREVIEW_WIDTH;
        float previewHeight = Constants.PREVIEW_HEIGHT;

        float screenWidth = view.getWidth();
        float screenHeight = view.getHeight();

        // previewProportion is width over height and screenProportion is height over width. For a
        // 640x480 preview (1.333) and a 1080x1200 view (1.111), the first branch gives 900x1200.
        // For a 1080x1920 view (1.778), the second branch gives 1080x1440.
        float previewProportion = previewWidth / previewHeight;
        float screenProportion = screenHeight / screenWidth;

        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (previewProportion > screenProportion) {
            // 以屏幕高度为准缩放
            params.width = (int) (screenHeight / previewProportion);
            params.height = (int) screenHeight;
        } else {
            // 以屏幕宽度为准
            params.width = (int) screenWidth;
            params.height = (int) (screenWidth * previewProportion);
        }
        view.setLayoutParams(params);
    }

    /**
     * 开始预览视频
     * @param context
     */
    private void startCameraPreview(final Context context) {

        // If the camera fails to open, mCameraProxy is set back to null, so no preview runs and
        // frames are ignored; a later surfaceCreated can try again.
        mCameraProxy = new CameraProxy(context);
        // 初始化获取相机失败
        if (!mCameraProxy.openCamera(DEFAULT_CAMERA_FACING)) {
            mCameraProxy = null;
            return;
        }

        try {
            // This activity is passed as the preview callback, so frames arrive in onPreviewFrame.
            mCameraProxy.startPreview(mSurfaceHolder, this);
        } catch (IOException e) {
            e.printStackTrace();
            // If starting the preview fails, the camera is released and the proxy dropped, so
            // nothing stays open.
            mCameraProxy.releaseCamera();
            mCameraProxy = null;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (mCameraProxy != null){
            // Releasing on pause frees the camera for other apps; the null lets surfaceCreated
            // reopen it later.
            mCameraProxy.releaseCamera();
            mCameraProxy = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }

    }

    private enum FaceMessageEnum {
        /**
         * 无
         * */
        NONE,
        /**
         * 保持在画面之内
         * */
        OUTER,
        /**
         * 保持双眼水平
         * */
        EYE,
        /**
         * 保持嘴型不变
         * */
        MOUTH;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames arriving after the proxy is released or failed to open are dropped.
        if(mCameraProxy == null){
            Log.d(TAG , "get face array count: mCameraProxy is null");
            return;
        }

        mCameraProxy.isFrontCamera();
        mCameraProxy.getOrientation();

        // 清空覆盖层
        Canvas canvas = mOverlapSurfaceView.getHolder().lockCanvas();
        try {
            // CLEAR mode sets every pixel to transparent, wiping what the last frame drew.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (canvas != null) {
                mOverlapSurfaceView.getHolder().unlockCanvasAndPost(canvas);
            }
        }

        // Runs last, after the overlay is cleared, handing this frame's byte array back through
        // the proxy's addCallbackBuffer.
        mCameraProxy.addCallbackBuffer(data);
    }

}
