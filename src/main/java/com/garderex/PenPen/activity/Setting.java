/*
 * Builds five menu rows from parallel resource arrays, shows the chosen speech language and three
 * toggles, and sends each toggle change to PpApplication and out as a broadcast. Every row and the
 * back icon share this activity as click listener; onClick picks by view id and opens a screen,
 * runs the Umeng update check or finishes. Each onResume reloads the language label from
 * PpApplication, so a change made in TranslateSetting shows on return. logout asks for
 * confirmation first, then logs out through PpApplication and broadcasts LOGOUT_BROADCAST. next
 * sends feedback as an email through ShareSDK.
 */
package com.garderex.PenPen.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.email.Email;

import com.avos.avoscloud.LogUtil;
import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.R;
import com.garderex.PenPen.SettingConfig;
import com.garderex.PenPen.utils.MyProgressDialog;
import com.garderex.PenPen.utils.Tools;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.HashMap;

/**
 * Settings screen with the language label, three toggles broadcast on
 * "com.garderex.PenPen.modifySetting", the feedback screen, the Umeng update check and logout.
 */
public class Setting extends BaseActivity implements View.OnClickListener{
	private final static String TAG = "Setting";

	private static final int PROGRESS_SHOW = 0;
	private static final int PROGRESS_HIDE = 1;
	private static final int TOGGLE_CHANGE = 2;
	
	/**
	 * itemLayout, iconResource and textResource are read by the same index in init, so they must
	 * keep the same length and order; for example, index 2 pairs R.id.version with the edition
	 * icon and the version-info text.
	 */
	private static final int[] itemLayout = {R.id.translate, R.id.feedback, R.id.version,
											 R.id.treaty, R.id.about};
	private static final int[] iconResource = {R.drawable.speech_translate, R.drawable.feedback,
											   R.drawable.edition, R.drawable.user_agreement, R.drawable.about};
	private static final int[] textResource = {R.string.item_speech_translate_text, 
											   R.string.item_feedback_text, R.string.item_version_info_text,
											   R.string.item_user_treaty, R.string.item_about};
	
	/**
	 * Indexed by PpApplication.getLan(): 0 gives mandarin and 1 gives cantonese, while a value
	 * outside 0 to 2 throws ArrayIndexOutOfBoundsException in onResume.
	 */
	private static final int[] stringResource = {R.string.mandarin, R.string.cantonese, R.string.sichuan};
	private ToggleButton mutetoggle;
	private ToggleButton bulbtoggle;
	private ToggleButton shaketoggle;

	private Handler mHandler;
    private MyProgressDialog mDialog;//邮件未显示前的自定义等待动画dialog
	private ProgressDialog mWaitingD;//检查更新时的等待dialog
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		
		ImageView leftImageView = (ImageView) findViewById(R.id.left_icon);
		leftImageView.setImageResource(R.drawable.cancel);
		// The back icon is handled in onClick under left_icon_layout, where it finishes this
		// screen.
		findViewById(R.id.left_icon_layout).setOnClickListener(this);
		findViewById(R.id.right_title).setVisibility(View.GONE);
		findViewById(R.id.right_icon).setVisibility(View.GONE);
		((TextView)findViewById(R.id.title)).setText(getString(R.string.setting_activity_title));
		
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				default:
					break;
				}
			}
		};
		
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		LinearLayout translate = (LinearLayout) findViewById(R.id.translate);
		int option = PpApplication.getInstance().getLan();
		((TextView)translate.findViewById(R.id.right_text)).setText(getString(stringResource[option]));
		mHandler.sendEmptyMessage(TOGGLE_CHANGE);
	}
	
	private void init() {
		for (int i = 0; i < itemLayout.length; ++i) {
			LinearLayout layout = (LinearLayout) findViewById(itemLayout[i]);
			((ImageView)layout.findViewById(R.id.icon)).setImageResource(iconResource[i]);
			((TextView)layout.findViewById(R.id.text)).setText(getString(textResource[i]));
			
			// Every row shows the "next" arrow; only the version row also gets right-hand text.
			layout.findViewById(R.id.right_icon_layout).setVisibility(View.VISIBLE);
			((ImageView)layout.findViewById(R.id.right_icon)).setImageResource(R.drawable.next);
			
			if (itemLayout[i] == R.id.version) {
				((TextView)layout.findViewById(R.id.right_text)).setText(Tools.getCurrentVersionName());
			}
			
			// All five rows go to onClick, which dispatches by their layout id.
			layout.setOnClickListener(this);
		}
		
		//初始化变声器、震动和静音的设置
		initToggleButton();	
	}
	
	private boolean isToggleAnim = false;
	private void initToggleButton()
	{	
		//变声器
		bulbtoggle = (ToggleButton)findViewById(R.id.toggle_bulb);
		bulbtoggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


				PpApplication.getInstance().setBulbSound(isChecked);
				Log.d(TAG, "send setting shake" + isChecked + " broadcast");
				Intent intent = new Intent();
				// Receivers tell the three toggles apart by the smType extra and read the new
				// value from state.
				intent.putExtra("smType", SettingConfig.TYPE_BULB_SOUND);
				intent.putExtra("state", isChecked);
				intent.setAction(Constant.SETTING_MODIFY_BROADCAST);
				sendBroadcast(intent);
	
			}
		});
		
		// The listener is attached before setChecked, so whenever restoring the saved value
		// changes the button, the listener runs: it writes the same value back to PpApplication
		// and broadcasts it again.
		if (PpApplication.getInstance().getBulbSound()) {
			bulbtoggle.setChecked(true);
		}else {
			bulbtoggle.setChecked(false);
		}
		
		//震动
		shaketoggle = (ToggleButton)findViewById(R.id.toggle_shake);
		shaketoggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
  
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				PpApplication.getInstance().setShake(isChecked);
				Log.d(TAG, "send setting shake" + isChecked + " broadcast");
				Intent intent = new Intent();
				intent.putExtra("smType", SettingConfig.TYPE_SHAKE);
				intent.putExtra("state", isChecked);
				intent.setAction(Constant.SETTING_MODIFY_BROADCAST);
				sendBroadcast(intent);
			}
		});
		
		if (PpApplication.getInstance().getShakeable()) {
			shaketoggle.setChecked(true);
		}else {
			shaketoggle.setChecked(false);
		}
		//静音模式
		mutetoggle = (ToggleButton) findViewById(R.id.toggle_mute);
		mutetoggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PpApplication.getInstance().setMute(isChecked);
				Log.d(TAG, "send setting mute" + isChecked + " broadcast");
				Intent intent = new Intent();
				intent.putExtra("smType", SettingConfig.TYPE_MUTE);
				intent.putExtra("state", isChecked);
				intent.setAction(Constant.SETTING_MODIFY_BROADCAST);
				sendBroadcast(intent);
			}
		});
		
		if (PpApplication.getInstance().getMute()) {
			mutetoggle.setChecked(true);
		}else {
			mutetoggle.setChecked(false);
		}
		
	}

	//设置退出登录
	public void logout(View view)
	{
		
		// Logout happens only after the positive button. The negative button has no listener, so
		// it just closes the dialog.
		AlertDialog.Builder alert = new AlertDialog.Builder(this).
									setTitle(getString(R.string.personal_logout_alert))
									.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											PpApplication.getInstance().logout();
			
											// 注销账户，发出退出登录广播
											Intent logoutIntent = new Intent(Constant.LOGOUT_BROADCAST);
											sendBroadcast(logoutIntent);
											}
									})
									.setNegativeButton(R.string.cancel, null);
		alert.show();
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left_icon_layout :
			finish();
			break;
		case R.id.translate:
			Intent intent = new Intent(this, TranslateSetting.class);
			startActivity(intent);
			break;
		case R.id.feedback:
			startActivity(new Intent(this, FeedBackActivity.class));
			break;
		case R.id.version:
			//版本更新
			UmengUpdateAgent.update(this);//友盟自带的
			// The waiting dialog stays open until the update listener below dismisses it.
			mWaitingD = ProgressDialog.show(this, getString(R.string.waiting_dialog_hint2),""); //友盟的等待窗口
			mWaitingD.show();
			
			// Allows the update check on any connection, not only Wi-Fi.
			UmengUpdateAgent.setUpdateOnlyWifi(false);
		    UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				@Override
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {
					// Any status other than 0, 1 or 3 shows no message, but the waiting dialog is
					// still dismissed.
					switch (updateStatus) {
					case 0: // has update
						UmengUpdateAgent.showUpdateDialog(getBaseContext(),
								updateInfo);
						break;
					case 1: // has no update
						Toast.makeText(Setting.this, "已经是最新版本", Toast.LENGTH_SHORT).show();
						break;
					case 3: // time out
						Toast.makeText(Setting.this, "通信超时", Toast.LENGTH_SHORT).show();
						break;
					}
					mWaitingD.dismiss();
				}
					
		});
		    
			break;
		case R.id.treaty:
			intent = new Intent(this, ContractActivity.class);
			startActivity(intent);
			break;
		case R.id.about:
			intent = new Intent(this, About.class);
			startActivity(intent);
			break;
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
     * 意见反馈之发邮件
     */
	public void next() {
		 // Address, subject and body all come from string resources. Each of the three callbacks
		 // posts PROGRESS_HIDE to mHandler, whether the email finishes, fails or is cancelled.
		 Email.ShareParams sp = new Email.ShareParams();
		 sp.setAddress(getString(R.string.official_email));
		 sp.setTitle(getString(R.string.feedback_title));
		 sp.setText(getString(R.string.feedback_comment));
		 
		 Platform email = ShareSDK.getPlatform(Email.NAME);
		 email.setPlatformActionListener(new PlatformActionListener(){
			 
			 @Override
			 public void onComplete(Platform platform, int action, HashMap<String, Object> res){
				 LogUtil.log.d(TAG, "launch feedback sucess");
				 //成功回调
				 mHandler.sendEmptyMessage(PROGRESS_HIDE);
			 }
			 
			 @Override
			 public void onError(Platform platform, int action, Throwable throwable){
				 LogUtil.log.d(TAG, "launch feedback fail");
				 //失败回调
				 mHandler.sendEmptyMessage(PROGRESS_HIDE);

			 }
			 
			 @Override
			 public void onCancel(Platform platform, int action){
				 LogUtil.log.d(TAG, "cancel feedback");
				 //取消回调
				 mHandler.sendEmptyMessage(PROGRESS_HIDE);
			 }
		 });
		 
		 email.share(sp);
	}

}
