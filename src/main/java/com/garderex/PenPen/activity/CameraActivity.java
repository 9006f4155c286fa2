/*
 * Lets the user pick a chat picture with the camera or from the gallery, and returns its file path
 * to the caller. camera and album start the system capture or content picker with different
 * request codes. onActivityResult turns the reply into a path, puts it in the "path" extra with
 * RESULT_OK, and always finishes. If no path results, no result is set, so the caller gets the
 * activity's default RESULT_CANCELED.
 */
package com.garderex.PenPen.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.R;
import com.garderex.PenPen.utils.CameraUtils;
import com.garderex.PenPen.utils.Tools;

import java.io.File;

/**
 * 聊天发图片：拍照或从相册选择，选好的图片路径放在结果的 "path" 中返回；取消时返回 RESULT_CANCELED。
 */
public class CameraActivity extends BaseActivity {
    private static final String TAG = "CameraActivity";

    private static final int IMAGE_REQUEST_CODE = 0;
    private static final int CAMERA_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);
    }

    /**
     * 拍照：有SD卡时相机写入固定文件，onActivityResult 读回同一路径
     */
    public void camera(View view) {
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture target is a fixed name per phone number under the image base path.
        // onActivityResult rebuilds the same path, so both must use getImageFileName.
        if (Tools.hasSdcard()) {
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(Tools.getImageBasePath(), getImageFileName())));
        }
        startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
    }

    public void album(View view) {
        Intent intentFromGallery = new Intent();
        intentFromGallery.setType("image/*"); // 设置文件类型
        intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
    }

    public void cancel(View view) {
        finish();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path = null;
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case CAMERA_REQUEST_CODE:
                    // Without an SD card the camera had no output file, so no path is produced and
                    // the screen finishes without a result.
                    if (Tools.hasSdcard()) {
                        path = Tools.getImageBasePath() + "/" + getImageFileName();
                    } else {
                        Toast.makeText(PpApplication.getInstance().getApplicationContext(), "请插入SD卡", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case IMAGE_REQUEST_CODE:
                    // For gallery picks, document URIs (API 19 and up) are resolved by
                    // Tools.getPath and other URIs by CameraUtils.getCameraPath. An empty result
                    // shows a retry message and sets no result.
                    Uri uri = data.getData();
                    if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(this, uri)) {
                        path = Tools.getPath(this, uri);
                    } else {
                        path = CameraUtils.getCameraPath(this, uri);
                    }
                    if (TextUtils.isEmpty(path)) {
                        Toast.makeText(this, "选择图片异常，请重试", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }

        Log.i(TAG, "picture path:" + path);
        if (!TextUtils.isEmpty(path)) {
            Intent intent = new Intent();
            intent.putExtra("path", path);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Including the phone number keeps the temporary file separate per account. Each new photo for
     * the same account overwrites the previous one.
     */
    private String getImageFileName() {
        return "Chat-Pic-Temp-File-" + (PpApplication.getInstance().getPhone()) + ".jpg";
    }
}
