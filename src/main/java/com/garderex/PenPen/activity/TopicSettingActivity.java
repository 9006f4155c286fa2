/*
 * Shows the settings screen for one chat topic, found through GroupManager by the "id" extra, and
 * lets the user pin it, mute it, invite others, add or list members, report it, leave it, or jump
 * back to its chat. Each pin, mute or leave change is made on the local group first. The group's
 * AVObject is then saved in the background, and the save callback posts a result code to the
 * handler. On the main thread, the handler shows a toast, broadcasts or rolls back, and dismisses
 * the shared progress dialog. Reports are saved as separate PPFeedback objects, and invites go
 * through ShareSDK.
 */
package com.garderex.PenPen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.garderex.PenPen.MainActivity;
import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.R;
import com.garderex.PenPen.contact.PpGroup;
import com.garderex.PenPen.manager.GroupManager;
import com.garderex.PenPen.manager.TopicConfig;
import com.garderex.PenPen.utils.AsyncBitmapLoader;
import com.garderex.PenPen.utils.DateUtils;

import java.util.HashMap;

public class TopicSettingActivity extends BaseActivity {

	/**
	 * One progress dialog shared by every save path. It is replaced each time a pin, mute or leave
	 * save starts, and the handler dismisses it after any result code arrives.
	 */
	private ProgressDialog mWaitDialog;

	/**
	 * Result codes that the save callbacks post to the handler. Each value must stay distinct
	 * because the handler tells outcomes apart only by msg.what.
	 */
	private final int QUIT_OK = 0;
	private final int QUIT_FAIL = 1;
	private final int SET_TOP_OK = 2;
	private final int SET_TOP_FAIL = 3;
	private final int SET_SILENT_OK = 4;
	private final int SET_SILENT_FAIL = 5;
	
	/**
	 * Title strings for the setting rows, matched by index to item_id: item_str[i] labels the row
	 * item_id[i], so both arrays must keep the same order and length.
	 */
	private int[] item_str = {
		R.string.topic_setting_item_top,
		R.string.topic_setting_item_silent,
		R.string.topic_setting_item_invite,
		R.string.topic_setting_item_add,
		R.string.topic_setting_item_member,
		R.string.topic_setting_item_report,
		R.string.topic_setting_item_quit,
	};

	/**
	 * Row view ids in the topic_setting layout, in the same order as item_str.
	 */
	private int[] item_id = {
		R.id.item_top,
		R.id.item_silent,
		R.id.item_invite,
		R.id.item_add,
		R.id.item_member,
		R.id.item_report,
		R.id.item_quit,
	};
	
	private Resources res;
	/**
	 * Group id taken from the "id" extra and passed on to the add-members screen and to
	 * MainActivity.
	 */
	private String groupId;
	/**
	 * The group shown and edited here. Its local state is changed before each save and rolled back
	 * by the handler when a save fails.
	 */
	PpGroup group;

	/**
	 * Pin and mute switches, found inside their rows in onCreate. onResume needs them already set.
	 */
	ToggleButton swtichTop;
	ToggleButton swtichSilent;

	/**
	 * Runs after onCreate, so group and both switches exist. It refreshes the member count and
	 * re-syncs the switches, since the group may have changed while another screen was on top.
	 * setChecked only fires the switch listener when the checked state actually changes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initItemMember();
		swtichTop.setChecked(group.isTop());
		swtichSilent.setChecked(group.isSilent());
	}

	/**
	 * Keeps only the back icon and the title in the action bar.
	 */
	private void initActionBar() {
		((ImageView) findViewById(R.id.left_icon)).setImageResource(R.drawable.back);
		findViewById(R.id.right_title).setVisibility(View.GONE);
		findViewById(R.id.right_icon).setVisibility(View.GONE);

		((TextView) findViewById(R.id.title)).setText(getString(R.string.topic_setting));
	}

	/**
	 * Builds the whole screen once: labels, header photo, id and life lines, switch listeners,
	 * then per-row setup. The group lookup must succeed, because group is used right after it is
	 * fetched.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_setting);

		res = getResources();

		initActionBar();
		
		// Labels each row by index. Rows, or title views, that are missing from the layout are
		// skipped rather than failing.
		for (int i = 0; i < item_id.length; i++) {
			View v = findViewById(item_id[i]);
			if (v != null) {
				TextView titleView = (TextView)v.findViewById(R.id.item_title);
				if (titleView != null)
					titleView.setText(item_str[i]);
			}
		}

		popupMenuBg = (ImageView)findViewById(R.id.popup_menu_bg);
		
		// The caller must pass the group id under "id". A group GroupManager does not know would
		// fail at the next group access.
		groupId = getIntent().getStringExtra("id");
		
		TextView name = (TextView)findViewById(R.id.topic_name);
		group = getGroupById(groupId);
		name.setText(group.getGroupName());
			
		final ImageView fullPhoto = (ImageView)findViewById(R.id.full_photo);
		ImageView photo = (ImageView)findViewById(R.id.photo);
		photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Only URLs longer than 5 characters are loaded. A null or shorter URL uses the default
		// topic background for both the thumbnail and the full-size view.
		if (group.getImageUrl() != null && group.getImageUrl().length() > 5) {
			AsyncBitmapLoader.getInstance().loadBitmapEx(photo, group.getImageUrl(),
				new AsyncBitmapLoader.ImageCallBack() {
				@Override
				public void imageLoad(ImageView imageView, Bitmap bitmap) {
					// The thumbnail and the full-size image share one loaded bitmap. A null bitmap
					// leaves both views unchanged.
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
						fullPhoto.setImageBitmap(bitmap);
					}
				}
			});
		} 
		else {
			photo.setImageResource(R.drawable.topic_default_bg);
			fullPhoto.setImageResource(R.drawable.topic_default_bg);
		}
		
		TextView idView = (TextView)findViewById(R.id.public_id);
		// The resource string is a format pattern. The visible id fills its placeholder, and the
		// life value is applied the same way below.
		String str_id_org = res.getString(R.string.topic_setting_id);
		String str_id = String.format(str_id_org, group.getVisibleId());
		idView.setText(str_id);
		
		// Private topics get a lock-style drawable left of the id. setBounds is needed because
		// setCompoundDrawables uses the drawable's own bounds, and without it the image would not
		// show.
		if (!group.isPublic()) {
			Drawable img = getResources().getDrawable(R.drawable.private_w); 
			img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight()); 
			idView.setCompoundDrawables(img, null, null, null);
		}
		
		TextView lifeView = (TextView)findViewById(R.id.life);
		String str_life_org = res.getString(R.string.topic_setting_life);
		String str_life = String.format(str_life_org, group.getLife());
		lifeView.setText(str_life);

		// Both rows reuse one row layout, so btn_switch has to be looked up inside each row rather
		// than on the activity.
		RelativeLayout swtichTopLayout = (RelativeLayout) findViewById(R.id.item_top);
		swtichTop = (ToggleButton)swtichTopLayout.findViewById(R.id.btn_switch);

		RelativeLayout swtichSilentLayout = (RelativeLayout) findViewById(R.id.item_silent);
		swtichSilent = (ToggleButton)swtichSilentLayout.findViewById(R.id.btn_switch);

		// Saves only when setTop reports that a change is needed. Otherwise nothing is shown or
		// saved, which also covers calls made with the state the group already has.
		swtichTop.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			@Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				group.isTop();
				boolean needUpdate = group.setTop(isChecked);
            	if (needUpdate) {
    				// The dialog is shown before the save starts, so the handler always has a
    				// dialog to dismiss when the result arrives.
    				mWaitDialog = ProgressDialog.show(TopicSettingActivity.this, "同步", "正在同步…");
    	    	   	group.getAVObject().saveInBackground(new SaveCallback(){
    				@Override
    				public void done(AVException e) {
    						if (e == null) {
    							handler.sendEmptyMessage(SET_TOP_OK);
    					   }
    					   else {
    							handler.sendEmptyMessage(SET_TOP_FAIL);
    					   }
    				   }
    	    	   	});
            	}
            }
        });
		
		// Same flow as the pin switch, using setSilent and the SET_SILENT_* codes.
		swtichSilent.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			@Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

				boolean needUpdate = group.setSilent(isChecked);

            	if (needUpdate) {
    				mWaitDialog = ProgressDialog.show(TopicSettingActivity.this, "同步", "正在同步…");
    	    	   	group.getAVObject().saveInBackground(new SaveCallback(){
    				@Override
    				public void done(AVException e) {
    						if (e == null) {
    							handler.sendEmptyMessage(SET_SILENT_OK);
    					   }
    					   else {
    							handler.sendEmptyMessage(SET_SILENT_FAIL);
    					   }
    				   }
    	    	   	});
            	}
            }
        });
		
		// The full-size photo covers the screen when shown. Tapping it hides it again, and tapping
		// the photo row shows it.
		fullPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fullPhoto.setVisibility(View.GONE);
			}

		});
		
		RelativeLayout photoLayout = (RelativeLayout)findViewById(R.id.photo_layout);
		photoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fullPhoto.setVisibility(View.VISIBLE);
			}
		});
		// Each call wires up or styles one row. initItemMember also runs on every onResume to
		// refresh the count.
		initItemTop();
		initItemSilent();
		initItemInvite();
		initItemAdd();
		initItemMember();
		initItemReport();
		initItemQuit();
		initBtnPenPen();
	}

	@Override
	public void actionBarleftButton(View v) {
		finish();
	}

	@Override
	public void next(View v) {
	}

	/**
	 * Returns whatever GroupManager holds for the id. Callers here do not check for null.
	 */
	private PpGroup getGroupById(String id) {
		return GroupManager.getInstance().getPpGroupById(id);
	}
	
    /**
     * The pin row shows only its switch; the info area and indicator are hidden. initItemSilent
     * does the same for the mute row.
     */
    private void initItemTop() {
		View v = findViewById(R.id.item_top);
		
		v.findViewById(R.id.btn_switch).setVisibility(View.VISIBLE);
		v.findViewById(R.id.info_layout).setVisibility(View.GONE);
		v.findViewById(R.id.led).setVisibility(View.GONE);
	}

    private void initItemSilent() {
    	View v = findViewById(R.id.item_silent);  	
    	v.findViewById(R.id.btn_switch).setVisibility(View.VISIBLE);
    	v.findViewById(R.id.info_layout).setVisibility(View.GONE);
    	v.findViewById(R.id.led).setVisibility(View.GONE);
    }

    /**
     * Builds an invite text from the topic name and its visible id, then opens the one-key share
     * sheet. Email is hidden from the sheet, and the sheet is shown with the application context
     * rather than the activity.
     */
    private void initItemInvite() {
    	View v = findViewById(R.id.item_invite);
    	
    	v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	String text = "我正在喷喷讨论话题【" + group.getGroupName() + "】，话题ID " + group.getVisibleId() + "，等你加入!";
                OnekeyShare oks = new OnekeyShare();
       		 
                oks.addHiddenPlatform(Email.NAME);
                  
                oks.setTitle(getString(R.string.share_title));  //分享标题
                oks.setTitleUrl(getString(R.string.share_url));  //分享标题链接
                oks.setText(text);  //分享内容
                oks.setImageUrl("http://img.example/share_icon.png");  //分享图片
                oks.setUrl(getString(R.string.share_url));  //分享链接
                oks.setComment(text);
                oks.setSite(getString(R.string.share_title));  //发布分享的应用名称
                oks.setSiteUrl(getString(R.string.share_url));  //发布分享应用链接

                // 启动分享GUI
                oks.show(PpApplication.getInstance().getApplicationContext());
            }
        });
    }
    
    /**
     * Opens the add-members screen, passing the id from the launching intent under "groupId".
     */
    private void initItemAdd() {
    	View v = findViewById(R.id.item_add);
    	v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(TopicSettingActivity.this, TopicAddMembersActivity.class);               
                i.putExtra("groupId", groupId);
                startActivity(i);
            }
        });
    }

    /**
     * Shows the group's user count; the int is turned into text by concatenation. The click opens
     * the member list using the group's own id.
     */
    private void initItemMember() {
    	View v = findViewById(R.id.item_member);
    	TextView countTv = (TextView)v.findViewById(R.id.count);
    	countTv.setText(""+group.getUserCount());
    	
    	v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(TopicSettingActivity.this, TopicMembersActivity.class);               
                i.putExtra("groupId", group.getGroupID());
                startActivity(i);
            }
        });
    }
    
    /**
     * Tapping the report row opens the reason list built by onReportBtnClick.
     */
    private void initItemReport() {
    	View v = findViewById(R.id.item_report);
    	
    	v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
        		onReportBtnClick();
            }
        });
    }    
    
    /**
     * The leave row gets its own text colour. A confirmation dialog must be accepted before
     * anything is changed; cancel does nothing.
     */
    private void initItemQuit() {
    	View v = findViewById(R.id.item_quit);
    	TextView tv = (TextView)v.findViewById(R.id.item_title);
    	tv.setTextColor(getResources().getColor(R.color.topic_setting_quit_text_color));
    	
    	v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {		       
				Dialog alertDialog = new AlertDialog.Builder(TopicSettingActivity.this)
						.setTitle(getString(R.string.topic_setting_item_quit_dialog_title)).setPositiveButton(getString(R.string.add_member_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// The local group is marked quit before its AVObject is
										// saved. Only QUIT_OK broadcasts and closes the screen;
										// QUIT_FAIL marks it joined again.
										group.quit();
										mWaitDialog = ProgressDialog.show(TopicSettingActivity.this, "同步", "正在同步…");
										group.getAVObject().saveInBackground(new SaveCallback() {
											@Override
											public void done(AVException e) {
												if (e == null) {
													handler.sendEmptyMessage(QUIT_OK);
												} 
												else {
													handler.sendEmptyMessage(QUIT_FAIL);
												}
											}
										});
									}
								}).setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
				alertDialog.show();		    	   	
            }
        });
    }
    
	/**
	 * The main button broadcasts a request to switch the chat to this topic, then brings
	 * MainActivity forward with the group id and closes this screen.
	 */
	private void initBtnPenPen() {
			View v = findViewById(R.id.button);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					//广播通知切换到该话题
					Intent intent = new Intent();
					intent.putExtra("groupId", group.getGroupID());
					intent.setAction("com.garderex.PenPen.changeChatObject");
					sendBroadcast(intent);
					
	                Intent i = new Intent(TopicSettingActivity.this, MainActivity.class);
	                i.putExtra("groupId", groupId);
	                // FLAG_ACTIVITY_BROUGHT_TO_FRONT asks for an existing MainActivity to be
	                // reused where possible, rather than stacking a fresh one on top.
	                i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	                startActivity(i);
	                finish();
				}
			});
	}
	
	/**
	 * Created on the main thread, so it receives the background save results there. This is what
	 * lets it show toasts, change the switches and finish the activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A confirmed leave tells other parts of the app through the topicConfig broadcast
			// before this screen closes.
			if (msg.what == QUIT_OK) {
				Toast.makeText(TopicSettingActivity.this, "退出成功", Toast.LENGTH_SHORT).show();	
				sendQuitBc();
				finish();
				
			} 
			else if (msg.what == QUIT_FAIL){
				Toast.makeText(TopicSettingActivity.this, "退出失败", Toast.LENGTH_SHORT).show();	
				// 同步失败，恢复原来的成员状态
				group.join();
				
			} 
			else if (msg.what == SET_TOP_OK){
				Toast.makeText(TopicSettingActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
				// Broadcasts the group's current pin state, which after a successful save is the
				// value the user chose.
				sendSetTopBc(group.isTop());
			} 
			else if (msg.what == SET_TOP_FAIL){
				Toast.makeText(TopicSettingActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
				
				// 同步失败，恢复原来的置顶状态
				if (group.isTop() == true) {
					group.setTop(false); 
					swtichTop.setChecked(false); 
				}
				else {
					group.setTop(true); 
					swtichTop.setChecked(true); 
				}
			}
			else if (msg.what == SET_SILENT_OK) {
				Toast.makeText(TopicSettingActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
			} 
			else if (msg.what == SET_SILENT_FAIL){
				Toast.makeText(TopicSettingActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
				
				// 同步失败，恢复原来的免打扰状态
				if (group.isSilent() == true) {
					group.setSilent(false); 
					swtichSilent.setChecked(false);
				}
				else {
					group.setSilent(true); 
					swtichSilent.setChecked(true);
				}
			}
			// Runs for every result code. Each code is only posted after a path that has already
			// shown mWaitDialog.
			mWaitDialog.dismiss();
		}
	};

	/**
	 * Sends the topicConfig broadcast with cfgType TYPE_SET_TOP, the group id and the new pin
	 * flag.
	 */
	private void sendSetTopBc(boolean isTop) {
		Intent intent = new Intent();
		intent.putExtra("groupId", group.getGroupID());
		intent.putExtra("cfgType", TopicConfig.TYPE_SET_TOP);
		intent.putExtra("isTop", isTop);
		intent.setAction("com.garderex.PenPen.topicConfig");
		sendBroadcast(intent);
	}
	
	/**
	 * Sends the topicConfig broadcast with cfgType TYPE_QUIT and the group id. The handler calls
	 * it before finish().
	 */
	private void sendQuitBc() {
		Intent intent = new Intent();
		intent.putExtra("groupId", group.getGroupID());
		intent.putExtra("cfgType", TopicConfig.TYPE_QUIT);
		intent.setAction("com.garderex.PenPen.topicConfig");
		sendBroadcast(intent);
	}

    /**
     * Popup menus for inviting and reporting, plus the dimming background view found in onCreate.
     * The listeners below read the two popup fields.
     */
    InviteFriendPopupWindow inviteMenuWindow;
    ReportPopupWindow reportMenuWindow;
    ImageView popupMenuBg;
    
    /**
     * Closes the invite popup first, then shares plain text to the chosen platform. The QQ and
     * QZone cases also set title and site links. Ids without a case only close the popup.
     */
    private View.OnClickListener inviteItemsOnClick = new View.OnClickListener(){
        @SuppressWarnings("deprecation")
		public void onClick(View v) {
        	inviteMenuWindow.dismiss();
        	
        	switch(v.getId()) {
			case R.id.btn_weixin:
                    Wechat.ShareParams wechatParams = new Wechat.ShareParams();
                    wechatParams.setShareType(Platform.SHARE_TEXT);
                    share(wechatParams, Wechat.NAME);
		            break;
			
			case R.id.btn_pengyouquan:
                WechatMoments.ShareParams momentsParams = new WechatMoments.ShareParams();
                momentsParams.setShareType(Platform.SHARE_TEXT);
                share(momentsParams, WechatMoments.NAME);
                break;
                
			case R.id.btn_qzone:
                QZone.ShareParams qzoneParams = new QZone.ShareParams();
                
                qzoneParams.setTitleUrl(getString(R.string.share_url));
                // QZone is given an empty site name, while its site URL is still set.
                qzoneParams.setSite("");
                qzoneParams.setSiteUrl(getString(R.string.share_url));
                
                share(qzoneParams, QZone.NAME);
		        break;
		        
			case R.id.btn_qq:
                QQ.ShareParams qqParams = new QQ.ShareParams();
                
                qqParams.setTitleUrl(getString(R.string.share_url));

                share(qqParams, QQ.NAME);
		        break;
			}
        }
    };
	
    /**
     * Maps the six report buttons to indexes 0–5 in stringIds; an id with no case falls back to 0.
     * It then saves a PPFeedback report just as the reason dialog does.
     */
    private View.OnClickListener reportItemsOnClick = new View.OnClickListener(){
        @SuppressWarnings("deprecation")
		public void onClick(View v) {
        	reportMenuWindow.dismiss();
        	
        	int which = 0;
        	switch(v.getId()) {
			case R.id.btn_1:
				which = 0;
	            break;
			case R.id.btn_2:
				which = 1;
	            break;
			case R.id.btn_3:
				which = 2;
	            break;
			case R.id.btn_4:
				which = 3;
	            break;
			case R.id.btn_5:
				which = 4;
	            break;
			case R.id.btn_6:
				which = 5;
				break;
			}
        	
        	AVObject feedback = new AVObject("PPFeedback");
    		feedback.put("type", "report");
    		// Stores the reason's display text for the current locale, not its resource id.
    		feedback.put("content", getString(stringIds[which]));
    		feedback.put("owner", AVUser.getCurrentUser());
    		feedback.put("createdAt", DateUtils.getNowDateToStr());
    		feedback.saveInBackground(new SaveCallback() {
    			@Override
    			public void done(AVException e) {
    					if (e == null) {
    						Toast.makeText(TopicSettingActivity.this, "举报成功", Toast.LENGTH_SHORT).show();						
    				   }
    				   else {
    				   		Toast.makeText(TopicSettingActivity.this, "举报失败", Toast.LENGTH_SHORT).show();
    				   }
    			   }
    			});
        }
    };
	   
    /**
     * Report reasons. The index order is shared by the popup mapping and the dialog's which value,
     * so the order must not change without updating both.
     */
    private static final int[] stringIds = new int[] {
        R.string.report_friend_title_sex,
        R.string.report_friend_title_cheat,
        R.string.report_friend_title_abuse,
        R.string.report_friend_title_annoy,
        R.string.report_friend_anti_government,
        R.string.report_friend_other
	};

    /**
     * Lists the six reasons in stringIds order. Because of that order, the dialog's which value is
     * the index into stringIds. Picking a reason saves a PPFeedback record of type "report" with
     * the reason text, the current user and the time as a string. The result is reported by a
     * toast.
     */
    private void onReportBtnClick() {
    	 String[] items = new String[] {
    			 getString(stringIds[0]),
    			 getString(stringIds[1]),
    			 getString(stringIds[2]),
    			 getString(stringIds[3]),
    			 getString(stringIds[4]),
    			 getString(stringIds[5])
         };
    	 new AlertDialog.Builder(TopicSettingActivity.this)
         .setItems(items, new DialogInterface.OnClickListener() {
             // The dialog closes on its own after an item is picked, so only the save is needed
             // here.
             public void onClick(DialogInterface dialog, int which) {
            	 
             	AVObject feedback = new AVObject("PPFeedback");
             	feedback.put("type", "report");
             	feedback.put("content", getString(stringIds[which]));
             	feedback.put("owner", AVUser.getCurrentUser());
             	feedback.put("createdAt", DateUtils.getNowDateToStr());
             	feedback.saveInBackground(new SaveCallback() {
         			@Override
         			public void done(AVException e) {
         					if (e == null) {
         						Toast.makeText(TopicSettingActivity.this, "举报成功", Toast.LENGTH_SHORT).show();						
         				   }
         				   else {
         				   		Toast.makeText(TopicSettingActivity.this, "举报失败", Toast.LENGTH_SHORT).show();
         				   }
         			   }
         			});
             }
         }).setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				dialog.dismiss();
			}
		}).show();
    }
    
	/**
	 * Bottom-sheet popup of share buttons. Each button except cancel forwards to the listener
	 * passed in, which decides by view id what to share.
	 */
	public class InviteFriendPopupWindow extends PopupWindow {
	    private Button btn_1, btn_2, btn_3, btn_4, btn_5, btn_6, btn_cancel;
	    private View mMenuView;

	    public InviteFriendPopupWindow(Activity context,View.OnClickListener itemsOnClick) {
	        super(context);
	        LayoutInflater inflater = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Inflated without a parent, so the popup's own width and height settings below decide
	        // its size.
	        mMenuView = inflater.inflate(R.layout.topic_setting_invite_popup, null);
	        btn_1 = (Button) mMenuView.findViewById(R.id.btn_weibo);
	        btn_2 = (Button) mMenuView.findViewById(R.id.btn_qq);
	        btn_3 = (Button) mMenuView.findViewById(R.id.btn_weixin);
	        btn_4 = (Button) mMenuView.findViewById(R.id.btn_pengyouquan);
	        btn_5 = (Button) mMenuView.findViewById(R.id.btn_qzone);
	        btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
	        
	        //取消按钮
	        btn_cancel.setOnClickListener(new View.OnClickListener() {

	            public void onClick(View v) {
	                //销毁弹出框
	                dismiss();
	            }
	        });
	        //设置按钮监听
	        btn_1.setOnClickListener(itemsOnClick);
	        btn_2.setOnClickListener(itemsOnClick);
	        btn_3.setOnClickListener(itemsOnClick);
	        btn_4.setOnClickListener(itemsOnClick);
	        btn_5.setOnClickListener(itemsOnClick);
	        //设置弹出窗体的View
	        this.setContentView(mMenuView);
	        //设置弹出窗体的宽
	        this.setWidth(LayoutParams.MATCH_PARENT);
	        //设置弹出窗体的高
	        this.setHeight(LayoutParams.WRAP_CONTENT);
	        //设置弹出窗体可点击
	        this.setFocusable(true);
	        //设置弹出窗体动画效果
	        this.setAnimationStyle(R.style.AnimBottom);
	        //实例化一个ColorDrawable颜色为透明
	        ColorDrawable dw = new ColorDrawable(0);
	        //设置弹出窗体的背景
	        this.setBackgroundDrawable(dw);
	        //mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
	        mMenuView.setOnTouchListener(new View.OnTouchListener() {		
				// Dismisses when a touch lifts above the top edge of pop_layout, i.e. on the
				// see-through area. For example, if pop_layout starts at y=400, a lift at y=250
				// closes the popup and one at y=500 does not. Every touch is consumed.
				@Override
				public boolean onTouch(View v, MotionEvent event) {
		            
					int height = mMenuView.findViewById(R.id.pop_layout).getTop();
		            int y=(int) event.getY();
		            if(event.getAction()==MotionEvent.ACTION_UP){
		                if(y<height){
		                    dismiss();
		                }
		            }				
					return true;
				}
			});	        
		}
	}

	
    /**
     * Same bottom-sheet popup as the invite one, but with six reason buttons that all forward to
     * the report listener.
     */
    public class ReportPopupWindow extends PopupWindow {
        private Button btn_1, btn_2, btn_3, btn_4, btn_5, btn_6, btn_cancel;
        private View mMenuView;

        public ReportPopupWindow(Activity context,View.OnClickListener itemsOnClick) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, like the invite popup, so the popup's own size settings
            // apply.
            mMenuView = inflater.inflate(R.layout.topic_setting_report_popup, null);
            btn_1 = (Button) mMenuView.findViewById(R.id.btn_1);
            btn_2 = (Button) mMenuView.findViewById(R.id.btn_2);
            btn_3 = (Button) mMenuView.findViewById(R.id.btn_3);
            btn_4 = (Button) mMenuView.findViewById(R.id.btn_4);
            btn_5 = (Button) mMenuView.findViewById(R.id.btn_5);
            btn_6 = (Button) mMenuView.findViewById(R.id.btn_6);
            btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
            
            //取消按钮
            btn_cancel.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    //销毁弹出框
                    dismiss();
                }
            });
            //设置按钮监听
            btn_1.setOnClickListener(itemsOnClick);
            btn_2.setOnClickListener(itemsOnClick);
            btn_3.setOnClickListener(itemsOnClick);
            btn_4.setOnClickListener(itemsOnClick);
            btn_5.setOnClickListener(itemsOnClick);
            btn_6.setOnClickListener(itemsOnClick);
            //设置弹出窗体的View
            this.setContentView(mMenuView);
            //设置弹出窗体的宽
            this.setWidth(LayoutParams.MATCH_PARENT);
            //设置弹出窗体的高
            this.setHeight(LayoutParams.WRAP_CONTENT);
            //设置弹出窗体可点击
            this.setFocusable(true);
            //设置弹出窗体动画效果
            this.setAnimationStyle(R.style.AnimBottom);
            //实例化一个ColorDrawable颜色为透明
            ColorDrawable dw = new ColorDrawable(0);
            //设置弹出窗体的背景
            this.setBackgroundDrawable(dw);
            //mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
            mMenuView.setOnTouchListener(new View.OnTouchListener() {		
				// Same outside-tap rule as the invite popup: a lift above pop_layout's top closes
				// the popup, and every touch is consumed.
				@Override
				public boolean onTouch(View v, MotionEvent event) {
		            
					int height = mMenuView.findViewById(R.id.pop_layout).getTop();
		            int y=(int) event.getY();
		            if(event.getAction()==MotionEvent.ACTION_UP){
		                if(y<height){
		                    dismiss();
		                }
		            }				
					return true;
				}
			});	        
		}
	}
	
    /**
     * Adds the common share title and text to platform-specific params, then shares through the
     * named ShareSDK platform.
     */
    public void share(Platform.ShareParams params, String name) {
        params.setTitle(getString(R.string.share_title));
        params.setText(getString(R.string.share_content));

        Platform platform = ShareSDK.getPlatform(name);
        // The callbacks are empty, so success, error and cancel are all ignored and the user gets
        // no feedback from this path.
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
            }

            @Override
            public void onCancel(Platform platform, int i) {
            }
        });
        platform.share(params);
    }
}
