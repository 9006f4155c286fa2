/*
 * Shows the members of one chat group, loaded from the cloud, in a pull-to-refresh list, and lets
 * the user follow members who are not yet friends. Both onResume and a pull-down call getUsers. It
 * loads the group record, queries the contacts whose ids are in the group's "m" list, moves the
 * owner to the front and posts the list to the handler. On the main thread the handler replaces
 * the list, rebuilds the adapter and recomputes contactType, the per-row array that the adapter
 * and the item click read. A follow runs the follow call, then a friend query, and reports back
 * through handler message 2 or 3.
 */
package com.garderex.PenPen.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FollowCallback;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garderex.PenPen.R;
import com.garderex.PenPen.contact.ContactConfig;
import com.garderex.PenPen.contact.ContactDetails;
import com.garderex.PenPen.contact.PpContact;
import com.garderex.PenPen.contact.PpFriend;
import com.garderex.PenPen.contact.PpGroup;
import com.garderex.PenPen.manager.ContactManager;
import com.garderex.PenPen.manager.GroupManager;
import com.garderex.PenPen.utils.AsyncBitmapLoader;
import com.garderex.PenPen.utils.MyProgressDialog;
import com.garderex.PenPen.utils.MyToast;
import com.garderex.PenPen.viewflow.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class TopicMembersActivity extends BaseActivity {

	private PullToRefreshListView mPullRefreshListView;
	private ListView list;
	private String groupId;
	private List<PpContact> contacts;
	/**
	 * Contact whose follow button was pressed last; message 2 uses it to mark that row as a friend
	 * once the follow completes.
	 */
	private PpContact addContact;
	private TopicMenberListAdapter adapter;
	private static final String TAG = "TopicMembersActivity";
	private Resources res;
	// 0:自己, 1:朋友, 2:对方
	private int[] contactType;
	private final int TYPE_MYSELF = 0;
	private final int TYPE_FRIEND = 1;
	private final int TYPE_OTHER = 2;
	/**
	 * Group read from the local GroupManager cache; its owner id decides which row gets the owner
	 * flag and which contact getUsers moves to the front.
	 */
	private PpGroup group;
	private ImageView fullPhoto;
	private MyProgressDialog mWaitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_member);
		res = getResources();

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.member_list);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A pull-down reloads everything through getUsers; the handler ends the
						// refresh animation when the result message arrives.
						getUsers();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

					}

				});
		// Add an end-of-list listener
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {

					}
				});
		list = mPullRefreshListView.getRefreshableView();

		groupId = getIntent().getStringExtra("groupId");
		// Read once here; getUsers later refreshes the GroupManager cache with updateGroup but
		// does not reassign this field.
		group = GroupManager.getInstance().getPpGroupById(groupId);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list position counts one row ahead of the data index, so after the decrement
				// position 1 reads contacts and contactType at index 0.
				position--;
				// Friends open the contact details screen with the member's object id, while the
				// current user and non-friends get the full-size photo overlay instead.
				if (contactType[position] == TYPE_FRIEND) {
					Intent mIntent = new Intent(TopicMembersActivity.this,
							ContactDetails.class);
					mIntent.putExtra("id", contacts.get(position)
							.getObjectId());
					startActivity(mIntent);
				} else {
					// The overlay becomes visible before its image is ready; setFullPhoto fills it
					// asynchronously or with the default icon.
					fullPhoto.setVisibility(View.VISIBLE);
					setFullPhoto(position);
				}

			}
		});
		contacts = new ArrayList<PpContact>();

		fullPhoto = (ImageView) findViewById(R.id.full_photo);
		fullPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap anywhere on the overlay hides it again.
				fullPhoto.setVisibility(View.GONE);

			}
		});

		mWaitDialog = new MyProgressDialog(this);
		// Not cancelable by the user; every handler branch dismisses it, so it closes when a load
		// or follow posts its result.
		mWaitDialog.setCancelable(false);
	}

	/**
	 * Runs on the main thread, where the network callbacks post their results: 0 carries the
	 * member list, 1 a load failure, 2 a successful follow, 3 a failed follow.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			if (msg.what == 0) { // 更新通讯录
				contacts.clear();
				// The new contents are copied into the same list that the new adapter wraps;
				// setContaceType then rebuilds contactType so that its indices line up with
				// contacts when rows are drawn.
				contacts.addAll((List<PpContact>) msg.obj);
				adapter = new TopicMenberListAdapter(TopicMembersActivity.this,
						R.layout.topic_member_list_item_layout, contacts);
				list.setAdapter(adapter);
				setContaceType();
				mWaitDialog.dismiss();
			} else if (msg.what == 1) {
				Toast.makeText(TopicMembersActivity.this,
						"\u540c\u6b65\u5931\u8d25", Toast.LENGTH_SHORT)
						.show();
				mWaitDialog.dismiss();

			} else if (msg.what == 2) {
				Toast.makeText(TopicMembersActivity.this,
						"\u6dfb\u52a0\u6210\u529f",
						Toast.LENGTH_SHORT).show();
				// Only the followed member's entry changes to friend, so its row shows the joined
				// icon after notifyDataSetChanged without a full reload.
				setContaceType(addContact, TYPE_FRIEND);
				adapter.notifyDataSetChanged();
				mWaitDialog.dismiss();
			} else if (msg.what == 3) {
				Toast.makeText(TopicMembersActivity.this,
						"\u6dfb\u52a0\u5931\u8d25",
						Toast.LENGTH_SHORT).show();
				mWaitDialog.dismiss();
			}

			// Called after every message, including follow results, so a refresh started by
			// pulling always ends.
			mPullRefreshListView.onRefreshComplete();
		};
	};

	/**
	 * Linear search by object id that stops at the first match; if the contact is not in the list,
	 * or the list is empty, contactType is left untouched.
	 */
	private void setContaceType(PpContact contact, int type) {
		if (contacts.size() == 0) {
			return;
		}
		String contactId = contact.getObjectId();
		for (int j = 0; j < contacts.size(); j++) {
			if (contacts.get(j).getObjectId().equals(contactId)) {
				contactType[j] = type;
				return;
			}
		}
	}

	/**
	 * Builds contactType with one entry per contact. A new int array starts at 0, which equals
	 * TYPE_MYSELF, so each non-friend entry is set explicitly to TYPE_MYSELF or TYPE_OTHER. The
	 * friend check against ContactManager's list runs first, and the current user's id decides the
	 * rest.
	 */
	private void setContaceType() {
		if (contacts.size() == 0) {
			return;
		}
		List<PpContact> friend = ContactManager.getInstance().getContacts();
		String userId = AVUser.getCurrentUser().getObjectId();
		int i;
		contactType = new int[contacts.size()];
		for (int j = 0; j < contacts.size(); j++) {
			String contactId = contacts.get(j).getObjectId();
			for (i = 0; i < friend.size(); i++) {
				if (friend.get(i).getObjectId().equals(contactId)) {
					contactType[j] = TYPE_FRIEND;
					break;
				}
			}
			if (contactType[j] != TYPE_FRIEND) {
				if (userId.equals(contactId)) {
					contactType[j] = TYPE_MYSELF;
				} else {
					contactType[j] = TYPE_OTHER;
				}
			}
		}
	}

	private void setFullPhoto(int position) {

		PpContact contact = contacts.get(position);

		String imageUrl = contact.getImageUrl();
		// URLs of five characters or fewer count as absent and show the bundled icon.
		if (imageUrl != null && imageUrl.length() > 5) {
			AsyncBitmapLoader.getInstance().loadBitmapEx(fullPhoto, imageUrl,
					new AsyncBitmapLoader.ImageCallBack() {
						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {

							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});

		} else {
			fullPhoto.setImageResource(R.drawable.penpen_icon);
		}

	}

	private class TopicMenberListAdapter extends ArrayAdapter<PpContact> {
		private int resource;

		public TopicMenberListAdapter(Context context, int resourceId,
				List<PpContact> objects) {
			super(context, resourceId, objects);
			resource = resourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;

			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(getContext())
						.inflate(resource, null);
				vh.photo = (CircleImageView) convertView
						.findViewById(R.id.photo);
				vh.name = (TextView) convertView.findViewById(R.id.name);
				vh.add = (ImageButton) convertView.findViewById(R.id.add);
				vh.ownerFlag = (ImageView) convertView.findViewById(R.id.ownerFlag);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// Rows are recycled, so the button is made visible first and hidden again only for the
			// current user's own row.
			vh.add.setVisibility(View.VISIBLE);
			if (contactType[position] == TYPE_MYSELF) {
				vh.add.setVisibility(View.GONE);
			} else if (contactType[position] == TYPE_FRIEND) {
				vh.add.setImageResource(R.drawable.join_friend);
				// A recycled row may still hold the follow listener of a non-friend.
				vh.add.setOnClickListener(null);
			} else {
				vh.add.setImageResource(R.drawable.manual_add_friend_button);
				// The listener reads its contact from the button's tag at click time, and that tag
				// is set below for whichever row the view currently shows.
				vh.add.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final PpContact contact = (PpContact) v.getTag();
						addContact = contact;
						mWaitDialog.show();
						AVUser.getCurrentUser().followInBackground(
								contact.getObjectId(), new FollowCallback() {
									public void done(AVObject object,
											AVException e) {
										// Error code 137 is handled like success and goes on to
										// the friend lookup; any other error reports a failed
										// follow.
										if ((e != null)
												&& (e.getCode() != 137)) {
											handler.sendEmptyMessage(3);
										} else {
											Log.i(TAG, "follow succeed." + e);
											// Fetches the follow record for this user and
											// followee, with the followee included, so that
											// ContactManager can add it as a friend.
											AVQuery<PpFriend> query = AVQuery
													.getQuery(PpFriend.class);
											query.include("followee");
											query.whereEqualTo("user",
													AVUser.getCurrentUser());
											query.whereEqualTo("followee",
													contact);
											query.findInBackground(new FindCallback<PpFriend>() {
												public void done(
														List<PpFriend> avObjects,
														AVException e) {
													if (e == null) {
														// With an empty result, nothing is added and the
														// follow is reported as failed (message 3).
														if (avObjects.size() > 0) {
															PpFriend ppFriend = avObjects
																	.get(0);
															if (ppFriend != null) {
																ContactManager
																		.getInstance()
																		.addFriend(
																				ppFriend);
															}

															// 更新UI
															handler.sendEmptyMessage(2);
															// 通知topic更新数据
															Intent intent = new Intent();
															intent.putExtra(
																	"cfrType",
																	ContactConfig.TYPE_FOLLOW);
															intent.putExtra(
																	"contactId",
																	contact.getObjectId());
															// Receivers of this action learn from cfrType and
															// contactId that this contact is now followed.
															intent.setAction("com.garderex.PenPen.changeFriendRelationship");
															getContext()
																	.sendBroadcast(
																			intent);
														} else {
															handler.sendEmptyMessage(3);
														}
													} else {
														// The query callback may run off the main thread, so
														// the toast goes through showInMainThread before the
														// failure message.
														MyToast.showInMainThread(
																TAG,
																getContext()
																		.getString(
																				R.string.toast_topic_query_fail));
														handler.sendEmptyMessage(3);
													}
												}
											});

										}
									}
								});

					}
				});
			}
			// Set for every row type, so the tag always matches the contact this recycled view now
			// shows.
			vh.add.setTag(getItem(position));

			String imageUrl = null;
			String name = null;
			Object object = getItem(position);
			if (object instanceof PpContact) {
				PpContact contact = (PpContact) object;
				imageUrl = contact.getImageUrl();
				name = contact.getName();
				// Only the row whose id equals the group owner's shows the owner flag; it is reset
				// both ways because views are recycled.
				if(!contact.getObjectId().equals(group.getOwnerId())){
					vh.ownerFlag.setVisibility(View.GONE);
				}else{
					vh.ownerFlag.setVisibility(View.VISIBLE);
				}
			} else if (object instanceof PpGroup) {
				PpGroup ppGroup = (PpGroup) object;
				name = ppGroup.getGroupName();
				imageUrl = ppGroup.getImageUrl();
			}
			vh.name.setText(name);
			if (imageUrl != null && imageUrl.length() > 5) {
				AsyncBitmapLoader.getInstance().loadBitmapEx(vh.photo,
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
				vh.photo.setImageResource(R.drawable.penpen_icon);
			}

			return convertView;
		}

		private class ViewHolder {
			CircleImageView photo;
			TextView name;
			ImageButton add;
			ImageView ownerFlag;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume blocks with the dialog and reloads the members, so returning from the
		// add-members screen refreshes the list; the dialog closes on message 0 or 1.
		mWaitDialog.show();
		// adapter stays null until the first successful load.
		if (adapter != null)
			adapter.notifyDataSetChanged();
		getUsers();
	}

	private void getUsers() {
		// Fetches the group record by object id; an error or an empty result is posted as a sync
		// failure (message 1).
		AVQuery<AVObject> query = AVQuery.getQuery("AVOSRealtimeGroups");
		query.whereEqualTo("objectId", groupId);
		query.findInBackground(new FindCallback<AVObject>() {
			public void done(List<AVObject> groups, AVException e) {
				if (e == null && groups.size() > 0) {
					 GroupManager.getInstance().updateGroup(groups.get(0));

					AVQuery<PpContact> queryUser = PpContact
							.getQuery(PpContact.class);
					List<String> memberIdList = groups.get(0).getList("m");
					// IGNORE_CACHE makes each reload fetch the members from the network.
					queryUser.setCachePolicy(AVQuery.CachePolicy.IGNORE_CACHE);
					queryUser.whereContainedIn("objectId", memberIdList);
					queryUser
							.findInBackground(new FindCallback<PpContact>() {

								@Override
								public void done(List<PpContact> avObjects,
										AVException e) {
									if (e == null && avObjects.size() > 0) {

										// Moves the owner to index 0, for example [a, owner, b]
										// becomes [owner, a, b]. The break right after the change
										// stops the for-each from going on over the modified list.
										for (PpContact contact : avObjects) {
											if(contact.getObjectId().equals(group.getOwnerId())){
												avObjects.remove(contact);
												avObjects.add(0,contact);
												break;
											}
										}
										
										Message msg = Message.obtain();
										msg.obj = avObjects;
										msg.what = 0;
										handler.sendMessage(msg);

									} else {
										if (e != null) {
											Log.d(TAG, "error code:" + e.getCode()
													+ "\nerror msg:"
													+ e.getMessage());
										}
										// An empty member result is reported as a sync failure
										// too, and the previous list stays shown.
										handler.sendEmptyMessage(1);
									}
								}
							});

				} else {
					if (e != null) {
						Log.d(TAG,
								"error code:" + e.getCode() + "\nerror msg:"
										+ e.getMessage());
					}
					handler.sendEmptyMessage(1);
				}

			}
		});

	}

	@Override
	public void actionBarleftButton(View v) {
		finish();
	}

	/**
	 * Opens the add-members screen for the same group id.
	 */
	public void actionBarRightButton(View v) {
		Intent i = new Intent(TopicMembersActivity.this,
				TopicAddMembersActivity.class);
		i.putExtra("groupId", groupId);
		startActivity(i);
	}

}
