/*
 * Builds and drives the contacts screen from a layout handed in by the caller. setLayouout finds
 * the views and wires the pull-to-refresh list, the search box and the add-friend button.
 * showContact copies ContactManager's list into a new ContactAdapter and AlphabetIndexer, then
 * posts a handler message that shows the search hint, notifies the adapter and ends the refresh
 * spinner. Pull-down refresh and long-press unfollow both reload from the network through
 * ContactManager and call showContact on success. setLayouout must run first: every later path
 * uses the views, dialog and context it assigns to the one shared instance.
 */
package com.garderex.PenPen.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FollowCallback;
import com.avos.avoscloud.LogUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.R;
import com.garderex.PenPen.activity.AddFriendActivity;
import com.garderex.PenPen.adapter.ContactAdapter;
import com.garderex.PenPen.manager.ContactManager;
import com.garderex.PenPen.utils.MyProgressDialog;
import com.garderex.PenPen.utils.MyToast;
import com.garderex.PenPen.utils.Tools;
import com.garderex.PenPen.utils.UtilsDisplay;

import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance, reached through getInstance; its fields point at the views of the last
 * layout passed to setLayouout.
 */
public class ContactLayoutManager {
	
	private String TAG = "ContactLayout";

	private static ContactLayoutManager mInstance = null;
	private ContactLayoutManager(){}
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static ContactLayoutManager getInstance(){
		if(mInstance == null){
			mInstance = new ContactLayoutManager();
		}
		return mInstance;
	}

	/**
	 * Context from setLayouout, used to build the confirm and progress dialogs and to send the
	 * unfollow broadcast; activity starts use the application context instead.
	 */
	private Context mContext;
	private RelativeLayout searchLayout;
	private EditText searchView; // 使用自定义搜索框
	private TextView searchTextView;
	private LinearLayout titleLayout;
	private TextView title;
	private TextView maskView;
	/**
	 * Replaced on every showContact, so the alphabet touch listener always reads the indexer built
	 * over the current copy of contacts.
	 */
	private AlphabetIndexer indexer;

	private ContactManager contactManager;
	/**
	 * Copy of ContactManager's list made by showContact; item clicks read it by list position
	 * minus one.
	 */
	private List<PpContact> contacts;
	private PullToRefreshListView mContactsListView;
	private RelativeLayout sectionToastLayout;
	private TextView sectionToastText;
	private TextView alphabetButton;
	private ContactAdapter adapter;
	private View searchMask;

	/**
	 * Looks up each view by id inside _contactLayout and installs the listeners. Calling it again
	 * rebinds the shared instance to the new layout's views.
	 */
	public void setLayouout(Context context, RelativeLayout _contactLayout){
		mContext = context;
		contactManager = ContactManager.getInstance();
		sectionToastLayout = (RelativeLayout) _contactLayout
				.findViewById(R.id.section_toast_layout);
		title = (TextView) _contactLayout.findViewById(R.id.title);

		// The application context is not an activity, so starting AddFriendActivity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		_contactLayout.findViewById(R.id.addFriend).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						PpApplication
								.getInstance()
								.getApplicationContext()
								.startActivity(
										new Intent(
												PpApplication.getInstance()
														.getApplicationContext(),
												AddFriendActivity.class)
												.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				});

		searchTextView = (TextView) _contactLayout.findViewById(R.id.search_text);

		searchLayout = (RelativeLayout) _contactLayout.findViewById(R.id.search_hint);

		searchView = (EditText) _contactLayout.findViewById(R.id.search);

		searchView.addTextChangedListener(new EditChangedListener());

		// Hides the search hint text while the box has focus and shows it again when focus leaves.
		searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					searchTextView.setVisibility(View.INVISIBLE);

				} else {
					searchTextView.setVisibility(View.VISIBLE);
				}
			}
		});

		sectionToastText = (TextView) _contactLayout
				.findViewById(R.id.section_toast_text);

		alphabetButton = (TextView) _contactLayout
				.findViewById(R.id.alphabetButton);

		mContactsListView = (PullToRefreshListView) _contactLayout
				.findViewById(R.id.contacts_list_view);
		// Runs last because it uses mContactsListView and mContext, both assigned above.
		initialPullListView(_contactLayout);

	}

	private void initialPullListView(View v) {

		// Only pull-down is enabled, so the pull-up callback below never has work to do.
		mContactsListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mContactsListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						reFresh();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}
				});

		// The inner ListView gets the adapter and the item listeners; the wrapper keeps the
		// refresh header and the empty view.
		mActualListView = mContactsListView.getRefreshableView();

		// We give the ListView a new dummy empty view so that we can switch
		// between
		// displaying the ListView to the ListView EmptyView.
		TextView tv = new TextView(PpApplication.getInstance()
				.getApplicationContext());
		tv.setGravity(Gravity.CENTER);
		tv.setText(PpApplication.getInstance().getApplicationContext()
				.getString(R.string.friend_list_empth_list));
		mContactsListView.setEmptyView(tv);

		// Set up an OnLastItemVisibleListener so that we know when the user
		// has scrolled to the end of the list
		mContactsListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						Toast.makeText(
								PpApplication.getInstance().getApplicationContext(),
								"End of List!", Toast.LENGTH_SHORT).show();
					}
				});
		mActualListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						Log.i(TAG,
								"onItemClick, position:"
										+ position
										+ " username:"
										+ contactManager.getContacts()
												.get(position - 1).getName());
						// Row 0 of the inner list is the pull-to-refresh header, so the position
						// is shifted by one: a tap on position 3 opens contacts.get(2). The
						// contact's object id goes out as the "id" extra of an implicit intent
						// with the ContactDetails action.
						PpContact contact = contacts.get(position - 1);
						if (contact != null) {
							Intent mIntent = new Intent(
									"com.garderex.PenPen.ContactDetails");
							mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mIntent.putExtra("id", contact.getObjectId());
							PpApplication
									.getInstance()
									.getApplicationContext()
									.startActivity(mIntent);
							Log.i(TAG,
									"setOnItemClickListener start contactdetalis finish");
						} else {
							Toast.makeText(PpApplication.getInstance()
									.getApplicationContext(), "获取联系人信息失败",
									Toast.LENGTH_SHORT).show();
						}

					}
				});

		// Created once here with mContext; the unfollow flow below shows it before the request and
		// dismisses it in the callback.
		mWaitingD = new MyProgressDialog(mContext);
		mActualListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Also shifts by one for the header row, but reads the adapter rather than
						// contacts; final so the dialog and the callbacks below can capture it.
						final String contactId = adapter
								.getItem(position - 1).getObjectId();
						new AlertDialog.Builder(mContext)
								.setTitle(
										mContext.getString(R.string.friend_remove_alert))
								.setNegativeButton(
										mContext.getString(R.string.common_cancel),
										null)
								.setPositiveButton(
										mContext.getString(R.string.add_member_ok),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												mWaitingD.show();
												// The spinner is dismissed on both outcomes. On
												// success the list reloads from the network only, so
												// the removed friend isn't served from cache. It
												// then broadcasts TYPE_UNFOLLOW with the id and redraws.
												AVUser.getCurrentUser()
														.unfollowInBackground(
																contactId,
																new FollowCallback() {
																	@Override
																	public void done(
																			AVObject object,
																			AVException e) {
																		if (e == null) {
																			Log.i(TAG,
																					"unfollow succeed.");
																			MyToast.showInMainThread(
																					TAG,
																					"删除好友成功!");

																			contactManager
																					.reFresh(
																							AVUser.getCurrentUser(),
																							AVQuery.CachePolicy.NETWORK_ONLY,
																							new ContactManager.OnContactsUpdate() {

																								@Override
																								public void done(
																										boolean isSuccess) {
																									// A failed reload sends no broadcast and leaves the
																									// old list on screen.
																									if (isSuccess) {
																										Intent intent = new Intent();
																										intent.putExtra(
																												"cfrType",
																												ContactConfig.TYPE_UNFOLLOW);
																										intent.putExtra(
																												"contactId",
																												contactId);
																										intent.setAction("com.garderex.PenPen.changeFriendRelationship");
																										mContext.sendBroadcast(intent);

																										// getInstance returns this same shared object, so
																										// this rebuilds the adapter and indexer from the
																										// reloaded list.
																										getInstance()
																												.showContact();
																									}
																								}

																							});

																		} else {
																			// On failure only a log line is written; the list is
																			// unchanged and the spinner is still dismissed
																			// below.
																			Log.w(TAG,
																					"unfollow failed.");
																		}
																		// 结束加载动画
																		mWaitingD
																				.dismiss();
																	}
																});
											}
										}).show();
						// Returning true consumes the long press, so no item click fires after it.
						return true;
					}
				});

		// Every scroll state change, including the start of a drag, hides the keyboard and clears
		// focus, which makes the focus listener show the hint text again.
		mActualListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Tools.hideIMM(searchView);
				searchView.clearFocus();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

	}

	private int lastFirstVisibleItem = -1;
	/**
	 * Inner list of the pull-to-refresh view; its positions count the header row as 0.
	 */
	private ListView mActualListView;

	public void showContact() {
		// Rebuilds the adapter and indexer from ContactManager's current list on every call. Rows
		// and letter jumps therefore always match the same data.
		// 列表用副本：搜索过滤会清空并改写适配器的列表，不能改到 ContactManager 的联系人
		contacts = new ArrayList<PpContact>(contactManager.getContacts());
		// The same alphabet string is the strip's text (laid out vertically by getTextHtoV) and
		// the indexer's section list, so strip band c and section c name the same letter.
		alphabetButton.setText(UtilsDisplay.getTextHtoV(contactManager
				.getAlphabet()));
		adapter = new ContactAdapter(PpApplication.getInstance()
				.getApplicationContext(), R.layout.contact_item, contacts);

		// IndexCursor presents contacts as a cursor whose column 0 the indexer reads. The override
		// orders letters by their place in the alphabet string, not by string order; e.g. if the
		// alphabet ends with "#", compare("#", "A") is positive. A letter absent from the string
		// gets -1 and orders before all others.
		indexer = new AlphabetIndexer(new IndexCursor(
				contacts), 0,
				contactManager.getAlphabet()) {
			@Override
			protected int compare(String word, String letter) {
				// 按字母表中的先后比较，"#" 在最后，与列表的排序一致
				return contactManager.getAlphabet().indexOf(word) - contactManager.getAlphabet().indexOf(letter);
			}
		};
		adapter.setIndexer(indexer);
		mActualListView.setAdapter(adapter);
		// The strip listener is installed only when there are contacts; once set it stays in
		// place, since nothing here removes it.
		if (contactManager.getContacts().size() > 0) {
			setAlpabetListener();
		}

		// Posting to mHandler runs the hint, notify and refresh-complete steps on a later pass of
		// the handler's looper instead of inside this call.
		mHandler.sendEmptyMessage(0);
	}

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that
	 * creates this instance; every message, whatever its what, runs the same three steps.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d(TAG,"handler use searchView");
			searchLayout.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			mContactsListView.onRefreshComplete();
		}

	};

	/**
	 * Reloads from the network only. Only a successful load redraws the list; a failed one leaves
	 * the current list on screen and only ends the pull spinner.
	 */
	public void reFresh() {
		Log.d(TAG, "refresh friend list");
		contactManager.reFresh(AVUser.getCurrentUser(),
				AVQuery.CachePolicy.NETWORK_ONLY, new ContactManager.OnContactsUpdate() {

					@Override
					public void done(boolean isSuccess) {
						if (isSuccess) {
							showContact();
						} else {
							mContactsListView.onRefreshComplete();
						}
					}
				});
	}

	private void setupContactsListView() {

	}

	/**
	 * Index of the letter last jumped to, or -1 when no touch is in progress.
	 */
	private int mCurrChoose = -1;

	private void setAlpabetListener() {
		alphabetButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int oldChoose = mCurrChoose;
				int count = contactManager.getAlphabet().length();
				float height = alphabetButton.getHeight();
				float y = event.getY();
				// Splits the strip's height into count equal bands: with count 27 and height 540,
				// y = 110 gives 110 / 540 / (1 / 27) = 5.5, truncated to band 5.
				int c = (int) (y / height / (1.0f / count));

				switch (event.getAction()) {
				// Lifting the finger resets mCurrChoose, so the next touch jumps even if it lands
				// on the same letter, and hides the letter toast.
				case MotionEvent.ACTION_UP:
					mCurrChoose = -1;
					sectionToastLayout.setVisibility(View.INVISIBLE);
					break;
				default:
					// Only a new band within 0..count-1 moves the list, so repeated move events
					// inside one band do nothing.
					if (oldChoose != c && c >= 0 && c < count) {
						// 当前选中的字母，有listview跳转到这个字母对应的联系人上
						LogUtil.log.d(TAG, "select y is:" + c);
						String key = String.valueOf(contactManager
								.getAlphabet().charAt(c));
						// AlphabetIndexer returns the first row whose letter is at or after letter
						// c, so a letter with no contacts lands on the next letter that has some.
						int position = indexer.getPositionForSection(c);

						sectionToastLayout.setVisibility(View.VISIBLE);
						sectionToastText.setText(key);
						mActualListView.setSelection(position + 1); // 第 0 行是下拉刷新的头部
						mCurrChoose = c;
					}
					break;
				}
				// Consuming every event keeps the move and up events coming to this listener.
				return true;
			}
		});
	}

	private MyProgressDialog mWaitingD;


	/**
	 * Filters the adapter as the user types and shows the search hint layout only while the box is
	 * empty.
	 */
	private class EditChangedListener implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Log.d(TAG, "onTextChanged is used");
			if (adapter != null) {
				if (s != null && !s.equals("")) {
					adapter.getFilter().filter(s);
				}
			}
			// 以下判断如果搜索框有文字的话则隐藏这里；
			if (searchLayout != null && s != null && s.length() == 0) {
				searchLayout.setVisibility(View.VISIBLE);
			} else {
				searchLayout.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

}
