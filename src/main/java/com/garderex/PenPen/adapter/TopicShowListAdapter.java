/*
 * Shows a list of PpGroup topics with a public or private label and lock icon, a member count and
 * a life value filled into string resources, and a "#"-prefixed name. The photo comes from the
 * group's image URL through AsyncBitmapLoader. Without a usable URL, the row falls back to a
 * default icon with a one-character title.
 */
package com.garderex.PenPen.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garderex.PenPen.R;
import com.garderex.PenPen.contact.PpGroup;
import com.garderex.PenPen.utils.AsyncBitmapLoader;
import com.garderex.PenPen.viewflow.CircleImageView;

import java.util.List;

public class TopicShowListAdapter extends ArrayAdapter<PpGroup> {

	private static final String TAG = "RecentlyAdapter";
	private Resources res = null;
	
	private int resource;

	public TopicShowListAdapter(Context context, int resourceId,
			List<PpGroup> objects) {
		super(context, resourceId, objects);
		resource = resourceId;
		res = getContext().getResources();
	}

	/**
	 * Stored as the row's tag so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder {
		CircleImageView photo;
		TextView title;
		TextView name;
		TextView member_count;
		TextView lock;
		TextView life;
		ImageView iconLock;
	}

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
			vh.life = (TextView) convertView.findViewById(R.id.life);
			vh.lock = (TextView) convertView.findViewById(R.id.lock);
			vh.iconLock = (ImageView) convertView.findViewById(R.id.icon_lock);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		PpGroup group = getItem(position);
		// The title starts hidden on every bind because a recycled row may still show it from an
		// earlier fallback row.
		vh.title.setVisibility(View.GONE);
		
		// isPublic chooses both the text and the icon, so a recycled row never keeps a lock state
		// from another group.
		if(group.isPublic()){
			vh.lock.setText(R.string.topic_open);
			vh.iconLock.setImageResource(R.drawable.topic_list_icon_unlock);
		} else{
			vh.lock.setText(R.string.topic_privete);
			vh.iconLock.setImageResource(R.drawable.topic_list_icon_lock);
		}
		
		// The placeholders in the member-count and life resources are filled with getUserCount and
		// getLife through String.format.
		String str_count_org = res.getString(R.string.topic_list_menber_count);
		String str_count = String.format(str_count_org, group.getUserCount());
		vh.member_count.setText(str_count);
		
		String str_life_org = res.getString(R.string.topic_list_menber_life);
		String str_life = String.format(str_life_org, group.getLife());
		vh.life.setText(str_life);
		
		
		String name = group.getGroupName();
		String imageUrl = group.getImageUrl();
		
		vh.name.setText("#"+name);
		// URLs of five characters or fewer count as missing. Such rows get the default icon with
		// the name's first character, or "#" if the name is null or empty.
		if(imageUrl != null && imageUrl.length() > 5){
			AsyncBitmapLoader.getInstance().loadBitmapEx(vh.photo, imageUrl,
					new AsyncBitmapLoader.ImageCallBack() {
						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							// A failed load returns a null bitmap, which leaves the current image
							// in place.
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
		}else{
			vh.photo.setImageResource(R.drawable.topic_icon_default);
			vh.title.setVisibility(View.VISIBLE);
			if(name!=null && name.length() > 0)
				vh.title.setText(name.substring(0, 1));
			else
				vh.title.setText("#");
		}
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
