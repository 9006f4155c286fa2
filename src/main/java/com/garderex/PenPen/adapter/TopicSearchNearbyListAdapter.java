/*
 * Fills each row with the position number in every text field and penpen_icon in both image views.
 */
package com.garderex.PenPen.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garderex.PenPen.R;

import java.util.List;

/**
 * Works on plain Objects, and no field of an item reaches the row.
 */
public class TopicSearchNearbyListAdapter extends ArrayAdapter<Object> {

	private static final String TAG = "RecentlyAdapter";

	private int resource;

	public TopicSearchNearbyListAdapter(Context context, int resourceId,
			List<Object> objects) {
		super(context, resourceId, objects);
		resource = resourceId;
	}

	/**
	 * Kept as the row's tag so a recycled row reuses its six child views without new lookups.
	 */
	private class ViewHolder {
		ImageView photo;
		TextView title;
		TextView name;
		TextView member_count;
		TextView distance;
		ImageView add;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder vh;
		
		if (convertView == null) {
			vh = new ViewHolder();

			// The cast requires the root of the inflated layout to be a LinearLayout; any other
			// root throws ClassCastException.
			convertView = (LinearLayout) LayoutInflater.from(getContext()).inflate(resource, null);
			
			vh.photo = (ImageView) convertView.findViewById(R.id.photo);
			vh.title = (TextView) convertView.findViewById(R.id.title);
			vh.name = (TextView) convertView.findViewById(R.id.name);
			vh.member_count = (TextView) convertView.findViewById(R.id.member_count);
			vh.distance = (TextView) convertView.findViewById(R.id.distance);
			vh.add = (ImageView) convertView.findViewById(R.id.add);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		getItem(position);
		vh.photo.setImageResource(R.drawable.penpen_icon);
		// Every text field gets the position as a string, so row 3 shows "3" in title, name,
		// member count and distance.
		vh.title.setText(""+position);
		vh.name.setText(""+position);
		vh.member_count.setText(""+position);
		vh.distance.setText(""+position);
		vh.add.setImageResource(R.drawable.penpen_icon);

		return convertView;
	}
	
	View.OnClickListener highlightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 点击时改变背景颜色
			v.setBackgroundColor(Color.parseColor("#F5F5DC"));
		}
	};
}
