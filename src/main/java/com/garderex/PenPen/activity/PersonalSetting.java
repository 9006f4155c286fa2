/*
 * Shows the signed-in user's avatar, nickname and mobile number, and lets the user replace the
 * avatar with a camera shot or a gallery pick. A tap on the avatar row opens a chooser, and each
 * choice starts an activity for a result. onActivityResult routes the result by request code: it
 * sends the image to a crop activity when Tools.hasCropApp() is true, otherwise it only displays
 * the local file. A cropped bitmap is saved under the number-based file name, uploaded as an
 * AVFile, and its URL is stored on the user. Progress is shown and hidden through mHandler, and
 * hiding it re-runs init so the screen shows the saved user fields.
 */
package com.garderex.PenPen.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.ProgressCallback;
import com.avos.avoscloud.SaveCallback;
import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.R;
import com.garderex.PenPen.utils.AsyncBitmapLoader;
import com.garderex.PenPen.utils.CameraUtils;
import com.garderex.PenPen.utils.MyProgressDialog;
import com.garderex.PenPen.utils.MyToast;
import com.garderex.PenPen.utils.Tools;
import com.garderex.PenPen.viewflow.CircleImageView;
import com.wangjie.imageloadersample.imageloader.ImageLoader;

import java.io.File;
import java.io.IOException;

public class PersonalSetting extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "PersonalSetting";
    /**
     * These three request codes tell onActivityResult which activity returned: gallery pick,
     * camera capture, or crop (RESULT_REQUEST_CODE).
     */
    private static final int IMAGE_REQUEST_CODE = 0;
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int RESULT_REQUEST_CODE = 2;
    /**
     * These message codes for mHandler let the upload callbacks show and hide the progress dialog
     * through the handler.
     */
    private static final int PROGRESS_SHOW = 0;
    private static final int PROGRESS_HIDE = 1;
    private Context context;
    private CircleImageView avatarView;
    private ImageView avatarBgView;
    private TextView nameView,numberView;
    private LinearLayout modifyView;
    /**
     * init sets this from the user's mobile number, and getImageFileName builds the local avatar
     * file name from it, so init must run before any capture or crop result is handled.
     */
    private String number;
    /**
     * init and updateLoadImage both set this URL, and bigimage reads it to load the enlarged
     * avatar.
     */
    private String imageUrl;
    private MyProgressDialog mDialog;
    /**
     * The handler is created in onCreate on the main thread, so messages sent from upload
     * callbacks are handled there and can touch the dialog and views.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personality_info);
        context = this;
        ImageView cancel = (ImageView) findViewById(R.id.left_icon);
        cancel.setImageResource(R.drawable.cancel);
        findViewById(R.id.right_title).setVisibility(View.GONE);
        findViewById(R.id.right_icon).setVisibility(View.GONE);

        TextView titleTV = (TextView) findViewById(R.id.title);
        titleTV.setText(getString(R.string.personal_title));

        // The avatar row opens the camera/album chooser, and a tap on the avatar_bg overlay hides
        // it again (see onClick).
        findViewById(R.id.personal_avatar).setOnClickListener(this);
        avatarView = (CircleImageView) findViewById(R.id.avatar);
        avatarBgView = (ImageView)findViewById(R.id.avatar_bg);
        avatarBgView.setOnClickListener(this);

        // The name and number rows share one row layout, so the same child ids are configured in
        // each; only the label and click target differ.
        LinearLayout nameRow = (LinearLayout) findViewById(R.id.personal_name);
        nameRow.findViewById(R.id.right_icon_layout).setVisibility(View.VISIBLE);
        nameRow.findViewById(R.id.icon).setVisibility(View.GONE);
        nameRow.findViewById(R.id.right_icon).setVisibility(View.VISIBLE);

        TextView nameLabel = (TextView) nameRow.findViewById(R.id.text);
        nameLabel.setText(getString(R.string.personal_name));
        this.nameView = (TextView) nameRow.findViewById(R.id.right_text);
        nameRow.setOnClickListener(this);

        LinearLayout numberRow = (LinearLayout) findViewById(R.id.personal_number);
        numberRow.findViewById(R.id.right_icon_layout).setVisibility(View.VISIBLE);
        numberRow.findViewById(R.id.icon).setVisibility(View.GONE);
        numberRow.findViewById(R.id.right_icon).setVisibility(View.VISIBLE);
        TextView numberLabel = (TextView) numberRow.findViewById(R.id.text);
        numberLabel.setText(getString(R.string.personal_number));
        this.numberView = (TextView) numberRow.findViewById(R.id.right_text);
        numberRow.setOnClickListener(this);

        // PROGRESS_SHOW opens the dialog. PROGRESS_HIDE closes it and calls init, so the views
        // reload from the current user, including a newly stored imageUrl.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case PROGRESS_SHOW:
                        mDialog.show();
                        break;
                    case PROGRESS_HIDE:
                        mDialog.dismiss();
                        init();
                        break;
                    default:
                        break;
                }
            }
        };
        // The dialog is created after the handler, which is safe because the handler only touches
        // mDialog when a message arrives, after onCreate has returned.
        mDialog = new MyProgressDialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // init runs on each resume, so values changed in ModifyName or ModifyNumber appear when
        // the user returns here.
        init();
    }

    private void init() {
        // If there is no current user, nothing is loaded and the views keep their layout defaults.
        AVUser currentUser = AVUser.getCurrentUser();
        if (currentUser != null) {
            imageUrl = currentUser.getString("imageUrl");
            // A null URL or one of five characters or fewer is skipped, and the avatar keeps what
            // it already shows; a failed load falls back to the default friend icon.
            if (imageUrl != null && imageUrl.length() > 5) {
                AsyncBitmapLoader.getInstance().loadBitmapEx(avatarView, imageUrl,
                        new AsyncBitmapLoader.ImageCallBack() {
                            @Override
                            public void imageLoad(ImageView imageView, Bitmap bm) {
                                if (bm != null) {
                                    imageView.setImageBitmap(bm);
                                } else {
                                    imageView.setImageResource(R.drawable.friend_icon_default);
                                }
                            }
                        });
            }
            String name = currentUser.getString("nickname");
            // An empty nickname or number leaves the existing text in place instead of clearing
            // it.
            if (!TextUtils.isEmpty(name)) {
                nameView.setText(name);
            }
            // This also sets the base of the local avatar file name used by the camera, crop and
            // upload steps.
            number = currentUser.getMobilePhoneNumber();
            if (!TextUtils.isEmpty(number)) {
                numberView.setText(number);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.personal_avatar:
                // 弹出系统对话框
                String[] strings = {
                        getString(R.string.personal_choose_from_camera),
                        getString(R.string.personal_choose_from_album)
                };
                new AlertDialog.Builder(this).setTitle(getString(R.string.personal_list_title))
                        .setItems(strings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The which index follows the order of strings above: 0 is the
                                // camera entry, 1 is the album entry.
                                switch (which) {
                                    case 0:
                                        Intent intentFromCapture = new Intent(
                                                android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                        // 判断存储卡是否可以用，可用存在SDCard中
                                        if (Tools.hasSdcard()) {
                                            // The camera writes to base path plus number.jpg, and
                                            // the CAMERA_REQUEST_CODE branch rebuilds that same
                                            // path. Without an SD card no EXTRA_OUTPUT is set.
                                            intentFromCapture.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                                                    Uri.fromFile(new File(Tools.getImageBasePath(), getImageFileName())));
                                        }
                                        startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
                                        break;
                                    case 1:
                                        Intent intentFromGallery = new Intent();
                                        intentFromGallery.setType("image/*"); // 设置文件类型
                                        intentFromGallery
                                                .setAction(Intent.ACTION_GET_CONTENT);
                                        startActivityForResult(intentFromGallery,
                                                IMAGE_REQUEST_CODE);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.common_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                break;
            case R.id.personal_name:
                startActivity(new Intent(this, ModifyName.class));
                break;
            case R.id.personal_number:
                startActivity(new Intent(this, ModifyNumber.class));
                break;
            case R.id.avatar_bg:
                // This hides the full-size overlay that bigimage made visible.
                avatarBgView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancel returns early; any other result code goes on to the request-code switch.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case IMAGE_REQUEST_CODE:
                Uri uri = data.getData();
                String path;
                // On API 19 and later a document URI is first resolved to a file path by
                // Tools.getPath, and the cropper then gets a file URI. Other URIs go to the
                // cropper as they are, or are resolved with CameraUtils when no crop app exists.
                if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
                    path = Tools.getPath(context, uri);
                    if (Tools.hasCropApp()) {
                        startPhotoZoom(Uri.fromFile(new File(path)));
                    } else {
                        getImageToView(path);
                    }
                } else {
                    if (Tools.hasCropApp()) {
                        startPhotoZoom(uri);
                    } else {
                        path = CameraUtils.getCameraPath(this, uri);
                        getImageToView(path);
                    }
                }
                break;
            case CAMERA_REQUEST_CODE:
                // The file is found again by recomputing getImageFileName, so number must be
                // unchanged between starting the camera and handling its result.
                if (Tools.hasSdcard()) {
                    Log.i(TAG, "new file path:" + Tools.getImageBasePath() + "/" + getImageFileName());
                    File tempFile = new File(Tools.getImageBasePath(), getImageFileName());
                    if (Tools.hasCropApp()) {
                        startPhotoZoom(Uri.fromFile(tempFile));
                    } else {
                        // With no crop app the captured photo is only displayed; no save or upload
                        // happens on this path.
                        getImageToView(Tools.getImageBasePath() + "/" + getImageFileName());
                    }
                } else {
                    Toast.makeText(PpApplication.getInstance().getApplicationContext(), "请插入SD卡",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case RESULT_REQUEST_CODE:
                // The crop result carries its bitmap in the extras; see getImageToView(Intent).
                if (data != null) {
                    getImageToView(data);
                }
                break;
        }
    }

    /**
     * Displays a local image file in the avatar view through ImageLoader, ignoring empty paths. It
     * neither saves nor uploads, so the server avatar stays as it was.
     */
    private void getImageToView(String path) {
        if (!TextUtils.isEmpty(path)) {
            Log.i(TAG, "getImageToView path:" + path);
            ImageLoader.getInstances().displayImage(path, avatarView,
                    new ImageLoader.OnImageLoaderListener() {

                        @Override
                        public void onProgressImageLoader(ImageView imageView, int loadedBytes,
                                int totalBytes) {
                        }

                        @Override
                        public void onFinishedImageLoader(ImageView imageView, Bitmap bitmap) {
                            Log.d(TAG, "loading picture finish");
                        }
                    });
        }
    }

    /**
     * 调用安装了的第三方的图片剪切功能
     *
     * @param uri
     */
    public void startPhotoZoom(Uri uri) {
        // The crop intent asks for a square (aspect 1:1) output of 340 by 340 pixels. With
        // return-data true the bitmap comes back in the "data" extra, which getImageToView(Intent)
        // reads.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 340);
        intent.putExtra("outputY", 340);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, RESULT_REQUEST_CODE);
    }

    /**
     * 
     * 取得裁剪后的图片
     * 
     * @param data
     */
    private void getImageToView(Intent data) {
        Bundle extras = data.getExtras();
        // A result without extras is ignored, so no save, progress or upload happens.
        if (extras != null) {
            Log.i(TAG, "getImageToView data:" + data.toString() + " extras:" + extras.toString());
            Bitmap bitmap = extras.getParcelable("data");
            // The bitmap must be saved before the upload, because updateLoadImage reads the same
            // base path and number.jpg file from disk rather than the in-memory bitmap.
            Tools.saveBitmap(bitmap, getImageFileName());
            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            avatarView.setImageDrawable(drawable);
            // The dialog shown here is hidden by a PROGRESS_HIDE message sent from every callback
            // and catch branch of updateLoadImage.
            mHandler.sendEmptyMessage(PROGRESS_SHOW);
            updateLoadImage(AVUser.getCurrentUser());
        }
    }

    /**
     * Uploads in two steps: first the local avatar file goes up as an AVFile named after the
     * user's object id; only on success is the file URL put into the user's "imageUrl" field and
     * the user saved. A failure in either step ends with PROGRESS_HIDE, and the user-save step
     * also shows a main-thread toast.
     */
    private void updateLoadImage(final AVUser user) {
        Log.i(TAG, "updateLoadImage file:" + Tools.getImageBasePath());
        try {
            // A null user makes getObjectId throw the NullPointerException caught below; a problem
            // with the local file surfaces as the caught IOException.
            final AVFile file = AVFile.withAbsoluteLocalPath(getNetFileName(user.getObjectId()),
                    Tools.getImageBasePath() + "/" + getImageFileName());
            file.saveInBackground(new SaveCallback() {

                @Override
                public void done(AVException e) {
                    if (e != null) {
                        Log.e(TAG, "update fail:" + e.getMessage());
                        mHandler.sendEmptyMessage(PROGRESS_HIDE);
                    } else {
                        Log.i(TAG, "net file path:" + file.getUrl());
                        Log.i(TAG, "update userimage penpenName:" + user.getString("name") + " phone:"
                                + user.getUsername());
                        // The field is updated before the user save finishes, so bigimage uses the
                        // new URL even if that save fails.
                        imageUrl = file.getUrl();
                        user.put("imageUrl", file.getUrl());
                        user.saveInBackground(new SaveCallback() {

                            @Override
                            public void done(AVException e) {
                                if (e != null) {
                                    Log.e(TAG, "save fail e:" + e.getMessage());
                                    MyToast.showInMainThread(TAG, getString(R.string.toast_upload_fail));
                                } else {
                                    Log.i(TAG, "update user image succ path:"
                                            + user.getString("imageUrl"));
                                    MyToast.showInMainThread(TAG, getString(R.string.toast_upload_sucess));
                                }
                                mHandler.sendEmptyMessage(PROGRESS_HIDE);
                            }
                        });
                    }

                }
            }, new ProgressCallback() {

                @Override
                public void done(Integer percentDone) {
                    Log.e(TAG, "uploading: " + percentDone);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "update fail IOException: " + e);
            mHandler.sendEmptyMessage(PROGRESS_HIDE);
        } catch (NullPointerException npe) {
            Log.e(TAG, "update fail nullpoint" + npe);
            Toast.makeText(context, "头像上传失败", Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessage(PROGRESS_HIDE);
        }
    }

    /**
     * For uid "abc" this returns "User-Avatar-abc.jpg"; a user's name stays the same between
     * uploads.
     */
    private String getNetFileName(String uid) {
        return "User-Avatar-" + uid + ".jpg";
    }

    /**
     * For number "12345" this returns "12345.jpg". The same name is used for the camera output,
     * the saved crop and the upload source, so all three steps refer to one file.
     */
    private String getImageFileName() {
        return number + ".jpg";
    }

    /**
     * Makes the overlay visible and, when imageUrl passes the same length check as init, loads it
     * scaled by getSmallBitmap to the display's width and height. The sizes are read first into
     * final locals because the callback needs them. If the load yields no bitmap, the overlay
     * keeps its previous image.
     */
    public void bigimage(View view) {
        avatarBgView.setVisibility(View.VISIBLE);
        WindowManager wm = getWindowManager();
        final int width = wm.getDefaultDisplay().getWidth();
        final int height = wm.getDefaultDisplay().getHeight();
        if (imageUrl != null && imageUrl.length() > 5) {
            AsyncBitmapLoader.getInstance().loadBitmapEx(avatarBgView, imageUrl,
                    new AsyncBitmapLoader.ImageCallBack() {
                        @Override
                        public void imageLoad(ImageView imageView, Bitmap bm) {
                            if (bm != null) {
                                imageView.setImageBitmap(AsyncBitmapLoader.getInstance()
                                        .getSmallBitmap(bm, width, height));
                            }
                        }
                    });
        }
    }
}
