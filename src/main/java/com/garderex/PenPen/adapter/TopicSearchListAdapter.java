/*
 * Turns a list of PpGroup search results into rows that show a photo or initial, a "#"-prefixed
 * name, the member count, and a distance or elapsed-time label chosen by setOrderType. Tapping a
 * row's button for a group GroupManager does not yet hold joins it locally, shows a progress
 * dialog and saves the group's AVObject in the background. The save result is posted to handler,
 * which either registers the group, refreshes the list and broadcasts a join, or calls quit on the
 * group. addGroup and mWaitDialog carry the pending join from the click to the handler.
 */
package com.garderex.PenPen.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.SaveCallback;
import com.garderex.PenPen.R;
import com.garderex.PenPen.contact.PpGroup;
import com.garderex.PenPen.manager.GroupManager;
import com.garderex.PenPen.manager.LctManager;
import com.garderex.PenPen.manager.TopicConfig;
import com.garderex.PenPen.utils.AsyncBitmapLoader;
import com.garderex.PenPen.utils.DateUtils;
import com.garderex.PenPen.viewflow.CircleImageView;

import java.util.List;

public class TopicSearchListAdapter extends ArrayAdapter<PpGroup> {

	private static final String TAG = "RecentlyAdapter";
	private Resources res = null;
	
	private int resource;
	public static final int TYPE_NONE = 0;
	public static final int TYPE_DISTANCE = 1;
	public static final int TYPE_TIME = 2;
	
	/**
	 * Read on every getView, so a new value shows once rows are rebound; values other than the
	 * three TYPE constants leave the distance text untouched.
	 */
	private int orderType = TYPE_NONE;
	
	/**
	 * Group whose join is in flight: set by the click listener before the save starts, then read
	 * by handler and sendJoinBc when the result arrives.
	 */
	private PpGroup addGroup;
	
	public TopicSearchListAdapter(Context context, int resourceId,
			List<PpGroup> objects) {
		super(context, resourceId, objects);
		resource = resourceId;
		res = getContext().getResources();
	}
	
	public void setOrderType(int t){
		orderType = t;
	}
	
	private static final LctManager LocManager = null;
	
	/**
	 * Stored as the row's tag so a recycled row reuses its child views without repeating the
	 * findViewById lookups.
	 */
	private class ViewHolder {
		CircleImageView photo;
		TextView title;
		TextView name;
		TextView member_count;
		TextView distance;
		ImageView add;
		RelativeLayout btnLayout;
	}
	
	/**
	 * Receivers registered for the topicConfig action get the joined group's id and
	 * TopicConfig.TYPE_JOIN.
	 */
	private void sendJoinBc(){
		Intent intent = new Intent();
		intent.putExtra("groupId",addGroup.getGroupID());
		intent.putExtra("cfgType",TopicConfig.TYPE_JOIN);
		intent.setAction("com.garderex.PenPen.topicConfig");
		getContext().sendBroadcast(intent);
	}
	
	private ProgressDialog mWaitDialog;
	/**
	 * A Handler built without a Looper runs on the thread that created the adapter; what 0 means
	 * the save succeeded and 1 means it failed.
	 */
	private Handler handler = new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
	    	super.handleMessage(msg);
	    	if(msg.what==0){
	    		GroupManager.getInstance().addPpGroup(addGroup);
	    		notifyDataSetChanged();
	    		sendJoinBc();
	    	}else if(msg.what==1){
	    		addGroup.quit();
	    	}
	    	// Closed after either outcome so the wait dialog ends with the save.
	    	if(mWaitDialog!=null)
	    		mWaitDialog.dismiss();
	    }
	};
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder vh;
		
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(resource, null);
			vh.photo = (CircleImageView) convertView.findViewById(R.id.photo);
			vh.title = (TextView) convertView.findViewById(R.id.title);
			vh.name = (TextView) convertView.findViewById(R.id.name);
			vh.member_count = (TextView) convertView.findViewById(R.id.member_count);
			vh.distance = (TextView) convertView.findViewById(R.id.distance);
			vh.add = (ImageView) convertView.findViewById(R.id.add);
			vh.btnLayout = (RelativeLayout) convertView.findViewById(R.id.btn_layout);
			
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		// After a successful join, notifyDataSetChanged rebinds the row and check now returns
		// true, which switches the icon to join_friend.
		PpGroup group = getItem(position);
		// 设置添加按钮的显示
		if(GroupManager.getInstance().check(group.getGroupID()))
			vh.add.setImageResource(R.drawable.join_friend);
		else
			vh.add.setImageResource(R.drawable.manual_add_friend_button);
		
		// The listener reads the group back from v's tag, so it acts on whatever group the row
		// holds when it is tapped.
		vh.btnLayout.setTag(group);
		vh.btnLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				PpGroup group = (PpGroup)v.getTag();
				
				// Taps on groups GroupManager already holds do nothing.
				if(!GroupManager.getInstance().check(group.getGroupID())){
					
					addGroup = group;
					mWaitDialog = ProgressDialog.show(getContext(), "正在添加", null);
					// The join is applied locally before the save, and the failure branch of
					// handler calls quit on the same group.
					group.join();
					//需要向网络存储一次
					group.getAVObject().saveInBackground(new SaveCallback(){
						@Override
						public void done(AVException e) {
							if(e == null){
								handler.sendEmptyMessage(0);
							}else{
								handler.sendEmptyMessage(1);
							}											
						}
						
					});
				}
			}
		});
		
		String str_count_org = res.getString(R.string.topic_list_menber_count);
		String str_count = String.format(str_count_org, group.getUserCount());
		vh.member_count.setText(str_count);
		
		if(orderType == TYPE_DISTANCE){
			vh.distance.setText(getDistanceString(group));
		}else if(orderType == TYPE_TIME){
			vh.distance.setText(getTimeString(group));
		}else if(orderType == TYPE_NONE){
			vh.distance.setText("");
		}
		
		
		String name = group.getGroupName();
		String imageUrl = group.getImageUrl();
		
		vh.name.setText("#"+name);
		// URLs of five characters or fewer count as missing; a null bitmap from the loader leaves
		// the current image in place.
		if(imageUrl != null && imageUrl.length() > 5){
			AsyncBitmapLoader.getInstance().loadBitmapEx(vh.photo, imageUrl,
					new AsyncBitmapLoader.ImageCallBack() {
						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
			vh.title.setVisibility(View.GONE);
		}else{
			vh.photo.setImageResource(R.drawable.topic_icon_default);
			vh.title.setVisibility(View.VISIBLE);
			// Fallback shows the name's first character, or "#" when the name is null.
			if(name!=null)
				vh.title.setText(name.substring(0, 1));
			else
				vh.title.setText("#");
		}
		return convertView;
	}
	
	/**
	 * Uses the largest nonzero unit: day 0, hour 3, min 20 formats the hour string with 3; all
	 * zeros give the right-now string.
	 */
	private String getTimeString(PpGroup group){
		String str_life = "";
		DateUtils.PassTime passTime = group.getPassTime();
	    if(passTime.day!=0){
	    	String str_life_org = res.getString(R.string.topic_search_day_ago);
	    	str_life = String.format(str_life_org, passTime.day);
	    }else if(passTime.hour!=0){
	    	String str_life_org = res.getString(R.string.topic_search_hour_ago);
	    	str_life = String.format(str_life_org, passTime.hour);
	    }else if(passTime.min!=0){
	    	String str_life_org = res.getString(R.string.topic_search_min_ago);
	    	str_life = String.format(str_life_org, passTime.min);
	    }else{
	    	str_life = res.getString(R.string.topic_search_right_now);
	    }
	    return str_life;
	}
	
	private String getDistanceString(PpGroup group){
		String str_dis=null;
		AVGeoPoint groupLoc = (AVGeoPoint)group.getAVObject().get("location");
		// Groups whose AVObject has no "location" show "0m".
		if (groupLoc != null) {
			LctManager.getMyLocation();
			int d_M = (int)LctManager.getDistance(groupLoc.getLongitude(), 
					groupLoc.getLatitude(), 
					LctManager.Pos.lon, 
					LctManager.Pos.lat);
			// Strictly above 1000 m, the value is truncated to one decimal in km: 2345 gives
			// 23.45, then 23, then "2.3km"; exactly 1000 gives "1000m".
			if(d_M>1000){
				double d_float = ((int)(d_M/1000.0*10))/10.0;
				str_dis = d_float + "km";
			}else{
				str_dis = d_M+"m";
			}
		}else{
			str_dis = "0m";
		}
		return str_dis;
	}
	
	View.OnClickListener highlightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 点击时改变背景颜色
			v.setBackgroundColor(Color.parseColor("#F5F5DC"));
		}
	};
}
