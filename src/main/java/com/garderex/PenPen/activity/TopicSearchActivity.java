/*
 * Hosts three tabs for finding topic groups (nearby, lately and search), each a fragment shown in
 * one container, plus a full-photo overlay for a chosen group. buttonHander builds the tab buttons
 * in onCreate and selects nearby. A tab click calls it again: it recolors the icons and calls
 * onTabClick. onTabClick creates that tab's fragment on first use and gives it the shared
 * DoShowFullPhoto listener; switchContent then hides the current fragment and adds or shows the
 * new one. Fragments call the listener to open the overlay, and the contact list is refreshed from
 * the network on pause.
 */
package com.garderex.PenPen.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.garderex.PenPen.R;
import com.garderex.PenPen.adapter.SearchFriendAdapter;
import com.garderex.PenPen.contact.PpContact;
import com.garderex.PenPen.contact.PpGroup;
import com.garderex.PenPen.manager.ContactManager;
import com.garderex.PenPen.manager.LctManager;
import com.garderex.PenPen.utils.AsyncBitmapLoader;

import java.util.List;

public class TopicSearchActivity extends BaseActivity {

	@SuppressWarnings("unused")
	private static final String TAG = "AddFriendActivity";
	private static Handler handler;
	private static final int MSG_UPDATE_MANUAL = 0;
	private EditText contentEditText;
	private Context context;
	private ListView listView;
	private FrameLayout fullPhotoLayout;
	private TopicSearchFragmentLately mFragmentLately;
	private TopicSearchFragmentNearby mFragmentNearby;
	private TopicSearchFragmentSearch mFragmentSearch;
	private final int BTN_NEARBY = 0;
	private final int BTN_LATELY = 1;
	private final int BTN_SEARCH = 2;
	/**
	 * Fragment currently shown; switchContent compares against it, so choosing the tab already on
	 * screen changes nothing.
	 */
	Fragment mCurContent;
	private DoShowFullPhoto show;
	LctManager.Pos pos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tabs' fragments are made anew below, so none is restored from the saved state;
		// restored ones would stay in the container beside them, without the photo listener.
		super.onCreate(null);
		setContentView(R.layout.topic_search);
		context = this;
		pos = LctManager.getMyLocation();

		initActionBar();

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {

				// msg.obj holds a list of PpContact, and the list's adapter is replaced by a
				// SearchFriendAdapter over it.
				case MSG_UPDATE_MANUAL:
					List<PpContact> contacts = (List<PpContact>) msg.obj;
					SearchFriendAdapter adapter = new SearchFriendAdapter(
							context,
							R.layout.add_friend_manual_item,
							contacts, null, false);
					listView.setAdapter(adapter);				
					break;

				default:
					break;
				}
			}

		};

		// One listener instance is shared by all three tab fragments.
		show = new DoShowFullPhoto();
		fullPhotoLayout = ((FrameLayout) findViewById(R.id.full_photo_layout));
		fullPhotoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fullPhotoLayout.setVisibility(View.GONE);
				
			}
		});
		// The first call wires the tab buttons and selects the nearby tab.
		buttonHander(true, R.id.btn_nearby);
	}

	/**
	 * Uses the same five-character URL threshold as elsewhere, falls back to the default topic
	 * icon, and always sets the group name.
	 */
	private void setFullPhoto(PpGroup g) {
		String imageUrl = g.getImageUrl();
		ImageView iv = (ImageView) fullPhotoLayout.findViewById(R.id.full_photo);
		TextView tv =  (TextView) fullPhotoLayout.findViewById(R.id.full_photo_name);
		if (imageUrl != null && imageUrl.length() > 5) {
			AsyncBitmapLoader.getInstance().loadBitmapEx(iv,
					imageUrl, new AsyncBitmapLoader.ImageCallBack() {
						@Override
						public void imageLoad(ImageView imageView,
								Bitmap bitmap) {

							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});

		} else {
			iv.setImageResource(R.drawable.topic_icon_default);
		}
		tv.setText(g.getGroupName());
	}

	/**
	 *  show tab
	 */
	int[] buttonTitles = { R.string.topic_search_nearby,R.string.topic_search_lately, R.string.topic_search_search };
	/**
	 * These arrays, like buttonTitles, are parallel and indexed in tab order (nearby, lately,
	 * search), matching BTN_NEARBY, BTN_LATELY and BTN_SEARCH.
	 */
	int[] buttonIconIds = { R.drawable.neighborhood_unchecked, R.drawable.time_w, R.drawable.search_white };
	int[] buttonIconOnFocusIds = { R.drawable.neighborhood_checked, R.drawable.time_blue, R.drawable.search_blue };
	int[] buttonLayoutId = { R.id.btn_nearby, R.id.btn_lately, R.id.btn_search };

	
	private void initActionBar() {
		ImageView leftIcon = (ImageView) findViewById(R.id.left_icon);
		leftIcon.setImageResource(R.drawable.back);

		View rightView = findViewById(R.id.right_icon_layout);
		rightView.setVisibility(View.GONE);
		rightView = findViewById(R.id.right_title);
		rightView.setVisibility(View.GONE);

		TextView titleText = (TextView) findViewById(R.id.title);
		titleText.setText(R.string.topic_search);
	}

	/**
	 * With isInit true, it tags each tab layout with its own view id, installs a click listener
	 * that calls back with isInit false and that id, and sets the titles. Later calls select the
	 * tab whose id matches onClickId and recolor all three.
	 */
	private void buttonHander(boolean isInit, int onClickId) {
		for (int i = 0; i < buttonLayoutId.length; i++) {
			LinearLayout linearLayout = (LinearLayout) findViewById(buttonLayoutId[i]);
			boolean isOnClick = false;
			ImageView icon = (ImageView) linearLayout.findViewById(R.id.icon);
			TextView text = (TextView) linearLayout.findViewById(R.id.text);
			if (isInit) {
				linearLayout.setTag(buttonLayoutId[i]);
				linearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int id = (Integer) v.getTag();
						buttonHander(false, id);
					}
				});

				text.setText(buttonTitles[i]);
			}

			// At init onClickId is R.id.btn_nearby, so onTabClick receives the nearby id at index
			// BTN_NEARBY; after a click, the match is found by comparing view ids.
			if ((isInit && i == BTN_NEARBY) || (!isInit && onClickId == buttonLayoutId[i])) {
				isOnClick = true;
				// Runs once per call, for the single matched tab.
				onTabClick(onClickId);

			}
			if (isOnClick) {
				icon.setImageResource(buttonIconOnFocusIds[i]);
				text.setTextColor(this.getResources().getColor(R.color.button));
			} else {
				icon.setImageResource(buttonIconIds[i]);
				text.setTextColor(Color.WHITE);
			}

			if ((!isInit && onClickId == buttonLayoutId[i])) {

			}

		}

	}
	  public void switchContent(Fragment from, Fragment to) {
	        // A fragment is added to id_content the first time and afterwards only shown or
	        // hidden, so it stays attached across tab switches.
	        if (mCurContent != to) {
	            mCurContent = to;
	            FragmentTransaction transaction = getFragmentManager().beginTransaction();
	            if (from != null) {
	                transaction.hide(from);
	            }
	            if (!to.isAdded()) { // 先判断是否被add过
	                transaction.add(R.id.id_content, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
	            } else {
	                transaction.show(to).commit(); // 隐藏当前的fragment，显示下一个
	            }
	        }
	    }

	/**
	 * Creates each tab's fragment lazily and attaches the photo listener before its first switch.
	 */
	private void onTabClick(int id) {

		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		switch (id) {
		case R.id.btn_search:
			if (mFragmentSearch == null) {
				mFragmentSearch = new TopicSearchFragmentSearch();
				mFragmentSearch.setshowPhotoListener(show);
			}
			switchContent(mCurContent,mFragmentSearch);
			break;
		case R.id.btn_nearby:
			if (mFragmentNearby == null) {
				mFragmentNearby = new TopicSearchFragmentNearby();
				mFragmentNearby.setshowPhotoListener(show);

			}
			switchContent(mCurContent,mFragmentNearby);
			break;
		case R.id.btn_lately:
			if (mFragmentLately == null) {
				mFragmentLately = new TopicSearchFragmentLately();
				mFragmentLately.setshowPhotoListener(show);
			}
			switchContent(mCurContent,mFragmentLately);
			break;
		default:
			break;
		}
		transaction.commit();
	}



	@Override
	protected void onPause() {
		super.onPause();
		// Every pause reloads the current user's contacts from the network only.
		ContactManager.getInstance().reFresh(AVUser.getCurrentUser(),
				AVQuery.CachePolicy.NETWORK_ONLY);
	}

	/**
	 * Callback the tab fragments use to ask this screen to show a group's full photo.
	 */
	public interface ShowFullPhotoListener {
		public void OnShowFullPhoto(PpGroup g);
	}

	private class DoShowFullPhoto implements ShowFullPhotoListener {
		@Override
		public void OnShowFullPhoto(PpGroup g) {
			// The overlay is shown first, then filled with the group's image and name.
			fullPhotoLayout.setVisibility(View.VISIBLE);
			setFullPhoto(g);
		}
	}

}
