/*
 * Screen for creating a topic group: the user enters a title, picks public or private in a two-way
 * selector, can take or pick a background image, then saves a new group record to the cloud.
 * Chosen images pass through onActivityResult, are processed into mUploadPath and previewed in
 * bgImageView. next() saves the group first. Only after that succeeds does it upload the image
 * under a name built from the new objectId and write the image URL back onto the same group. A
 * main-thread Handler shows and hides the progress dialog that next() creates.
 */
package com.garderex.PenPen.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.ProgressCallback;
import com.avos.avoscloud.SaveCallback;
import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.R;
import com.garderex.PenPen.contact.PpGroup;
import com.garderex.PenPen.manager.GroupManager;
import com.garderex.PenPen.manager.LctManager;
import com.garderex.PenPen.utils.AsyncBitmapLoader;
import com.garderex.PenPen.utils.CameraUtils;
import com.garderex.PenPen.utils.MyProgressDialog;
import com.garderex.PenPen.utils.MyToast;
import com.garderex.PenPen.utils.SelectorHorizontal;
import com.garderex.PenPen.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CreateTopic extends BaseActivity {
    private static final String TAG = "CreateTopic";
    /**
     * Message codes handled by mHandler; PROGRESS_SHOW needs mDialog to be set first, which next()
     * does before sending it.
     */
    private static final int PROGRESS_SHOW = 0;
    private static final int PROGRESS_HIDE = 1;
    private static final int RESULT_REQUEST_CODE = 1;
    private static final int IMAGE_REQUEST_CODE = 0;
    private static final int CAMERA_REQUEST_CODE = 2;
    private Context context;
    /**
     * Path of the processed image to upload as the group background; while it is null or empty,
     * next() skips the upload.
     */
    private String mUploadPath;
    /**
     * Camera output location set by camera(); getImageToView reads it when it is given no intent.
     */
    private Uri photoUri;
    private String mState;
    private EditText editText;
    /**
     * Starts as public to match the selector's first position, and is saved as the group's publish
     * flag.
     */
    private boolean isPublic = true;
    private Handler mHandler;
    private MyProgressDialog mDialog;
    private ImageView bgImageView;
    private TextView topicTextView;
    private String groupName;

    /**
     * Sets up the header bar, the visibility selector and the title field, then builds the
     * handler; mHandler must exist before next() runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_topic);
        context = this;

        ImageView leftImageView = (ImageView) findViewById(R.id.left_icon);
        leftImageView.setImageResource(R.drawable.back);

        TextView rightView = (TextView) findViewById(R.id.right_title);
        rightView.setText(getString(R.string.next));

        View rightIcon = findViewById(R.id.right_icon);
        rightIcon.setVisibility(View.GONE);

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getString(R.string.topic_create_title));

        bgImageView = (ImageView) findViewById(R.id.topic_img);
        topicTextView = (TextView) findViewById(R.id.topic_title);

        setSelector();
        editText = (EditText) findViewById(R.id.topic_title);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

        // show the soft keyboard after a short delay
        Timer timer = new Timer();
        // Runs once on the Timer's own thread rather than the main thread.
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager) editText.getContext().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, 0);
            }
        }, 998);

      // Created on the main thread, so it is bound to the main looper; the save callback posts
      // PROGRESS_HIDE here so the dialog is touched on the UI thread.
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

                      break;
              }
          }
      };
    }

    /**
     * Fills the two-option selector with the open and private labels; position 0 sets isPublic
     * true, position 1 sets it false, and any other position leaves it unchanged.
     */
    private void setSelector() {
        SelectorHorizontal sh = (SelectorHorizontal) findViewById(R.id.Selector);
        List<String> names = Arrays.asList(getString(R.string.topic_open), getString(R.string.topic_privete));
        sh.setNames(names);
        sh.setSum(2);

        sh.initView(this);
        sh.setOnSelectorHorizontalListener(new SelectorHorizontal.OnSelectorHorizontalListener() {

            @Override
            public void onClick(int position) {
                switch (position) {
                    case 0:
                        isPublic = true;
                        break;

                    case 1:
                        isPublic = false;
                        break;
                }
            }
        });
    }

    /**
     * Launches the camera; with external storage present the photo is written to the per-phone
     * temp file, which onActivityResult later finds by rebuilding the same path.
     */
    public void camera(View view) {
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Without storage no output file is given, and photoUri keeps its previous value.
        if (Tools.hasSdcard()) {
            File file = new File(Tools.getImageBasePath(), getImageFileName());
            photoUri = Uri.fromFile(file);
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        }

        startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
    }

    /**
     * Lets any app that can return an image answer ACTION_GET_CONTENT; the returned URI is
     * resolved to a file path under IMAGE_REQUEST_CODE.
     */
    public void album(View view) {
        Intent intentFromGallery = new Intent();
        intentFromGallery.setType("image/*"); // 设置文件类型
        intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
    }

    /**
     * The title is trimmed first, so a whitespace-only title counts as empty and only shows a
     * toast; when no user is logged in nothing happens.
     */
    @Override
    public void next(View view) {
        groupName = topicTextView.getText().toString().trim();

        if (TextUtils.isEmpty(groupName)) {
            Toast.makeText(this, getString(R.string.toast_topic_title_not_empty), Toast.LENGTH_SHORT).show();
        }
        else {
            final AVUser user = AVUser.getCurrentUser();
            if (user != null) {
                if (mDialog != null) {
                    mDialog = null;
                }
                // A fresh dialog is made on every attempt, so the handler shows and later
                // dismisses the one that belongs to this save.
                mDialog = new MyProgressDialog(CreateTopic.this);
                mHandler.sendEmptyMessage(PROGRESS_SHOW);

                // Latitude and longitude are read from LctManager.Pos after each getMyLocation
                // call and stored together as the group's location point.
                LctManager.getMyLocation();
                double lat = LctManager.Pos.lat;
                LctManager.getMyLocation();
                double lon = LctManager.Pos.lon;
                AVGeoPoint point = new AVGeoPoint(lat, lon);

                // In the group record the creator's objectId is both ownerId and the single
                // initial entry of the member list "m".
                final AVObject avObject = new AVObject("AVOSRealtimeGroups");
                avObject.put("groupName", groupName);
                List<String> memberList = new ArrayList<>();
                memberList.add(user.getObjectId());
                avObject.addAll("m", memberList);

                avObject.put("location", point);
                avObject.put("publish", isPublic);
                avObject.put("ownerId", user.getObjectId());
                // Runs after the server save returns; on success the objectId is known, and the
                // follow-up screen, the broadcast and the image file name all need it. The dialog
                // is hidden on both outcomes.
                avObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e != null) {
                            Log.e(TAG, "save fail e:" + e.getMessage());
                            MyToast.showInMainThread(TAG, getString(R.string.toast_upload_fail));
                        }
                        else {
                            Log.i(TAG, "update user image succ path:");
                            MyToast.showInMainThread(TAG, getString(R.string.toast_upload_sucess));
                            // The saved object is wrapped and cached in GroupManager so
                            // updateLoadImage can look it up by id.
                            PpGroup newPpGroup = new PpGroup(avObject);
                            GroupManager.getInstance().addPpGroup(newPpGroup);

                            // Hands the new id to the member-adding screen, then closes this one.
                            Intent intent = new Intent(CreateTopic.this, TopicAddMembersActivity.class);
                            intent.putExtra("isNewTopic", true);
                            intent.putExtra("groupId", avObject.getObjectId());
                            startActivity(intent);

                            finish();

                            // A broadcast with cfgType 1 and the group id informs receivers of the
                            // topicConfig action; updateLoadImage sends the same broadcast again
                            // once the image URL is saved.
                            Intent configIntent = new Intent();
                            configIntent.putExtra("groupId", avObject.getObjectId());
                            configIntent.putExtra("cfgType", 1);
                            configIntent.setAction("com.garderex.PenPen.topicConfig");
                            sendBroadcast(configIntent);

                            // The image upload needs the objectId, so it can only start after the
                            // save succeeds.
                            if (!TextUtils.isEmpty(mUploadPath))
                                updateLoadImage(avObject.getObjectId());
                        }
                        mHandler.sendEmptyMessage(PROGRESS_HIDE);
                    }
                });
            }
        }
    }

    /**
     * Cancelled results skip all processing but still reach super; TargetApi covers the
     * DocumentsContract call, which the SDK_INT check guards.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String path = null;
        if (resultCode != RESULT_CANCELED)
            switch (requestCode) {
                case CAMERA_REQUEST_CODE:
                    // Rebuilds the path that camera() passed as EXTRA_OUTPUT; saveMaxImage returns
                    // the path of the processed copy, which becomes both the upload source and the
                    // preview.
                    if (Tools.hasSdcard()) {
                        Log.i(TAG, "new file path:" + Tools.getImageBasePath() + "/" + getImageFileName());

                        mUploadPath = AsyncBitmapLoader.saveMaxImage(Tools.getImageBasePath() + "/" + getImageFileName());
                        setToImageView(mUploadPath);
                    } else {
                        Toast.makeText(PpApplication.getInstance().getApplicationContext(), "请插入SD卡", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case RESULT_REQUEST_CODE:
                    if (data != null) {
                        getImageToView(data);
                    }
                    break;

                case IMAGE_REQUEST_CODE:
                    Uri uri = data.getData();
                    // From API 19 a picker may return a document URI, which needs Tools.getPath;
                    // other URIs go through CameraUtils.getCameraPath.
                    if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)){
                        path = Tools.getPath(context, uri);
                    } else {
                        path = CameraUtils.getCameraPath(this, uri);
                    }

                    // The processed copy is kept for upload while the preview reads the original
                    // path; an empty path leaves mUploadPath untouched and shows an error toast.
                    if (!TextUtils.isEmpty(path)) {
                        mUploadPath = AsyncBitmapLoader.saveMaxImage(path);
                        setToImageView(path);
                    }
                    else {
                        MyToast.showInMainThread(TAG, "选择图片异常，请重试");
                    }

                    break;

                default:
                    break;
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fixed per phone number, so each new image overwrites the same temp file; a phone of 123
     * gives Topic-BG-Temp-File-123.jpg.
     */
    private String getImageFileName() {
        return "Topic-BG-Temp-File-" + (PpApplication.getInstance().getPhone()) + ".jpg";
    }

    /**
     * A bitmap in the "data" extra is used first; otherwise the intent's URI is loaded through
     * MediaStore. The bitmap is saved under the temp file name, processed by saveMaxImage and
     * shown, but mUploadPath is not changed here.
     */
    private void getImageToView(Intent data) {
        Bitmap bitmap = null;
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                Log.i(TAG, "getImageToView data:" + data.toString() + " extras:" + extras.toString());
                bitmap = extras.getParcelable("data");
            } else {
                Uri uri = data.getData();
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                } catch (IOException e) {
                    Log.d(TAG, "use uri to get photo fail");
                    e.printStackTrace();
                }
            }
        } else {
            // Without an intent, falls back to the camera output URI recorded by camera().
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
            } catch (IOException e) {
                Log.d(TAG, "use uri to get photo fail");
                e.printStackTrace();
            }
        }

        String path = Tools.saveBitmap(bitmap, getImageFileName());
        setToImageView(AsyncBitmapLoader.saveMaxImage(path));
    }

    /**
     * Decodes the file for a square target as wide as the screen, for example 1080 by 1080 on a
     * 1080-pixel-wide display; if decoding yields null, the previous image stays.
     */
    private void setToImageView(String path) {
        int w,h;
        WindowManager wm = getWindowManager();
        w = wm.getDefaultDisplay().getWidth();
        h = w;
        Bitmap bitmap = AsyncBitmapLoader.getInstance().getSmallBitmap(AsyncBitmapLoader.getLoacalBitmap(path), w, h);

        if (bitmap != null) {
            bgImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Uploads mUploadPath as the group avatar, then stores its URL on the cached group and saves
     * that record, broadcasting a topicConfig update when this second save succeeds. finish() is
     * called right after the upload starts, without waiting for the callbacks.
     */
    private void updateLoadImage(String objectId) {
        Log.i(TAG, "updateLoadImage file:" + Tools.getImageBasePath());
        try {
            final AVFile file = AVFile.withAbsoluteLocalPath(getNetFileName(objectId), mUploadPath);
            file.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e != null) {
                        Log.e(TAG, "update fail:" + e.getMessage());
                        mHandler.sendEmptyMessage(PROGRESS_HIDE);
                    } else {
                        Log.i(TAG, "net file path:" + file.getUrl());
                        Log.i(TAG, "update userimage penpenName:" + objectId);
                        final String path = file.getUrl();

                        // Depends on next() having added this group to GroupManager before calling
                        // this method.
                        PpGroup group = GroupManager.getInstance().getPpGroupById(objectId);
                        group.getAVObject().put("imageUrl", path);
                        group.getAVObject().saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e == null) {
                                    Intent intent = new Intent();
                                    intent.putExtra("groupId", objectId);
                                    intent.putExtra("cfgType", 1);
                                    intent.setAction("com.garderex.PenPen.topicConfig");
                                    sendBroadcast(intent);
                                } else {
                                    MyToast.showInMainThread(TAG, "保存群组失败");
                                }
                            }
                        });
                    }
                }
            }, new ProgressCallback() {
                // Upload progress is only logged.
                @Override
                public void done(Integer percentDone) {
                    Log.e(TAG, "uploading: " + percentDone);
                }
            });

            finish();
        } catch (IOException e) {
            e.printStackTrace();

            Log.e(TAG, "update fail IOException: " + e);
            mHandler.sendEmptyMessage(PROGRESS_HIDE);
        }
    }

    /**
     * Remote name derived from the group id, so objectId abc gives Group-Avatar-abc.jpg and each
     * group gets its own file name.
     */
    private String getNetFileName(String objectId) {
        return "Group-Avatar-" + objectId + ".jpg";
    }
}
