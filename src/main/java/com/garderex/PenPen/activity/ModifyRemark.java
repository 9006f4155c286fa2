/*
 * Edits the remark a user keeps for one friend. onCreate turns the contactID extra into the
 * contact's PpFriend via ContactManager, and onResume fills the text field with the stored remark.
 * confirm trims the input and treats empty as null. Unchanged input just closes the screen.
 * Otherwise it saves in the background and, on success, broadcasts changeFriendRelationship with
 * TYPE_REMARK and the contact's object id.
 */
package com.garderex.PenPen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.garderex.PenPen.R;
import com.garderex.PenPen.contact.ContactConfig;
import com.garderex.PenPen.contact.PpContact;
import com.garderex.PenPen.contact.PpFriend;
import com.garderex.PenPen.manager.ContactManager;
import com.garderex.PenPen.utils.MyToast;

public class ModifyRemark extends BaseActivity {
    private static final String TAG = "ModifyRemark";

    private PpFriend       friend;
    private TextView  editText;
    /**
     * Remark as last loaded or set; confirm compares the trimmed input against it.
     */
    private String    remark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_one_attribute);
        ((ImageView)  this.findViewById(R.id.left_icon)).setImageResource(R.drawable.back);
        this.findViewById(R.id.right_title).setVisibility(View.GONE);
        this.findViewById(R.id.right_icon).setVisibility(View.GONE);
        ((TextView)   this.findViewById(R.id.title)).setText(getString(R.string.modify_name_title));
        editText = (TextView) this.findViewById(R.id.editText);
        Bundle extras = this.getIntent().getExtras();
        // The contactID extra is read directly from the intent extras; an id that resolves to no
        // contact closes the screen.
        String contactId = (String) extras.get("contactID");
        if (!contactId.isEmpty()) {
            PpContact contact = ContactManager.getInstance().getContactById(contactId);
            if (contact != null){
                friend = contact.getPpFriend();
            } else {
                this.finish();
            }
        };
    }
    @Override
    protected void onResume() {
        super.onResume();
        init();
    }
    /**
     * Runs on every resume, so the field is reloaded from the friend object each time the screen
     * returns.
     */
    private void init() {
        if (friend != null) {
            remark = friend.getRemark();
            editText.setText(remark);
        }
    }
    public void confirm(View v){
        String currRemark = editText.getText().toString().trim();
        currRemark = (currRemark.isEmpty()) ? null : currRemark ;        //1.用户未填，备注保存为空
        // Only non-empty input equal to the stored remark skips saving. For example, remark "Bob"
        // and input " Bob " trims to "Bob" and just finishes. Cleared input always goes to the
        // save branch, even if the remark was already null.
        if (currRemark != null && currRemark.equals(remark)){
            this.finish();
        } else {                                //2.用户所填与remark不同，修改
            friend.setRemark(currRemark);
            // The save is asynchronous, so the two lines after this call run without waiting. The
            // toast and broadcast in the callback come after the screen has been asked to close.
            friend.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        MyToast.showInMainThread(TAG, "保存成功");

                        Intent it = new Intent();
                        // Listeners on the changeFriendRelationship action receive TYPE_REMARK and
                        // the contact's object id.
                        it.putExtra("cfrType", ContactConfig.TYPE_REMARK);
                        it.putExtra("contactId", friend.getPpContact().getObjectId());
                        it.setAction("com.garderex.PenPen.changeFriendRelationship");
                        ModifyRemark.this.sendBroadcast(it);

                        ModifyRemark.this.finish();
                    } else {
                        MyToast.showInMainThread(TAG, "保存失败");
                    }
                }
            });
            // Updated at once, whatever the save's outcome.
            remark = currRemark;
            finish();
        }
    }
}
