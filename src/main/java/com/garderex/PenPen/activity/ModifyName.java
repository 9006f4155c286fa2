/*
 * Lets the user change the nickname stored on the current AVUser. init() fills the field with the
 * stored value and keeps it in username. confirm() compares the field with that value and saves
 * only when they differ, then shows a toast with the result and closes the screen.
 */
package com.garderex.PenPen.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.garderex.PenPen.R;

public class ModifyName extends BaseActivity{
    private static final String TAG = "ModifyName";
    private TextView editText;
    private ProgressDialog mWaitingD;
    /**
     * Nickname as loaded in init(); stays null when there is no user or no nickname.
     */
    private String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.modify_one_attribute);

        ImageView leftView = (ImageView) findViewById(R.id.left_icon);
        leftView.setImageResource(R.drawable.back);

        View middleView = findViewById(R.id.right_title);
        middleView.setVisibility(View.GONE);

        View rightView = findViewById(R.id.right_icon);
        rightView.setVisibility(View.GONE);

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getString(R.string.modify_name_title));

        editText = (TextView) findViewById(R.id.editText);

        init();
    }

    private void init() {
        AVUser user = AVUser.getCurrentUser();
        if (user != null) {
            username = user.getString("nickname");

            if (!TextUtils.isEmpty(username)) {
                editText.setText(username);
            }
        }
    }

    /**
     * The waiting dialog is shown first and dismissed on every path before finish().
     */
    public void confirm(View view) {
        mWaitingD = ProgressDialog.show(this, getString(R.string.waiting_dialog_hint), "");
        mWaitingD.show();

        String name = editText.getText().toString();
        // An unchanged name, such as Ann loaded and Ann confirmed, closes the screen without a
        // save; a null username never equals the entered text, so it always leads to a save.
        if (name.equals(username)) {
            mWaitingD.dismiss();
            finish();
        } else {
            AVUser avUser = AVUser.getCurrentUser();
            avUser.put("nickname", name);
            // The screen closes after the save whether it succeeded or failed.
            avUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        Toast.makeText(ModifyName.this, "保存成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ModifyName.this, "保存失败", Toast.LENGTH_SHORT).show();
                    }

                    mWaitingD.dismiss();
                    finish();
                }
            });
        }
    }
}
