/*
 * DCloud feature with three methods the web side can call, each storing the calling webview in the
 * static mWebview. captureImage starts LivenessActivity with the callback id and camera id taken
 * from the arguments. finishCapture finishes whatever LivenessActivity.instance currently holds.
 * captureOcr starts OCRActivity for the front of an ID card.
 */
package com.renlarel.webapp.plugins.face;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.renlarel.webapp.plugins.face.ocr.OCRActivity;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import org.json.JSONArray;

public class FacePlugin extends StandardFeature {

	private String updateID;
	public static IWebview mWebview;

	@Override
	public void onStart(Context context, Bundle savedInstanceState, String[] pNicknames) {
	}

	/*
	静默活体
	* */
	public void captureImage(final IWebview webview, JSONArray args){

		mWebview = webview;
		startLivenessActivity(webview, args);

	}

	private void startLivenessActivity(final IWebview webview, JSONArray args) {
		// org.json's optString gives "" and optInt gives 0 when an index is missing, so absent
		// arguments never throw here.
		String callbackID = args.optString(0);

		int cameraid = args.optInt(1);		//相机标识


		Intent intent = new Intent(webview.getActivity(), LivenessActivity.class);
		intent.putExtra("CallBackID" , callbackID);
		intent.putExtra("CAMERA_ID",cameraid);
		webview.getActivity().startActivity(intent);
		Log.d("FacePlugin:","调起");
	}

	public void finishCapture(final IWebview webview, JSONArray args){
		mWebview = webview;
		Log.d("FacePlugin:","关闭");
		// Works on the static instance, so it finishes whichever LivenessActivity most recently
		// set that field.
		LivenessActivity.instance.finish();
	}

	/*
	* OCR识别
	* */
	public void captureOcr(final IWebview webview, JSONArray args){
		mWebview = webview;
		String callbackID = args.optString(0);
		//跳转到识别界面activity
		Intent intent = new Intent(webview.getActivity(), OCRActivity.class);

		// The content type is fixed here, so this method always opens the front-side ID card mode.
		intent.putExtra("contentType", "IDCardFront");
		intent.putExtra("CallBackID" , callbackID);

		webview.getActivity().startActivity(intent);
	}

}
