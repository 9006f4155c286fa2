/*
 * Entry screen for phone sign-up. onCreate sends a first-time user to WelcomeActivity, or a user
 * whose stored phone has at least 11 characters to MainActivity. Otherwise next() checks that the
 * typed number has exactly 11 characters and opens SmsCode with it as the "phone" extra. A
 * receiver registered in onCreate closes this screen when the register-finish broadcast arrives,
 * and onDestroy unregisters it.
 */
package com.garderex.PenPen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.garderex.PenPen.MainActivity;
import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.R;

public class CreateAcount extends BaseActivity {
    private static final String TAG = "CreateAcount";

    private EditText phoneEdit;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // finish() does not end onCreate, so after either redirect the rest still runs: the layout
        // is set and the receiver registered, which keeps the unregister in onDestroy balanced.
        if(PpApplication.getInstance().isFirstEntering()){
            // 跳转到欢迎界面
            Intent intent = new Intent();
            intent.setClass(this, WelcomeActivity.class);
            startActivity(intent);
            finish();
        } else if (PpApplication.getInstance().getPhone() != null &&
                PpApplication.getInstance().getPhone().length() >= 11){
            // 跳转到主界面
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        this.context = this;
        setContentView(R.layout.create_account);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(lp);

        phoneEdit = (EditText) findViewById(R.id.phone);
        
        IntentFilter intentFilter = new IntentFilter(Constant.REGISTERFINISH_BROADCAST);
        registerReceiver(RegisterFinishBroadcastReceiver, intentFilter);
    }
    
    /**
     * A field initializer runs before onCreate, so this receiver already exists when
     * registerReceiver is called.
     */
    private BroadcastReceiver RegisterFinishBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "RegisterFinishBroadcastReceiver");
            finish();
        }
    };

    @Override
    public void next(View v) {
        final String phone = phoneEdit.getText().toString().trim();

        // trim runs first, so a number with surrounding spaces still passes; only the length is
        // checked, so any 11 characters are accepted, digits or not.
        if (phone == null || phone.isEmpty() || phone.length() != 11) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        } else {
        	Intent intent = new Intent();
            intent.setClass(this, SmsCode.class);
            intent.putExtra("phone", phone);
        	startActivity(intent);
            return;
        }
    }
    
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; here such an error is only printed and destruction carries on.
        try{
            unregisterReceiver(RegisterFinishBroadcastReceiver);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
