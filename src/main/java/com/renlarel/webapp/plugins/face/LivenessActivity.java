/*
 * An Android activity that captures a face from the camera preview for a web page. onCreate sets
 * up the views and asks for camera and storage permission. Once both are granted, initCamera plays
 * a spoken tip, starts the preview and initialises the EwayTek SDK. Each preview frame is turned
 * into an upright JPEG and passed to eway_Detect while the flag field is true. On a result of 1
 * the frame is base64-encoded and a RESULT_DATAS message asks AuthenticationHttp to check it. A
 * LIVE_SUCCESS message returns the image, auth code and timestamp to the web callback, and the
 * dialog buttons either end with an error callback or re-arm detection.
 */
package com.renlarel.webapp.plugins.face;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renlarel.webapp.hebei.R;
import com.renlarel.webapp.plugins.face.http.AppLog;
import com.renlarel.webapp.plugins.face.http.AuthenticationHttp;
import com.renlarel.webapp.plugins.face.http.LivenessRespone;
import com.renlarel.webapp.plugins.face.permission.PermissionListener;
import com.renlarel.webapp.plugins.face.permission.PermissionsManager;
import com.renlarel.webapp.plugins.face.ui.CenterDialog;
import com.renlarel.webapp.plugins.face.ui.TitleBar;
import com.renlarel.webapp.plugins.face.utils.Constants;
import com.renlarel.webapp.plugins.face.utils.PicProcessUtils;
import com.example.ewaytek.EwayTek;

import io.dcloud.common.util.JSUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * 活体检测界面
 */
public class LivenessActivity extends Activity implements CenterDialog.OnCenterItemClickListener,
        SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Static handle to the most recently created activity, assigned in onCreate.
     */
    public static LivenessActivity instance;
    private Bitmap bitmapRotated;
    /**
     * Chosen camera facing, compared against FRONT (0) and BACK (1) in openCamera. The default 0
     * asks for the front camera when the intent gives no CAMERA_ID.
     */
    private int CAMERA_ID = 0;
    private String FILES_PATH = "";
    private static final String TAG = "FacePlugin:LivenessActivity";
    protected static final String DETECTION_MODEL_FILE_NAME = "M_Detect_Hunter_SmallFace.model";
    protected static final String ALIGNMENT_MODEL_FILE_NAME = "M_Align_occlusion.model";

    protected static final String ANTI_SPOOFING_MODEL_FILE_NAME = "M_Liveness_Antispoofing.model";
    protected static final String FRAME_SELECTOR_MODEL_FILE_NAME = "M_Liveness_Cnn_half.model";
    protected static final String QUALITY_MODEL_FILE_NAME = "M_Face_Quality.model";
    protected static final String LICENSE_FILE_NAME = "SenseID_Liveness_Silent.lic";
    private static final int FRONT = 0;
    private static final int BACK = 1;
    private boolean hasFrontCamera;
    private boolean hasBackCamera;


    private byte[] jpegFrame;
    private MediaPlayer player;
    private String base64Img;

    private String mCallBackID;
    private SurfaceView surfaceViewOverlap;
    private SurfaceView surfaceVerticalLine;                //展示人脸的动画容器
    private SurfaceView surfaceFaceOverlap;                 //椭圆轮廓
    private TextView mTextInfo;
    private SurfaceHolder holder;
    private Camera camera;
    private boolean mIsStopped = true;
    private ExecutorService mLivenessExecutor = null;
    private TitleBar mTitleBar = null;

    private CenterDialog centerDialog;           //自定义的居中的窗口
    private final String url = "liveness";
    private Thread td;
    private int liveCount = 0;

    private Animation verticalAnimation = null;
    private ImageView myimage;
    /**
     * Output buffer handed to eway_Detect on every frame and reused between frames.
     */
    private int[] faceNums = new int[1024];
    private int count = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_plugin);
        getFilePath();
        // isCameraUseable opens and releases a camera only to log whether it can be opened. It
        // finishes before preview opens its own camera.
        Log.e("iscamer",isCameraUseable()+"");

        // Static array replaced on every onCreate.
        updatearray=new JSONArray();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Resets the retry counter that showNormalDialog uses to decide when to hide the confirm
        // button.
        liveCount = 0;
        Constants.SCORE = 0.99;

        //获取上一个界面传递过来的回调Id
        Intent intent = getIntent();
        if (intent != null) {
            mCallBackID = intent.getStringExtra("CallBackID");
            // CAMERA_ID is read before checkPermissions can trigger preview, so openCamera sees
            // the requested facing.
            CAMERA_ID = intent.getIntExtra("CAMERA_ID",0);
            Log.e("mCallBackID", mCallBackID);
        }

        instance = LivenessActivity.this;
        //初始化UI
        initTitleBar();
        mTextInfo = findViewById(R.id.textInfo);
        surfaceViewOverlap = findViewById(R.id.surfaceViewOverlap);
        surfaceVerticalLine = findViewById(R.id.surfaceVerticalLine);
        surfaceFaceOverlap = findViewById(R.id.surfaceFaceOverlap);
        centerDialog = new CenterDialog(this, R.layout.dialog_center_layout, new int[]{R.id.dialog_cancel, R.id.dialog_sure});
        centerDialog.setOnCenterItemClickListener(this);

        holder = surfaceViewOverlap.getHolder();
        holder.addCallback(this);
        // Push buffers let the camera write preview frames straight into this surface.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // 先动态获取用户的权限(相机权限和SD卡的存储权限)

        checkPermissions();



    }

    //请求所需的权限
    private void checkPermissions() {
        PermissionsManager pm =PermissionsManager.with(LivenessActivity.this);

        // The camera is set up only when every requested permission is granted. A partial or full
        // denial shows the toast and leaves the screen without a preview.
        pm.permission(Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE).request(new PermissionListener() {
            @Override
            public void hasPermission(List<String> permissionsGranted, boolean isAllGranted) {
                if(isAllGranted){
                    initCamera();
                }
            }

            @Override
            public void noPermission(List<String> permissionsDenied,boolean isAlwaysGranted) {
                Toast.makeText(LivenessActivity.this,"认证功能需要相机权限和存储权限才可以使用，请在设置里面权限",Toast.LENGTH_LONG).show();
            }
        });

    }


    //获取文件存储的根路径
    private void getFilePath() {
        // Above API 28, the app-specific pictures directory is used. Older versions use an renlarel
        // folder under shared external storage.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            FILES_PATH = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        } else {
            FILES_PATH = Environment.getExternalStorageDirectory().getPath() + "/renlarel/";
        }

    }

    /**
     * Runs only from the permission callback. It sets player before preview, and surfaceCreated
     * later takes a non-null player as proof that the camera may be reopened.
     */
    private void initCamera() {
        //界面中检测成功与否需要语音播报的，先提前进行初始化
        player = MediaPlayer.create(this, R.raw.face_tips);
        //播放语音
        player.start();
        //预览初始化，并且初始化相机
        try {
            // An IOException from setPreviewDisplay is only printed, and the SDK is still
            // initialised.
            preview();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //初始化euway
        initEwaytk();

        myimage = findViewById(R.id.myimage);

    }

    private void initEwaytk() {
        EwayTek.sharedInstance().eway_InitSDK(LivenessActivity.this);
    }


    /**
     * Sizes the buffer as available() plus 1024 spare bytes, then reads up to 1024 bytes per call
     * at the running offset until read returns -1. The whole buffer is returned, so bytes past the
     * data read stay zero. It returns null if available() throws before allocation.
     */
    public static byte[] readRawFile(Context context, int id) {

        InputStream is = null;
        byte[] data = null;
        try {
            is = context.getResources().openRawResource(id);
            int len = is.available();
            Log.i("test", len + "  -----");
            data = new byte[len + 1024];

            int offset = 0;
            int bytesRead = -1;
            while ((bytesRead = is.read(data, offset, 1024)) >= 0) {
                offset += bytesRead;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return data;
    }


    /**
     * 初始化头部
     */
    private void initTitleBar() {
        mTitleBar = findViewById(R.id.titleBar);
        mTitleBar.setLeftImageResource(R.drawable.back_white);
        mTitleBar.setLeftTextColor(Color.WHITE);
        mTitleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back button closes the screen; onDestroy then releases the camera, sound and
                // handler.
                finish();
            }
        });
        mTitleBar.setTitle("实名认证");
        mTitleBar.setTitleColor(Color.WHITE);
        mTitleBar.setTitleSize(20);
    }



    //取消动画效果
    private void stopAnimation() {
        surfaceVerticalLine.clearAnimation();
        surfaceVerticalLine.setVisibility(View.GONE);
        verticalAnimation = null;
    }
    //开启动画
    private void startAnimation() {
        //当动画对象不为空的时候，直接返回动画效果
        if (verticalAnimation != null) {
            return;
        }
        surfaceVerticalLine.clearAnimation();

        int faceOverlapLeft = surfaceFaceOverlap.getLeft();
        int faceOverlapWidth = surfaceFaceOverlap.getRight() - faceOverlapLeft;

        // Positions follow a 720-wide design scaled to the real overlay. Example: a 1080-wide
        // overlay gives scale 1.5, x 113, width 855, y from 53 to 915, and height round(855/430*3)
        // = 6.
        float fScale = 1.0f * faceOverlapWidth / 720;

        int nAnimationMinX = Math.round(75 * fScale);
        int nOverlapWidth = Math.round(570 * fScale);
        int nAnimationMinY = Math.round(35 * fScale);
        int nAnimationMaxY = Math.round(610 * fScale);

        int nOverlapHeight = Math.round(1.0f * nOverlapWidth / 430 * 3);


        ViewGroup.LayoutParams cp = surfaceVerticalLine.getLayoutParams();
        cp.width = nOverlapWidth;
        cp.height = nOverlapHeight;

        surfaceVerticalLine.setLayoutParams(cp);
        // The line keeps x fixed and sweeps down from nAnimationMinY to nAnimationMaxY every 3000
        // ms, repeating until stopAnimation clears it.
        verticalAnimation = new TranslateAnimation(nAnimationMinX, nAnimationMinX, nAnimationMinY, nAnimationMaxY);
        verticalAnimation.setDuration(3000);
        verticalAnimation.setRepeatCount(Animation.INFINITE);

        surfaceVerticalLine.setVisibility(View.VISIBLE);
        surfaceVerticalLine.startAnimation(verticalAnimation);
    }

    //当人脸检测不正确的时候，提示是否需要重试
    private void showNormalDialog(String title, String msg) {
        // The first three calls raise liveCount to 1, 2 and 3 and keep the confirm button. Every
        // later call hides it, leaving only cancel.
        Button button = centerDialog.findViewById(R.id.dialog_sure);
        if (liveCount < 3) {
            liveCount++;
        } else {
            button.setVisibility(View.GONE);
        }
        centerDialog.show();
    }

    private static JSONArray updatearray;

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Stops the executor, waits at most 100 ms for running tasks, then drops the reference so a
     * second call returns at once.
     */
    private void destroyExecutor() {
        if (mLivenessExecutor == null) {
            return;
        }
        mLivenessExecutor.shutdown();
        try {
            mLivenessExecutor.awaitTermination(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mLivenessExecutor = null;
    }

    private boolean flag = true;

    @Override
    public void OnCenterItemClick(CenterDialog dialog, View view) {
        switch (view.getId()) {
            case R.id.dialog_cancel:
                // Cancel stops detection for good and reports an error with an empty array to the
                // web callback.
                flag = false;
                JSONArray array = new JSONArray();
                JSUtil.execCallback(FacePlugin.mWebview, mCallBackID, array, JSUtil.ERROR, false);
                break;
            case R.id.dialog_sure:
                // Confirm re-arms detection, so the next preview frame runs eway_Detect again.
                flag = true;
                break;
        }
    }

    private void liveSuccess(LivenessRespone respone) {
        JSONArray array = new JSONArray();

        // The web side receives a three-item array in this order: the base64 JPEG, the auth code
        // and the timestamp.
        array.put(base64Img);
        array.put(respone.getAuthCode());
        array.put(respone.getTimestamp());
        AppLog.D("TAG:array:" + array.toString());
        JSUtil.execCallback(FacePlugin.mWebview, mCallBackID, array, JSUtil.OK, false);
    }

    private void preview() throws IOException {
        camera = openCamera(CAMERA_ID);

        if(camera == null){
            Toast.makeText(this,"请检查设备摄像头是否正常！",Toast.LENGTH_SHORT).show();
            return;
        }
        // A 90 degree display turn matches the 90/270 rotation onPreviewFrame applies to each
        // frame it analyses.
        camera.setDisplayOrientation(90);

        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> list = parameters.getSupportedPreviewSizes();

        Camera.Size s = list.get(0);
        // The preview is 640x480 where the camera supports it, else the camera's first size.
        // onPreviewFrame reads the size back from the parameters, so it follows this value.
        if (list.contains(camera.new Size(Constants.PREVIEW_WIDTH, Constants.PREVIEW_HEIGHT))) {
            parameters.setPreviewSize(Constants.PREVIEW_WIDTH, Constants.PREVIEW_HEIGHT);
        } else {
            parameters.setPreviewSize(s.width, s.height);
        }
        camera.setParameters(parameters);
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        // The callback is attached after startPreview, and every frame from then on reaches
        // onPreviewFrame.
        camera.setPreviewCallback(this);

    }
    private int currentCameraType = -1;

    private Camera openCamera(int type) {

        int frontIndex = -1;
        int backIndex = -1;
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop keeps the last index of each facing, so on a device with two front cameras the
        // higher index is opened.
        for (int cameraIndex = 0; cameraIndex < cameraCount; cameraIndex++) {
            Camera.getCameraInfo(cameraIndex, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                hasFrontCamera = true;
                frontIndex = cameraIndex;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                hasBackCamera = true;
                backIndex = cameraIndex;
            }
        }

        // A missing facing falls back to the other one. Example: type FRONT on a back-only device
        // opens the back camera and sets currentCameraType to BACK, so frames are turned 90 rather
        // than 270 degrees.
        if(type == FRONT && hasFrontCamera){
            currentCameraType = FRONT;
            return Camera.open(frontIndex);
        }else if(type == FRONT && !hasFrontCamera && hasBackCamera){
            currentCameraType = BACK;
            return Camera.open(backIndex);
        }else if(type == BACK && hasBackCamera){
            currentCameraType = BACK;
            return Camera.open(backIndex);
        }else if(type == BACK && !hasBackCamera && hasFrontCamera){
            currentCameraType = FRONT;
            return Camera.open(frontIndex);
        }else{
            // 不存在，请检查设备！！！
            return null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {

            // When the camera already exists, the new surface is attached to it. A null player
            // means permission has not been granted yet, so nothing is opened.
            if (camera != null) {
                camera.setPreviewDisplay(surfaceViewOverlap.getHolder());
            } else if (player != null) {
                // initCamera has run, so this is a return to the screen: reopen the camera that
                // surfaceDestroyed released.
                preview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Runs once the overlay has its size, since startAnimation scales from
        // surfaceFaceOverlap's measured width.
        startAnimation();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {

            camera.stopPreview();
            // The callback is detached before release, so no frame arrives for a released camera.
            // camera is then set to null, so onDestroy will not release it a second time, and
            // surfaceCreated reopens it. hand stays for the reopened preview, and onDestroy
            // removes a pending request.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        if (hand != null) {
            // Drops a queued success message while the preview is gone.
            hand.removeMessages(LIVE_SUCCESS);
        }

    }

    @Override
    protected void onDestroy() {
        // Cleanup: stop and free the sound, interrupt td if it was set, then release the camera.
        super.onDestroy();
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        }
        if (td != null) {

            td.interrupt();
        }

        if (camera != null) {
            camera.stopPreview();
            // The preview callback is cleared before hand is set to null, so no later frame can
            // post through a null handler.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        if (hand != null) {
            // Removes a queued upload request, such as the 2000 ms delayed first one, before the
            // handler reference is dropped.
            hand.removeMessages(RESULT_DATAS);
            hand = null;
        }

        stopAnimation();
    }


    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        //这个方法，一直在循环中获取数据
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream output = new ByteArrayOutputStream(data.length);
        System.out.println("in2");
        // The full frame becomes a quality 100 JPEG first, because BitmapFactory cannot decode raw
        // NV21 bytes. A failed compression skips the frame.
        if (!yuv.compressToJpeg(new Rect(0, 0, width, height), 100, output)) {
            return;
        }
        byte[] bytesTemp = output.toByteArray();
        jpegFrame = bytesTemp;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytesTemp, 0, bytesTemp.length);
        // The front sensor is turned 270 degrees and the back sensor 90 degrees so the face is
        // upright before detection.
        if (currentCameraType == FRONT) {
            bitmapRotated = PicProcessUtils.rotateBitmap(270, bitmap);
        } else {
            bitmapRotated = PicProcessUtils.rotateBitmap(90, bitmap);
        }
        System.out.println("out2");
        ByteArrayOutputStream output2 = new ByteArrayOutputStream();

        // The rotated frame is re-encoded at quality 80 and replaces the earlier JPEG, so
        // detection and the upload use the rotated image.
        bitmapRotated.compress(Bitmap.CompressFormat.JPEG, 80, output2);

        jpegFrame = output2.toByteArray();
        if (flag) {
            if (jpegFrame != null) {
                int  RenlaRel_Result = EwayTek.sharedInstance().eway_Detect(jpegFrame, faceNums);
                // Only a result of 1 captures the frame. Results of 0 or above 1 show the
                // move-into-frame prompt, and a negative result leaves the text unchanged.
                if (RenlaRel_Result == 1) {
                    //界面中的显示效果
                    flag = false;
                    mTextInfo.setText("人脸识别过程中，请保持人脸位置");
                    base64Img = Base64.encodeToString(jpegFrame, Base64.NO_WRAP);
                    // The first capture is sent after 2000 ms and later captures are sent at once;
                    // isFirst is never reset within this activity.
                    if (isFirst) {
                        isFirst = false;
                        hand.sendEmptyMessageDelayed(RESULT_DATAS, 2000);
                    } else {
                        hand.sendEmptyMessage(RESULT_DATAS);
                    }
                } else if (RenlaRel_Result == 0) {
                    mTextInfo.setText("请将脸部移到方框内");
                } else if (RenlaRel_Result > 1) {
                    mTextInfo.setText("请将脸部移到方框内");
                }
            }

        }
    }

    /**
     * Distinct message codes shared by onPreviewFrame, the handler and surfaceDestroyed/onDestroy.
     */
    private static final int LIVE_SUCCESS = 2222;
    private static final int FACE_FAILED = 3333;
    private static final int RESULT_DATAS = 1111;

    private boolean isFirst = true;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. Messages
     * from onPreviewFrame and the handler passed to faceDetect are therefore handled there.
     */
    public Handler hand = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FACE_FAILED:
                    showNormalDialog("消息", "人脸检测失败，请重试");

                    break;
                case RESULT_DATAS:

                    if(!TextUtils.isEmpty(base64Img)){
                        // The handler goes with the request; a LIVE_SUCCESS message handled here
                        // must carry a LivenessRespone in obj, since it is cast without a check.
                        AuthenticationHttp.getInstance().faceDetect(base64Img,hand);


                    }

                    break;
                case LIVE_SUCCESS:
                    stopAnimation();
                    LivenessRespone respone = (LivenessRespone) msg.obj;
                    // The scan line stops before the result goes to the web page. The camera keeps
                    // running, but flag stays false.
                    liveSuccess(respone);

                    break;
            }
        }
    };


    public  boolean isCameraUseable()
    {
        boolean canUse = true;
        Camera mCamera = null;
        try
        {
            // Camera.open() with no index opens the first back-facing camera and returns null if
            // there is none. The null then fails in getParameters and is reported as false.
            mCamera = Camera.open();
            Camera.Parameters mParameters;
            mParameters = mCamera.getParameters();
            mCamera.setParameters(mParameters);
        }
        catch (Exception e)
        {
            canUse = false;
        }
        if (mCamera != null)
        {
            // The test camera is released in every case, so preview can open a camera afterwards.
            mCamera.release();
        }
        return canUse;
    }
}
