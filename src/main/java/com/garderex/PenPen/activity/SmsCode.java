/*
 * Verifies a phone number with a four-digit code. onCreate creates the code, sends it by SMS on a
 * worker thread and, on success, starts a one-second countdown that reveals a voice-call help link
 * at 20 and a resend button at 0. Worker threads and callbacks report back only through handler
 * message codes, so all view changes run on the main thread. confirm checks the typed code and
 * then either looks up the phone among AVUser records or, when the intent's isRegisted flag is
 * set, writes the phone onto the current user. A register-finish broadcast closes the screen, and
 * onDestroy clears pending messages and the receiver.
 */
package com.garderex.PenPen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.garderex.PenPen.MainActivity;
import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.R;
import com.garderex.PenPen.utils.CustomerHttpClient;
import com.garderex.PenPen.utils.MyProgressDialog;
import com.garderex.PenPen.utils.MyToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

/** 短信验证码。 */
public class SmsCode extends BaseActivity {
	private static final String TAG = "SmsCode";

	/**
	 * Inserted as the key parameter of the SMS request URL built in send.
	 */
	private static final String SMS_KEY = "YOUR_SMS_API_KEY";

	/**
	 * Inserted as the key parameter of the voice request URL when send is called with true.
	 */
	private static final String VOICE_KEY = "YOUR_VOICE_API_KEY";

	private Context context;
	private EditText smscodeEdit;
	private TextView countdownText;
	private TextView helpText;
	private Button resendButton;

	/**
	 * Read from the intent; true makes confirm update the current user instead of querying for an
	 * existing account.
	 */
	private boolean isRegisted;
	private MyProgressDialog mWaitingD;

	/** 等待多少秒。 */
	private int countdown = 60;
	/**
	 * Created in onCreate; worker threads post to it so toasts and view changes happen on the main
	 * thread. Codes: 0 countdown tick, 1 code sent, 2 wrong code, 3 send failure, 4 lookup
	 * failure, 5 text carried in obj.
	 */
	private Handler handler;
	private String phone;
	/**
	 * Replaced by newCode in onCreate before the first send; confirm compares the typed input to
	 * it.
	 */
	private String code = "1234";

	/**
	 * When false, send makes no request and returns null, onResume pre-fills the last four digits
	 * of the phone, and confirm accepts those digits as the code.
	 */
	private boolean isOpen = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		context = this;
		setContentView(R.layout.sms_code);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Clearing the fullscreen flag keeps the status bar visible on this screen.
		lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);// 不是全屏
		getWindow().setAttributes(lp);

		isRegisted = getIntent().getBooleanExtra("isRegisted", false);
		phone = getIntent().getStringExtra("phone");
		smscodeEdit = (EditText) findViewById(R.id.editText);
		countdownText = (TextView) findViewById(R.id.textView5);
		helpText = ((TextView) findViewById(R.id.help));
		helpText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				helpme();
				
			}
		});
		resendButton = (Button) findViewById(R.id.resendButton);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// At 60 the timer is shown and help and resend are hidden; at 20 help appears; at
				// 0 the phone number and resend button replace the timer and no further tick is
				// posted. While countdown is above zero, each tick decrements it and schedules the
				// next one a second later. Starting from 60 this makes 61 ticks: sixty show 59
				// down to 0, and a last one at 0 reveals resend.
				case 0:
					if (countdown == 60) {
						countdownText.setText("60");
						countdownText.setVisibility(View.VISIBLE);
						helpText.setVisibility(View.GONE);
						resendButton.setVisibility(View.GONE);
					} else if (countdown == 20) {
						helpText.setVisibility(View.VISIBLE);
					} else if (countdown == 0) {
						countdownText.setText(phone);
						resendButton.setVisibility(View.VISIBLE);
					}

					if (countdown > 0) {
						countdown -= 1;
						countdownText.setText("" + countdown);
						handler.sendEmptyMessageDelayed(0, 1000);
					}
					break;
				case 1:
					Toast.makeText(SmsCode.this,
							getString(R.string.register_smscode_hint), Toast.LENGTH_SHORT)
							.show();
					break;
				case 2:
					Toast.makeText(SmsCode.this,
							getString(R.string.register_smscode_wrong), Toast.LENGTH_SHORT)
							.show();
					break;
				// Posted when send throws, for example on a non-200 status, so the user can resend
				// at once without waiting for the countdown.
				case 3:
					countdownText.setText(phone);
					resendButton.setVisibility(View.VISIBLE);
					Toast.makeText(SmsCode.this,
							getString(R.string.register_smscode_send_fail), Toast.LENGTH_SHORT)
							.show();
					break;
				case 4:
					Toast.makeText(SmsCode.this,
							getString(R.string.register_smscode_search_fail), Toast.LENGTH_LONG)
							.show();
					break;
                // Carries its toast text in msg.obj, used by confirm for input errors.
                case 5:
				    Toast.makeText(SmsCode.this, (String)msg.obj,Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};

		// The code must exist before the thread starts, because send puts it into the request URL.
		newCode();
		// The request runs off the main thread because Android forbids network calls on it; the
		// countdown starts only after send returns without throwing.
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					String status = send(false);
					Log.i(TAG, "send sms status:" + status);
					handler.sendEmptyMessage(1);
					handler.sendEmptyMessageDelayed(0, 1000);
				} catch (Exception e) {
					handler.sendEmptyMessage(3);
					e.printStackTrace();
					Log.e(TAG, "send sms error:" + e);
				}
			}
		}.start();

		// 监听注册完成的消息
		IntentFilter intentFilter = new IntentFilter(
				Constant.REGISTERFINISH_BROADCAST);
		// Registered here and released in onDestroy.
		registerReceiver(RegisterFinishBroadcastReceiver, intentFilter);
	}

	private void newCode() {
		// nextInt(9000) gives 0 to 8999, so the code ranges from 1000 to 9999 and always has four
		// digits, matching the length check in confirm; for example 0 becomes 1000.
		int temp = new SecureRandom().nextInt(9000) + 1000;
		code = temp + "";
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		if(!isOpen){
			// Fills the input with the phone's last four digits, so a number ending in 1234 gives
			// 1234, which confirm accepts when isOpen is false.
			smscodeEdit.setText(phone.substring(phone.length()-4));
		}
	}

	public void confirm(View v) {
		String smscode = smscodeEdit.getText().toString().trim();
		Log.i(TAG, "confirm smscode");
		// Input must be exactly four characters after trimming; anything else shows a
		// type-four-digits message through code 5.
		if (smscode != null && !smscode.isEmpty() && smscode.length() == 4) {
			if (TextUtils.isEmpty(phone)) {
				MyToast.showInMainThread(TAG,
						getString(R.string.toast_phone_recycle_error));
			} else {
				// && binds tighter than ||, so this reads (!isOpen && phone ends with input) ||
				// input equals code: the generated code is always accepted, and the phone's last
				// four digits are accepted only when isOpen is false.
				if(!isOpen&&phone.endsWith(smscode)||smscode.equals(code)){
				// Without the isRegisted flag the phone is looked up among existing users; with it
				// the current user is updated and the screen closes.
				if (!isRegisted)
					checkRegistered();
				else {
					mWaitingD = new MyProgressDialog(this);
					mWaitingD.show();
					if (!TextUtils.isEmpty(phone)) {
						AVUser avUser = AVUser.getCurrentUser();
						avUser.setMobilePhoneNumber(phone);
                      
						// Stores the area code on the user alongside the phone, which is also set
						// as the username.
						avUser.put("areaCode", "86");
						avUser.setUsername(phone);

						avUser.saveInBackground(new SaveCallback() {
							@Override
							public void done(AVException e) {
								if (e == null) {

									Toast.makeText(SmsCode.this, "保存成功",
											Toast.LENGTH_SHORT).show();

								} else {
									Log.e(TAG,
											"更新电话号码失败" + "\n" + "error message"
													+ e.getMessage());
									Toast.makeText(SmsCode.this, "保存失败",
											Toast.LENGTH_SHORT).show();
								}
								// Runs on both success and failure, so the dialog is dismissed and
								// the screen closes even when the save fails.
								mWaitingD.dismiss();
								SmsCode.this.finish();
							}
						});
					}

				}}else{
					Message m=new Message();
					m.what=5;
					m.obj="验证码不对，请重新输入";
					handler.sendMessage(m);
				}
			}
		} else{
			Message m=new Message();
			m.what=5;
			m.obj="请输入四位数验证码";
			handler.sendMessage(m);
		}
	}

	public void resend(View view) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					
					String status = send(false);
					Log.i(TAG, "send sms status:" + status);
					// Reset only after a successful send, so a failed resend leaves the previous
					// countdown value and the resend button in place.
					countdown = 60;
					handler.sendEmptyMessage(1);
					handler.sendEmptyMessageDelayed(0, 1000);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3);
					Log.e(TAG, "send sms error:" + e);
				}
			}
		}.start();
	}

	public void back(View v) {
		finish();
	}

	// ---------------------查询是否已经注册------------------------
	// -----------------------------------------------------
	private void checkRegistered() {
		// Any match logs the user into MainActivity, no match opens Register with the phone, and a
		// query error shows toast code 4.
		AVQuery<AVUser> query = AVUser.getQuery(AVUser.class);
		// 查询手机号是否已被注册
		query.whereEqualTo("mobilePhoneNumber", phone);

		query.findInBackground(new FindCallback<AVUser>() {
			@Override
			public void done(List<AVUser> avObjects, AVException e) {
				if (e == null) {
					if (avObjects.size() > 0) {
						Log.d(TAG, "查询到" + avObjects.size() + " 条符合条件的数据");
						// 登录 并跳转
						PpApplication.getInstance().setPhone(phone);

						Intent i = new Intent();
						i.setClass(SmsCode.this, MainActivity.class);
						startActivity(i);
						// 发一个消息，通知其他页面关闭
						Intent intent = new Intent(
								Constant.REGISTERFINISH_BROADCAST);
						// The broadcast also reaches this activity's own receiver, which calls
						// finish as well.
						sendBroadcast(intent);

						finish();

					} else {
						Intent i = new Intent();
						i.putExtra("phone", phone);
						i.setClass(SmsCode.this, Register.class);
						// This screen stays open behind Register and closes later when a
						// register-finish broadcast arrives.
						startActivity(i);

					}
				} else {
					Log.d(TAG, "查询错误: " + e.getMessage());
					handler.sendEmptyMessage(4);
				}
			}
		});
	}

	private String send(Boolean voice) throws Exception {
		String result = null;
		if (!isOpen) {
			// 未开启时不发送
		} else {
			HttpClient client = CustomerHttpClient.getHttpClient();
			String url = null;
			// true builds the voice verification request and false the SMS send request; both
			// carry the key, phone and current code as query parameters.
			if (voice) {
				url = "https://voice-api.luosimao.com/v1/http_get/verify/json?key="
						+ VOICE_KEY + "&mobile=" + phone + "&code=" + code;
			} else {
				url = "https://sms-api.luosimao.com/v1/http_get/send/json?key="
						+ SMS_KEY + "&mobile=" + phone + "&message=" + "(" + code + ")"
						+ "您的手机号验证码【喷喷】";
			}
			// Connection and read timeouts of 30 seconds each bound how long the worker thread can
			// block.
			client.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 30 * 1000);
			client.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 30 * 1000);
			HttpGet request = new HttpGet(url);
			InputStream bis = null;
			// A 10 KB buffer reused for reading the raw body and, for gzip, the decompressed
			// bytes.
			byte[] buf = new byte[1024 * 10];
			try {
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					bis = response.getEntity().getContent();
					Header encodingHeaders[] = response.getHeaders("Content-Encoding");
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int c = 0;
					// The whole body is copied into memory first so it can be decompressed
					// afterwards if needed.
					while ((c = bis.read(buf)) != -1) {
						bos.write(buf, 0, c);
					}
					bis.close();
					// Only the first Content-Encoding header is checked; gzip bodies are inflated
					// and decoded as UTF-8, others use bos.toString with the default charset.
					if (encodingHeaders.length > 0 && encodingHeaders[0].getValue().equalsIgnoreCase("gzip")) {
						GZIPInputStream is = new GZIPInputStream(new ByteArrayInputStream(bos.toByteArray()));
						StringBuffer sb = new StringBuffer();
						int s;
						while ((s = is.read(buf)) != -1) {
							sb.append(new String(buf, 0, s, HTTP.UTF_8));
						}
						is.close();
						bos.close();
						result = sb.toString();
					} else {
						result = bos.toString();
					}
					Log.i(TAG, "sendStatus content:" + result);
				} else {
					Log.e(TAG, "sendStatus code:" + response.getStatusLine().getStatusCode());
					// Callers catch this and post code 3, which shows the failure toast and the
					// resend button.
					throw new IOException("sendStatus code:" + response.getStatusLine().getStatusCode());
				}
			} finally {
				// Closes the stream here too when execute or reading throws before the close
				// above.
				if (bis != null) {
					try {
						bis.close();
					} catch (Exception e1) {
						Log.e(TAG, "sendStatus error:" + e1);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Requests a voice call with the current code; bound to the help text that appears at
	 * countdown 20.
	 */
	public void helpme() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					String status = send(true);
					Log.i(TAG, "send sms status:" + status);
					handler.sendEmptyMessage(1);
					// 如果倒计时已结束，重新开始倒计时
					if (countdown == 0) {
						handler.sendEmptyMessageDelayed(0, 0);
					}
					countdown = 60;
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3);
					Log.e(TAG, "send sms error:" + e);
				}
			}
		}.start();
	}

	/**
	 * 注册完成
	 */
	private BroadcastReceiver RegisterFinishBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("CreateAcount", "RegisterFinishBroadcastReceiver");
			finish();
		}
	};
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		// Drops pending ticks so the handler stops touching views after destruction.
		handler.removeCallbacksAndMessages(null);
		// Wrapped because unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		try {
			unregisterReceiver(RegisterFinishBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
