/*
 * Shows feedback entries loaded from the cloud and lets the user post a new one from a text field
 * that appears on demand. search() fetches entries in the background and posts them, reversed, to
 * the main-thread Handler, which also shows and hides the input field and keyboard.
 * uploadFeedback() saves an entry and, on success, calls search() again so the list includes it.
 * next() instead opens an email to the official address through ShareSDK.
 */
package com.garderex.PenPen.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.email.Email;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.LogUtil;
import com.avos.avoscloud.SaveCallback;
import com.garderex.PenPen.R;
import com.garderex.PenPen.adapter.FeedbackAdapter;
import com.garderex.PenPen.utils.DateUtils;
import com.garderex.PenPen.utils.MyToast;
import com.garderex.PenPen.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FeedBackActivity extends BaseActivity {
	/**
	 * Handler message codes; MSG_SHOW_KEYBOARD may carry the text to put back in the field as
	 * msg.obj.
	 */
	private static final int MSG_SHOW_KEYBOARD = 0;
	private static final int MSG_UPDATE_LIST = 1;
	private static final int MSG_HIDE_KEYBOARD = 2;
	private static final String TAG = "FeedBackActivity";
	private ListView listView;
	private EditText penpenEditView;
	private Handler mHandler;
	private List<FeedBack> mFeedbacks;
	private FeedbackAdapter feedbackAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

		ImageView leftView = (ImageView) findViewById(R.id.left_icon);
		leftView.setImageResource(R.drawable.cancel);

		View middleView = findViewById(R.id.right_title);
		middleView.setVisibility(View.GONE);

		ImageView rightView = (ImageView) findViewById(R.id.right_icon);
		rightView.setImageResource(R.drawable.mailbox);

		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getString(R.string.item_feedback_text));

		findViewById(R.id.left_icon_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		listView = (ListView) findViewById(R.id.listView);
		penpenEditView = (EditText) findViewById(R.id.penpenEditText);
		// Enter triggers the upload only on key release; returning true marks that release as
		// handled, while key-down and all other keys reach the field as usual.
		penpenEditView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isEnter = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					uploadFeedback();

					isEnter = true;
				}

				return isEnter;
			}
		});
		// Created on the main thread, so background callbacks send every view change through it.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case MSG_SHOW_KEYBOARD:
					if (msg.obj != null) {
						// 发送失败，放回用户的输入
						penpenEditView.setText((String) msg.obj);
					}
					penpenEditView.setVisibility(View.VISIBLE);
					penpenEditView.requestFocus();
					Tools.showIMM(penpenEditView);

					break;
				// Replaces the adapter's contents with the posted list, which search() has already
				// reversed.
				case MSG_UPDATE_LIST:

					mFeedbacks = (List<FeedBack>) msg.obj;
					feedbackAdapter.clear();
					feedbackAdapter.addAll(mFeedbacks);
					feedbackAdapter.notifyDataSetChanged();

					break;
				case MSG_HIDE_KEYBOARD:

					penpenEditView.setText("");
					penpenEditView.setVisibility(View.INVISIBLE);
					Tools.hideIMM(penpenEditView);

					break;
				}
			}
		};

		// The adapter starts empty and is filled by the first search() result.
		mFeedbacks = new ArrayList<FeedBack>();
		feedbackAdapter = new FeedbackAdapter(FeedBackActivity.this,
				R.layout.setting_feedback_item, mFeedbacks);
		listView.setAdapter(feedbackAdapter);

		search();
	}

	/**
	 * Empty input only shows a hint. In every case, the field is then cleared, hidden and the
	 * keyboard closed; a failed save says so and puts the text back in the field.
	 */
	private void uploadFeedback() {
		final String penpen = penpenEditView.getText().toString();
		if (TextUtils.isEmpty(penpen)) {
			MyToast.showInMainThread(TAG, getString(R.string.feedback_toast));
		} else {
			// Each entry records its type, its text, the current user as owner and a createdAt
			// string from DateUtils.
			AVObject feedback = new AVObject("PPFeedback");
			feedback.put("type", "comment");
			feedback.put("content", penpen);
			AVUser user = AVUser.getCurrentUser();
			feedback.put("owner", user);
			feedback.put("createdAt", DateUtils.getNowDateToStr());

			feedback.saveInBackground(new SaveCallback() {

				@Override
				public void done(AVException e) {
					if (e == null) {
						search();
					} else {
						LogUtil.log.d(TAG, e.getMessage());
						MyToast.showInMainThread(TAG, getString(R.string.feedback_send_fail));
						mHandler.obtainMessage(MSG_SHOW_KEYBOARD, penpen).sendToTarget();
					}
				}
			});
		}

		// Posted as soon as the save starts, so the field closes before the result is known.
		mHandler.sendEmptyMessage(MSG_HIDE_KEYBOARD);
	}

	/**
	 * Reverses the order of the entries the query returns, so [a, b, c] becomes [c, b, a], before
	 * handing them to the handler; an empty result posts nothing and leaves the list as it was.
	 */
	private void search() {
		AVQuery<FeedBack> queryComment = FeedBack.getQuery(FeedBack.class);
		queryComment.findInBackground(new FindCallback<FeedBack>() {
			@Override
			public void done(List<FeedBack> avObjects, AVException e) {
				if (e == null && avObjects.size() > 0) {
					LogUtil.log.d(TAG, "receive item :" + avObjects.size());
					List<FeedBack> temp = new ArrayList<FeedBack>();
					for (int i = avObjects.size() - 1; i >= 0; i--) {
						temp.add(avObjects.get(i));
					}

					Message msg = Message.obtain();
					msg.obj = temp;
					msg.what = MSG_UPDATE_LIST;
					mHandler.sendMessage(msg);
				} else {
					LogUtil.log.e(TAG, e);
				}
			}
		});
	}

	/**
	 * Fills an email with the official address, title and body from resources and passes it to the
	 * ShareSDK email platform; its listener only logs the outcome.
	 */
	@Override
	public void next(View view) {
		Email.ShareParams sp = new Email.ShareParams();
		sp.setAddress(getString(R.string.official_email));
		sp.setTitle(getString(R.string.feedback_title));
		sp.setComment(getString(R.string.feedback_comment));

		Platform email = ShareSDK.getPlatform(Email.NAME);
		email.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> res) {
				LogUtil.log.d(TAG, "launch feedback sucess");
			}

			@Override
			public void onError(Platform platform, int action, Throwable throwable) {
				LogUtil.log.d(TAG, "launch feedback fail");
			}

			@Override
			public void onCancel(Platform platform, int action) {
				LogUtil.log.d(TAG, "cancel feedback");
			}
		});

		email.share(sp);
	}

	/**
	 * Shows the input field with the keyboard; no text is passed, so the current text stays.
	 */
	public void feedback(View view) {
		mHandler.sendEmptyMessage(MSG_SHOW_KEYBOARD);
	}
}
