/*
 * Lets the user choose contacts who are not yet in a group and appends their ids to the group's
 * "m" list on the backend. onCreate drops contacts already listed in the group's users, sorts the
 * rest by pinyin, builds the alphabet sidebar index and binds the list adapter. Toggling a row
 * flips its isSelected entry and adds or removes a chip in the horizontal selected strip, which
 * keeps a blank placeholder chip tagged -1 as its last child, so every count subtracts one. The
 * right action button adds the chips' contact ids to the group object, saves in the background,
 * and a Handler reports the outcome on the UI thread, removing the added ids again on failure.
 */
package com.garderex.PenPen.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.SaveCallback;
import com.garderex.PenPen.R;
import com.garderex.PenPen.contact.PpContact;
import com.garderex.PenPen.contact.PpGroup;
import com.garderex.PenPen.manager.ContactManager;
import com.garderex.PenPen.manager.GroupManager;
import com.garderex.PenPen.utils.AsyncBitmapLoader;
import com.garderex.PenPen.utils.PinyinUtils;
import com.garderex.PenPen.utils.UtilsDisplay;
import com.garderex.PenPen.viewflow.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TopicAddMembersActivity extends BaseActivity {

	private static final String TAG = "TopicAddMembersActivity";

	private boolean isNewTopic;
	private List<PpContact> contactList;
	/**
	 * Indexed by position in the sorted contactList, so it must be allocated only after sorting
	 * and is never resized.
	 */
	private boolean[] isSelected;
	private TopicAddMenberListAdapter adapter;
	private ListView allList;
	private HorizontalScrollView scrollView;
	private LinearLayout selectedList;
	private Resources res;
	private Button btn_ok;
	private ProgressDialog mWaitDialog;
	private PpGroup group;
	private List<String> memberListBackup;

	private AlphabetIndexer indexer;
	private TextView alphabetButton;
	/**
	 * sectionMap[k] is the list position of the first contact whose letter is
	 * alphabetText.charAt(k).
	 */
	private int[] sectionMap;
	private String alphabetText = "?";
	/**
	 * Section currently under the finger, or -1 between touches; it stops the list from
	 * re-scrolling while the finger stays inside one section.
	 */
	private int mCurrChoose = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_add_member);

		res = getResources();

		isNewTopic = getIntent().getBooleanExtra("isNewTopic", false);
		String groupId = getIntent().getStringExtra("groupId");

		scrollView = (HorizontalScrollView) findViewById(R.id.selected_list_layout);

		contactList = new ArrayList<PpContact>();

		group = GroupManager.getInstance().getPpGroupById(groupId);
		List<String> memberList = group.getUsers();
		List<PpContact> friendList = ContactManager.getInstance().getContacts();
		for (int i = 0; i < friendList.size(); i++) {
			PpContact friend = friendList.get(i);
			String friendId = friend.getObjectId();
			boolean isFriend = false;

			// A null member list counts as no members, so every contact stays selectable; the scan
			// is linear per contact.
			for (int j = 0; memberList != null && j < memberList.size(); j++) {
				if (memberList.get(j).equals(friendId)) {
					isFriend = true;
					break;
				}
			}
			if (!isFriend) {
				contactList.add(friend);
			}
		}

		// Sorting must come before isSelected is sized and before setAlphabet, because both index
		// by sorted position.
		Collections.sort(contactList, new PinyinNameComparator());
		isSelected = new boolean[contactList.size()];

		selectedList = (LinearLayout) findViewById(R.id.selected_list);
		// The placeholder is added while the strip is empty, so it lands as the only child and
		// later chips are inserted before it.
		addSelectedListItem(R.drawable.add_member_blank_item, "", -1);
		allList = (ListView) findViewById(R.id.member_list);
		adapter = new TopicAddMenberListAdapter(this, R.layout.topic_add_member_list_item_layout, contactList);
		allList.setAdapter(adapter);
		allList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// The flip happens before the icon, chip and button text are updated, since all
				// three read the new state.
				isSelected[position] = !isSelected[position];
				ImageButton btn = (ImageButton) view.findViewById(R.id.add);
				btn.setImageResource(getBtnImg(position));
				onSelectedBtnClick(isSelected[position], position);
				updateActionBarBtn();
			}

		});

		ImageButton btnReturn = (ImageButton) findViewById(R.id.btn_return);
		if (isNewTopic) {
			btnReturn.setVisibility(View.GONE);
		}

		btn_ok = (Button) findViewById(R.id.btn_ok);

		alphabetButton = (TextView) findViewById(R.id.alphabetButton);
		// Must run before setText, which displays the letters this call collects.
		setAlphabet();
		alphabetButton.setText(UtilsDisplay.getTextHtoV(alphabetText));

		setAlpabetListener();
	}

	/* alphabet */
	private void setAlpabetListener() {
		alphabetButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int oldChoose = mCurrChoose;
				final int num = alphabetText.length();
				float alphabetHeight = alphabetButton.getHeight();
				float y = event.getY();
				// Maps the touch height to a section, e.g. height 260, 26 letters, y = 55 gives
				// 55/260 = 0.21 times 26 = 5.5, truncated to section 5, the sixth letter.
				final int sectionPosition = (int) (y / alphabetHeight / (1.0f / num));
				String text;
				int position;
				switch (event.getAction()) {
				// Every action other than ACTION_UP, such as a press or a drag, scrolls to the
				// section under the finger.
				default:
					if (oldChoose != sectionPosition) { // 判断是否移到另一个区域
						// Drags above or below the sidebar yield positions outside 0..num-1, which
						// are ignored here.
						if (sectionPosition >= 0 && sectionPosition < num) {
							text = String.valueOf(alphabetText.charAt(sectionPosition));
							position = getPositionForSection(sectionPosition);
							allList.setSelection(position);
							mCurrChoose = sectionPosition;
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					// Clearing the choice lets the next touch scroll again even if it hits the
					// same section.
					mCurrChoose = -1;
					break;
				}
				return true;
			}

		});
	}

	/**
	 * @param idx
	 * @return 获取字符所在list中的位置
	 */
	private int getPositionForSection(int idx) {
		return sectionMap[idx];
	}

	/**
	 * 建立字母表
	 */
	private void setAlphabet() {
		// s holds the previous contact's letter; a new section starts whenever the current letter
		// differs, e.g. sorted letters A, A, B give alphabetText "AB" and sectionMap {0, 2}.
		String s = new String();
		alphabetText = new String();
		final int temp[] = new int[contactList.size()];
		int count = 0;
		for (int i = 0; i < contactList.size(); i++) {
			String c = contactList.get(i).getName();
			// When the name is empty or yields no pinyin, c keeps the raw name as its key.
			if (c.length() != 0) {
				final String alpha = PinyinUtils.getAlpha(c);
				if (0 != alpha.length()) {
					c = alpha.substring(0, 1).toUpperCase();
				}
			}
			if (!c.equals(s)) {
				alphabetText += c;
				temp[count++] = i;
			}
			s = c;
		}
		// temp is sized for one section per contact; only the first count entries are filled.
		sectionMap = Arrays.copyOfRange(temp, 0, count);
	}

	/**
	 * 根据ASCII码进行排序
	 */
	private int pinyinCompareIgnoreCase(String str1, String str2) {
		String s1 = PinyinUtils.getPingYin(str1);
		String s2 = PinyinUtils.getPingYin(str2);
		return s1.compareToIgnoreCase(s2);
	}

	private int compareContactName(PpContact c1, PpContact c2, boolean justCmpFirstChar) {
		String str1 = c1.getName();
		String str2 = c2.getName();
		// The comparator passes false, so sorting compares whole names.
		if (justCmpFirstChar) {
			str1 = str1.substring(0, 1);
			str2 = str2.substring(0, 1);
		}

		return pinyinCompareIgnoreCase(str1, str2);
	}

	private void doScroll() {
		// Positive only when the chips are wider than the viewport; scrolling by this offset shows
		// the right end, where the placeholder sits.
		int offset = selectedList.getWidth() - scrollView.getWidth();
		if (offset > 0) {
			scrollView.scrollTo(offset, scrollView.getScrollY());
		}
	}

	private void scrollToEnd() {
		// Delaying the scroll lets the strip be laid out with the added or removed chip first, so
		// doScroll reads current widths.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				doScroll();
			}

		}, 5);
	}

	private View.OnClickListener selectedItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int idx = (Integer) v.getTag();
			// The trailing placeholder and negative tags are ignored, so only real chips can be
			// removed by tapping.
			if (selectedList.indexOfChild(v) != selectedList.getChildCount() - 1 && idx >= 0) {
				selectedList.removeView(v);
				isSelected[idx] = !isSelected[idx];
				// Rows read isSelected through getBtnImg when redrawn, so the list's add icon
				// follows the removal.
				adapter.notifyDataSetChanged();
				updateActionBarBtn();
			}
		}

	};

	private void addSelectedListItem(String imgUrl, String name, int idx) {
		View item = getLayoutInflater().inflate(R.layout.topic_add_member_selected_list_item_layout, null);
		item.setOnClickListener(selectedItemClickListener);
		item.setTag(idx);
		item.setClickable(true);
		ImageView photo = (ImageView) item.findViewById(R.id.photo);
		TextView tvName = (TextView) item.findViewById(R.id.name);
		tvName.setText(name);
		item.setTag(idx);
		// URLs of five characters or fewer are treated as no image and get the default icon.
		if (imgUrl == null || imgUrl.length() <= 5) {
			photo.setImageResource(R.drawable.penpen_icon);
		} else {
			AsyncBitmapLoader.getInstance().loadBitmapEx(photo, imgUrl, new AsyncBitmapLoader.ImageCallBack() {

				@Override
				public void imageLoad(ImageView imageView, Bitmap bitmap) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}

		// Inserting at childCount - 1 keeps the placeholder as the last child.
		if (selectedList.getChildCount() > 0) {
			selectedList.addView(item, selectedList.getChildCount() - 1);
		} else {
			selectedList.addView(item);
		}

		scrollToEnd();
	}

	/**
	 * Overload with a drawable resource; onCreate uses it for the placeholder.
	 */
	private void addSelectedListItem(int imgId, String name, int idx) {
		View item = getLayoutInflater().inflate(R.layout.topic_add_member_selected_list_item_layout, null);
		item.setOnClickListener(selectedItemClickListener);
		item.setTag(idx);
		item.setClickable(true);
		ImageView photo = (ImageView) item.findViewById(R.id.photo);
		photo.setImageResource(imgId);
		TextView tvName = (TextView) item.findViewById(R.id.name);
		tvName.setText(name);
		item.setTag(idx);
		if (selectedList.getChildCount() > 0) {
			selectedList.addView(item, selectedList.getChildCount() - 1);
		} else {
			selectedList.addView(item);
		}

		scrollToEnd();
	}

	private void rmSelectedListItem(int idx) {
		// The loop stops before the placeholder and removes the first chip whose tag equals the
		// contact index.
		for (int i = 0; i < selectedList.getChildCount() - 1; i++) {
			if ((Integer) selectedList.getChildAt(i).getTag() == idx) {
				selectedList.removeViewAt(i);
				scrollToEnd();
				break;
			}
		}
	}

	private void onSelectedBtnClick(boolean isSelected, int idx) {
		if (isSelected) {
			PpContact contact = contactList.get(idx);
			String imgUrl = contact.getImageUrl();
			String name = contact.getName();
			addSelectedListItem(imgUrl, name, idx);
		} else {
			rmSelectedListItem(idx);
		}
	}

	private void updateActionBarBtn() {
		String s = res.getString(R.string.add_member_ok);
		// Subtracting the placeholder gives the number of chosen contacts, e.g. three children
		// show the label with "(2)".
		int count = selectedList.getChildCount() - 1;
		if (count > 0) {
			s += "(" + count + ")";
		}
		btn_ok.setText(s);
	}

	private class TopicAddMenberListAdapter extends ArrayAdapter<PpContact> {

		private int resource;

		public TopicAddMenberListAdapter(Context context, int resourceId, List<PpContact> objects) {
			super(context, resourceId, objects);
			resource = resourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(resource, null);
				vh.photo = (CircleImageView) convertView.findViewById(R.id.photo);
				vh.name = (TextView) convertView.findViewById(R.id.name);
				vh.catalog = (TextView) convertView.findViewById(R.id.catalog);
				vh.add = (ImageButton) convertView.findViewById(R.id.add);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			// Recycled rows may have had the heading hidden, so it is shown again before the group
			// check below.
			vh.catalog.setVisibility(View.VISIBLE);
			vh.add.setImageResource(getBtnImg(position));
			// The tag carries the row's current position, because a recycled button is reused for
			// other rows.
			vh.add.setTag(position);
			vh.add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					isSelected[pos] = !isSelected[pos];
					((ImageButton) v).setImageResource(getBtnImg(pos));
					onSelectedBtnClick(isSelected[pos], pos);
					updateActionBarBtn();
				}
			});

			PpContact contact = getItem(position);
			final String name = contact.getName();
			final String catlog = getCatalog(name);
			final String imageUrl = contact.getImageUrl();
			vh.name.setText(name);

			// 只在每组第一项显示分组标题
			if (position != 0) {
				// The heading is hidden when the previous contact's letter matches this one.
				PpContact prev_Contact = getItem(position - 1);
				String prev_catalog = getCatalog(prev_Contact.getName());
				if (prev_catalog.equals(catlog)) {
					vh.catalog.setVisibility(View.GONE);
				}
			}
			vh.catalog.setText(catlog);
			if (imageUrl == null || imageUrl.length() <= 5) {
				vh.photo.setImageResource(R.drawable.penpen_icon);
			} else {
				AsyncBitmapLoader.getInstance().loadBitmapEx(vh.photo, imageUrl, new AsyncBitmapLoader.ImageCallBack() {

					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap) {
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
			return convertView;
		}

		private class ViewHolder {
			CircleImageView photo;
			TextView name;
			TextView catalog;
			ImageButton add;
		}
	}

	private class PinyinNameComparator implements Comparator {

		@Override
		public int compare(Object arg0, Object arg1) {
			return compareContactName((PpContact) arg0, (PpContact) arg1, false);
		}

	}

	private String getCatalog(String name) {
		if (name == null || name.length() == 0) {
			return "";
		}
		// The heading letter is the first pinyin letter of the name, upper-cased.
		return PinyinUtils.getAlpha(name).substring(0, 1).toUpperCase();
	}

	private int getBtnImg(int position) {
		return isSelected[position] ? R.drawable.add_member_icon_selected : R.drawable.add_member_icon_unselected;
	}

	@Override
	public void actionBarleftButton(View v) {
		finish();
	}

	private void restoreMemberList() {
		AVObject avo = group.getAVObject();
		// Removes exactly the ids that actionBarRightButton added, reverting the local object
		// after a failed save.
		avo.removeAll("m", selectedContactIdList());
	}

	public void actionBarRightButton(View v) {
		// With only the placeholder in the strip nothing was chosen, so the screen simply closes.
		if (selectedList.getChildCount() - 1 > 0) {
			AVObject avo = group.getAVObject();
			List<String> memberList = group.getUsers();

			memberListBackup = new ArrayList<String>();
			if (memberList != null) {
				memberListBackup.addAll(memberList);
			}

			mWaitDialog = ProgressDialog.show(this, "正在同步", null);

			// Ids come from the chip tags in strip order, mapped through contactList.
			avo.addAll("m", selectedContactIdList());
			avo.saveInBackground(new SaveCallback() {
				@Override
				public void done(AVException e) {
					if (e == null) {
						// The save callback signals the Handler: 0 for success, 1 for failure.
						handler.sendEmptyMessage(0);
					} else {
						Log.d(TAG, "error code:" + e.getCode() + "\nerror msg:" + e.getMessage());
						handler.sendEmptyMessage(1);
					}
				}
			});

		} else {
			finish();
		}
	}

	private List<String> selectedContactIdList() {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < selectedList.getChildCount() - 1; i++) {
			int idx = (Integer) selectedList.getChildAt(i).getTag();
			l.add(contactList.get(idx).getObjectId());
		}
		return l;
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs where the
	 * dialog and toasts may be touched.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 0) {
				Toast.makeText(TopicAddMembersActivity.this, "同步成功", Toast.LENGTH_SHORT).show();
				mWaitDialog.dismiss();
				// Only success closes the screen; on failure the selections stay so the user can
				// try again.
				finish();
			} else if (msg.what == 1) {
				Toast.makeText(TopicAddMembersActivity.this, "同步失败", Toast.LENGTH_SHORT).show();
				restoreMemberList();
				mWaitDialog.dismiss();
			}

		}
	};

}
