/*
 * Registers a new account for the phone number passed in the "phone" intent extra, using a
 * nickname and an avatar picked from the gallery or the camera and, if a crop app exists, cropped
 * to a square. The chosen picture is always stored locally as the phone-based file name from
 * getImageFileName, which is the file that updateLoadImage later uploads. confirm runs a chain of
 * cloud callbacks: sign up, or log in when the number exists; upload the avatar; save its URL on
 * the user; follow a fixed account; refresh contacts. The callbacks post message codes to handler
 * for toasts and the progress dialog. Every branch after a successful sign-up or log-in ends in
 * gotoMain. Only a failed sign-up or log-in keeps the user on this screen.
 */
package com.garderex.PenPen.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FollowCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.ProgressCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.SignUpCallback;
import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.R;
import com.garderex.PenPen.chat.ChatSession;
import com.garderex.PenPen.manager.ContactManager;
import com.garderex.PenPen.utils.CameraUtils;
import com.garderex.PenPen.utils.MyToast;
import com.garderex.PenPen.utils.Tools;
import com.garderex.PenPen.viewflow.CircleImageView;
import com.wangjie.imageloadersample.imageloader.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class Register extends BaseActivity {
    /* 请求识别码 */
    private static final int IMAGE_REQUEST_CODE = 0; //打开本地相册标识符
    /**
     * IMAGE_REQUEST_CODE (0) and CAMERA_REQUEST_CODE (1) are also the positions of the two entries
     * in items, because showDialog compares the tapped index directly with these codes;
     * renumbering them or reordering items would swap the two actions.
     */
    private static final int CAMERA_REQUEST_CODE = 1; //拍照标识符
    private static final int RESULT_REQUEST_CODE = 2; //裁剪图片标识符

    /**
     * Message codes for handler, which is created in onCreate and so runs on the main thread; the
     * cloud callbacks post these instead of touching the dialog or showing toasts themselves.
     */
    private static final int MSG_REGISTER_FIAL = 0;
    private static final int MSG_REGISTERING = 1;
    private static final int MSG_DISMISS_DIALOG = 2;
    private static final int MSG_AVATAR_UPLOAD_FAIL = 3;
    private static final int MSG_CREATE_ROBOT_FAIL = 4;

    private static final String TAG = "Register";

    private CircleImageView updateloadButton;
    private EditText nameEditText; //用户昵称
    private Handler handler;
    private ProgressDialog pd;
    /**
     * The phone number serves as the username, as the mobile number and as the base of the local
     * avatar file name.
     */
    private String phone;
    private Context context;

    /**
     * Set by either getImageToView overload; confirm refuses to register while it is false.
     */
    private boolean isSetAvatar; // 是否设置了头像
    /**
     * Decides whether a picked or captured picture goes through startPhotoZoom or is shown
     * directly.
     */
    private boolean hasCropApp; // 系统是否存在裁剪图片应用

    private String[] items = new String[]{"选择本地图片", "拍照"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        context = this;
        // Only the fullscreen bit is cleared; all other window flags are written back unchanged.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(params);

        phone = getIntent().getStringExtra("phone");

        nameEditText = (EditText) findViewById(R.id.nameEditText);
        updateloadButton = (CircleImageView) findViewById(R.id.updateloadButton);

        // The three failure cases queue MSG_DISMISS_DIALOG rather than closing the dialog
        // themselves, so only one branch ever dismisses pd.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_REGISTER_FIAL:
                        Toast.makeText(context, "注册失败，请重试", Toast.LENGTH_SHORT).show();
                        // 隐藏dialog
                        handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
                        break;
                    case MSG_REGISTERING:
                        // 显示dialog
                        pd = ProgressDialog.show(Register.this, "注册", "正在注册，请稍后...");
                        break;
                    case MSG_AVATAR_UPLOAD_FAIL:
                        Toast.makeText(context, "头像上传失败", Toast.LENGTH_SHORT).show();
                        // 隐藏dialog
                        handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
                        break;
                    case MSG_DISMISS_DIALOG:
                        // 隐藏dialog
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                        break;
                    case MSG_CREATE_ROBOT_FAIL:
                        Log.d(TAG, "创建机器人失败");
                        handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
                        break;
                    default:
                        break;
                }
            }
        };

        hasCropApp = Tools.hasCropApp();
    }


    /**
     * 跳转到联系人导入页面
     */
    private void gotoMain() {
        Log.i(TAG, "GOTO MAIN");
        // Stores the phone on the application object before ContactInputActivity starts, so the
        // next screen can read it.
        PpApplication.getInstance().setPhone(phone);
        Intent intent = new Intent();
        intent.putExtra("isFromRegisterActivity", true);
        intent.setClass(this, ContactInputActivity.class);
        startActivity(intent);

        // 发出注册完成广播
        Intent finishActIntent = new Intent(Constant.REGISTERFINISH_BROADCAST);
        sendBroadcast(finishActIntent);
        finish();
    }

    //点击确定，将注册信息传到服务器
    public void confirm(View view) {
        // The trimmed text is checked, so a name of only spaces becomes "" and gets the "enter a
        // name" toast.
        final String name = nameEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(name)) {
            if (isSetAvatar) {
                //注册
                // 显示dialog
                handler.sendEmptyMessage(MSG_REGISTERING);

                // 执行注册操作
                final AVUser user = new AVUser();
                // The username and the mobile number are both the phone. The password comes from
                // the application object, where it was set before this screen opened.
                user.setUsername(phone);
                user.setPassword(PpApplication.getInstance().getPassword());
                user.setMobilePhoneNumber(phone);
                user.put("areaCode", "86");
                user.put("nickname", name);
                user.signUpInBackground(new SignUpCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            // The chat session is opened with the new user's objectId before the
                            // avatar upload starts.
                            ChatSession.open(user.getObjectId());
                            updateLoadImage(user);
                        } else if(e.getCode() == 137) {
                            // 错误码137：手机号已注册，登录这个账号后同样继续上传头像
                            AVUser.logInInBackground(phone, PpApplication.getInstance().getPassword(), new LogInCallback() {
                                @Override
                                public void done(AVUser loggedIn, AVException e) {
                                    // The log-in result replaces the failed sign-up's user, and
                                    // the rest of the chain runs with the logged-in account.
                                    if (e == null) {
                                        ChatSession.open(loggedIn.getObjectId());
                                        updateLoadImage(loggedIn);
                                    } else {
                                        Log.e(TAG, "register fail:" + e.getMessage());
                                        handler.sendEmptyMessage(MSG_REGISTER_FIAL);
                                    }
                                }
                            });
                        }
                        else {
                            // fail to register
                            Log.e(TAG, "register fail:" + e.getMessage());
                            // A failed sign-up or log-in is the only case that does not reach
                            // gotoMain; the dialog is closed and the user can tap confirm again.
                            handler.sendEmptyMessage(MSG_REGISTER_FIAL);

                        }
                    }
                });
            } else {
                MyToast.showInMainThread(TAG, "请选择头像");
            }
        } else {
            Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
        }

    }

    //点击头像更换按钮，弹出对话框选择
    public void updateloadButton(View view) {
        showDialog();
    }

    private void showDialog() {
        // which is the index of the tapped entry in items, matched against the request codes
        // above.
        new AlertDialog.Builder(this).setTitle("设置头像").setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case IMAGE_REQUEST_CODE:
                        Intent intentFromGallery = new Intent();
                        intentFromGallery.setType("image/*"); // 设置文件类型
                        intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
                        break;
                    case CAMERA_REQUEST_CODE:
                        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // 判断SD卡是否存在，并用来缓存拍照的图片
                        if (Tools.hasSdcard()) {
                            // With an SD card, the camera writes the full-size photo to the base
                            // path plus the phone-based file name, the same file that the
                            // CAMERA_REQUEST_CODE branch reads back. Without one, no output file
                            // is requested, and the result branch shows the "insert SD card"
                            // toast.
                            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Tools.getImageBasePath(), getImageFileName())));
                        }
                        startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
                        break;
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, but super.onActivityResult still runs for every result.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case IMAGE_REQUEST_CODE: // 从相册返回的数据
                    // 得到图片的全路径
                    Uri uri = data.getData();
                    String path;
                    // On API 19 and up, a document URI is turned into a file path by
                    // Tools.getPath, and the cropper gets a file URI built from that path. Other
                    // URIs keep their original form for the cropper, and their path comes from
                    // CameraUtils.
                    if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
                        path = Tools.getPath(context, uri);
                        if (hasCropApp) {
                            startPhotoZoom(Uri.fromFile(new File(path)));
                        } else {
                            getImageToView(path);
                        }
                    } else {
                        path = CameraUtils.getCameraPath(this, uri);
                        if (hasCropApp) {
                            startPhotoZoom(uri);
                        } else {
                            getImageToView(path);
                        }
                    }
                    if (!hasCropApp) { // 上传的是 getImageFileName()，不裁剪时也存一份
                        Tools.saveBitmap(BitmapFactory.decodeFile(path), getImageFileName());
                    }
                    break;
                case CAMERA_REQUEST_CODE: //调用相机拍照
                    if (Tools.hasSdcard()) {
                        Log.i(TAG, "new file path:" + Tools.getImageBasePath() + "/" + getImageFileName());
                        // This is the file the camera was told to write in showDialog.
                        File tempFile = new File(Tools.getImageBasePath(), getImageFileName());
                        if (hasCropApp) {
                            startPhotoZoom(Uri.fromFile(tempFile));
                        } else {
                            getImageToView(Tools.getImageBasePath() + "/" + getImageFileName());
                        }
                    } else {
                        Toast.makeText(PpApplication.getInstance().getApplicationContext(), "请插入SD卡", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case RESULT_REQUEST_CODE: // 从剪切图片返回的数据
                    // A crop result with no Intent is ignored, leaving the avatar unset.
                    if (data != null) {
                        getImageToView(data);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void startPhotoZoom(Uri uri) {
        // Requests a 1:1 crop scaled to 340 by 340 pixels. Because return-data is set, the bitmap
        // comes back in the "data" extra that getImageToView(Intent) reads.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        //下面这个crop=true是设置在开启的Intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 340);
        intent.putExtra("outputY", 340);
        //return-data=true 裁剪结果随Intent返回
        intent.putExtra("return-data", true);
        startActivityForResult(intent, RESULT_REQUEST_CODE);
    }


    /**
     * 得到裁剪后的图片
     *
     * @param data
     */
    private void getImageToView(Intent data) {
        // Saves the returned bitmap under the phone-based name, overwriting any earlier pick, and
        // then shows it. With no extras, nothing changes and isSetAvatar keeps its previous value.
        Bundle extras = data.getExtras();
        if (extras != null) {
            Log.i(TAG, "getImageToView data:" + data.toString() + " extras:" + extras.toString());
            Bitmap photo = extras.getParcelable("data");

            Tools.saveBitmap(photo, getImageFileName());
            Drawable drawable = new BitmapDrawable(getResources(), photo);
            updateloadButton.setImageDrawable(drawable);
            isSetAvatar = true;
        }
    }


    /**
     * 加载图片
     *
     * @param path
     */
    private void getImageToView(String path) {
        // An empty or null path is skipped. Otherwise isSetAvatar is set as soon as the load
        // starts, without waiting for ImageLoader to finish.
        if (!TextUtils.isEmpty(path)) {
            Log.i(TAG, "getImageToView path:" + path);
            ImageLoader.getInstances().displayImage(path, updateloadButton, new ImageLoader.OnImageLoaderListener() {
                @Override
                public void onProgressImageLoader(ImageView imageView, int loaded, int total) {

                }

                @Override
                public void onFinishedImageLoader(ImageView imageView, Bitmap bitmap) {
                    Log.d(TAG, "loading picture finish");
                }
            });
            isSetAvatar = true;
        }
    }


    /**
     * 头像上传至服务器
     */
    private void updateLoadImage(final AVUser user) {
        // Each step of the chain starts only inside the success callback of the step before it.
        // Upload, user save and follow failures post their message and still call gotoMain, so the
        // account may end up without imageUrl or without the follow.
        Log.i(TAG, "updateLoadImage file:" + Tools.getImageBasePath());
        try {
            // The local file is the base path plus getImageFileName, and the remote name comes
            // from the objectId; for objectId "abc" the upload is named "User-Avatar-abc.jpg".
            final AVFile file = AVFile.withAbsoluteLocalPath(getNetFileName(user), Tools.getImageBasePath() + "/" + getImageFileName());
            file.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e != null) {
                        Log.e(TAG, "update fail:" + e.getMessage());
                        handler.sendEmptyMessage(MSG_AVATAR_UPLOAD_FAIL);
                        gotoMain();
                    } else {
                        Log.i(TAG, "net file path:" + file.getUrl());
                        // The URL is put on the user and then saved with a second request; it is
                        // only written after the file upload succeeds.
                        user.put("imageUrl", file.getUrl());
                        // 头像上传完成之后覆盖原始用户头像
                        user.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e != null) {
                                    Log.e(TAG, "save fail e:" + e.getMessage());
                                    handler.sendEmptyMessage(MSG_AVATAR_UPLOAD_FAIL);
                                    gotoMain();
                                } else {
                                    Log.i(TAG, "update user image succ path:" + user.getString("imageUrl"));
                                    // 关注机器人账号
                                    AVQuery<AVUser> query = AVUser.getQuery(AVUser.class);
                                    // The lookup is by the fixed mobile number, and only the first
                                    // match is followed.
                                    query.whereEqualTo("mobilePhoneNumber", "18888888888");
                                    query.findInBackground(new FindCallback<AVUser>() {
                                        @Override
                                        public void done(List<AVUser> list, AVException e) {
                                            // A query error or an empty list skips the follow; the
                                            // else branch reports it and goes on.
                                            if (e == null && list.size() > 0) {
                                                AVUser followee = list.get(0);
                                                // The follow is made as AVUser.getCurrentUser(), the
                                                // account signed up or logged in by confirm.
                                                AVUser.getCurrentUser().followInBackground(followee.getObjectId(), new FollowCallback() {
                                                    @Override
                                                    public void done(AVObject object, AVException e) {
                                                        if (e == null) {
                                                            Log.i(TAG, "follow succeed.");
                                                            // 更新本地联系人信息
                                                            ContactManager.getInstance().update(AVQuery.CachePolicy.NETWORK_ONLY, new ContactManager.OnContactsUpdate() {
                                                                @Override
                                                                public void done(boolean sucess) {
                                                                    handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
                                                                    gotoMain();
                                                                }
                                                            });
                                                        } else if (e.getCode() == 137) {
                                                            handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
                                                            Log.w(TAG, "Already followed.");
                                                            // 更新本地联系人信息
                                                            ContactManager.getInstance().update(AVQuery.CachePolicy.NETWORK_ONLY, new ContactManager.OnContactsUpdate() {
                                                                @Override
                                                                public void done(boolean sucess) {
                                                                    handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
                                                                    gotoMain();
                                                                }
                                                            });
                                                        } else {
                                                            handler.sendEmptyMessage(MSG_CREATE_ROBOT_FAIL);
                                                            gotoMain();
                                                        }
                                                    }
                                                });
                                            } else {
                                                // 查不到机器人账号时同样继续
                                                handler.sendEmptyMessage(MSG_CREATE_ROBOT_FAIL);
                                                gotoMain();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }, new ProgressCallback() {
                @Override
                public void done(Integer integer) {
                    // The integer is the upload progress; it is only logged.
                    Log.e(TAG, "uploading: " + integer);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "update fail IOException: " + e);
            handler.sendEmptyMessage(MSG_AVATAR_UPLOAD_FAIL);
            gotoMain();
        }
    }

    private String getImageFileName() {
        // One name is shared by the camera output, the crop and gallery copies and the upload
        // source. If phone is null, concatenation gives "null.jpg".
        return phone + ".jpg";
    }

    private String getNetFileName(AVUser contact) {
        return "User-Avatar-" + contact.getObjectId() + ".jpg";
    }

}
