/*
 * Lets the logged-in user enter a new phone number and checks it before handing off to SMS
 * verification. init stores the current user's number in mPhone. next compares the input against
 * it, and verifyNumber asks the backend whether any PpContact already has that mobilePhoneNumber.
 * Only when none does is SmsCode started with the number, and this screen closes. A progress
 * dialog covers the network query and is dismissed in the callback.
 */
package com.garderex.PenPen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.LogUtil;
import com.garderex.PenPen.R;
import com.garderex.PenPen.contact.PpContact;
import com.garderex.PenPen.utils.MyProgressDialog;
import com.garderex.PenPen.utils.MyToast;

import java.util.List;

public class ModifyNumber extends BaseActivity {
    private static final String TAG = "ModifyNumber";
    private static final int SMSCODE_VERIFY = 0;

    private EditText phoneView;
    /**
     * Current user's number, set once in init; next uses it to reject input that would leave the
     * number unchanged.
     */
    private String mPhone;
    private MyProgressDialog mWaitingD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_number);
        ((ImageView) this.findViewById(R.id.left_icon)).setImageResource(R.drawable.back);
        this.findViewById(R.id.right_title).setVisibility(View.GONE);
        this.findViewById(R.id.right_icon).setVisibility(View.GONE);
        ((TextView) this.findViewById(R.id.title)).setText(getString(R.string.modify_number_title));
        phoneView = (EditText) this.findViewById(R.id.phone);
        this.init();
    }

    /**
     * With no logged-in user the activity is asked to finish, and mPhone is left as the empty
     * string.
     */
    public void init(){
        String phone = "";
        AVUser currUser = AVUser.getCurrentUser();
        if(currUser != null){
            phone = currUser.getMobilePhoneNumber();
        } else {
            finish();
        }
        mPhone = phone;
    }

    /**
     * Checks run in order and the first failure shows its toast and stops. For example,
     * "1380013800" (10 characters after trim) fails the length check. Only lengths below 11 are
     * rejected, so longer input passes.
     */
    @Override
    public void next(View v) {
        final String phone = phoneView.getText().toString().trim();
        if(TextUtils.isEmpty(phone)){
            Toast.makeText(ModifyNumber.this,
                    getString(R.string.toast_phone_null_error), Toast.LENGTH_SHORT).show();
        }else if (phone.length() < 11) {
            Toast.makeText(ModifyNumber.this,
                    getString(R.string.toast_phone_length_error), Toast.LENGTH_SHORT).show();
        }else if(mPhone.equals(phone)){
            Toast.makeText(ModifyNumber.this,
                    getString(R.string.toast_phone_the_same_error), Toast.LENGTH_SHORT).show();
        }else{
            verifyNumber(phone);
        }
    }
    /**
     * The dialog is created here and referenced by the callback through the mPhone-style field
     * mWaitingD, so each call replaces the previous dialog reference.
     */
    private void verifyNumber(final String phone){
        mWaitingD = new MyProgressDialog(this);
        mWaitingD.show();
        AVQuery<PpContact> query = PpContact.getQuery(PpContact.class);
        // 添加查询条件
        query.whereEqualTo("mobilePhoneNumber", phone);
        // NETWORK_ONLY makes each check ask the server, so a cached empty result cannot let
        // through a number registered since.
        query.setPolicy(AVQuery.CachePolicy.NETWORK_ONLY);
        // 发送请求
        query.findInBackground(new FindCallback<PpContact>() {
            @Override
            public void done(List<PpContact> contactList, AVException e) {
                if (e == null) {
                    // Any match means another account holds the number, because next already
                    // excluded the user's own.
                    if (contactList.size() != 0) {
                        MyToast.showInMainThread(TAG, "号码已经注册");
                    } else {
                        LogUtil.log.d(TAG, ModifyNumber.class + ":no repeat number");
                        Intent it = new Intent();
                        it.setClass(ModifyNumber.this, SmsCode.class);
                        it.putExtra("phone", phone);
                        // Passed to SmsCode along with the number.
                        it.putExtra("isRegisted", true);
                        startActivity(it);
                        finish();
                    }
                } else {
                    MyToast.showInMainThread(TAG, "查询错误，请重试");
                }
                // Runs after either branch, including after finish() in the success path.
                mWaitingD.dismiss();
            }
        });
    }
}
