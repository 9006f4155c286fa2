/*
 * Hosts the contact-input fragment under a title bar whose only action is a finish label.
 * isFromRegister, read once from the launching intent, decides whether leaving, by that label or
 * the Back key, first starts MainActivity; either way the activity then finishes.
 */
package com.garderex.PenPen.activity;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.garderex.PenPen.MainActivity;
import com.garderex.PenPen.R;

public class ContactInputActivity extends BaseActivity {
    private AddFriendFragmentContact fragment;

    private boolean isFromRegister = false;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_contact);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Clears only the fullscreen bit from the window flags and keeps the rest, so the status
        // bar shows on this screen.
        lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(lp);

        // getExtras() returns null when the intent carries no extras, so callers must put at least
        // one extra; if the key itself is absent the flag stays false.
        isFromRegister = getIntent().getExtras().getBoolean("isFromRegisterActivity", false);
        findViewById(R.id.left_icon).setVisibility(View.GONE);
        findViewById(R.id.right_title).setVisibility(View.VISIBLE);
        findViewById(R.id.right_icon_layout).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.right_title)).setText(getString(R.string.common_finish));
        findViewById(R.id.right_title).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFromRegister) {
                            startActivity(new Intent(ContactInputActivity.this, MainActivity.class));
                        }
                        ContactInputActivity.this.finish();
                    }
                });
        findViewById(R.id.right_icon).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.input_contact_title));

        FragmentManager fm = this.getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        fragment = new AddFriendFragmentContact();
        // replace removes any fragment already in R.id.content before adding this one; commit
        // schedules the change rather than running it at once.
        transaction.replace(R.id.content, fragment);
        transaction.commit();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean flag = true;

        // Only Back's key-up is handled here; key-down still reaches super. Returning before super
        // for that key-up keeps the framework from running its own Back handling, so the Back key
        // leaves through this branch.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (isFromRegister) {
                        startActivity(new Intent(this, MainActivity.class));
                    }
                    ContactInputActivity.this.finish();
                    return flag;
                default:
                    break;
            }
        }
        flag =  super.dispatchKeyEvent(event);
        return flag;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (isFromRegister) {
            startActivity(new Intent(this, MainActivity.class));
        }
        ContactInputActivity.this.finish();
    }

    /**
     * Empty overrides of BaseActivity hooks, so these actions have no effect on this screen.
     */
    @Override
    public void next(View view){
        // do nothing
    }

    @Override
    public void actionBarleftButton(View view){
        // do nothing
    }

}
