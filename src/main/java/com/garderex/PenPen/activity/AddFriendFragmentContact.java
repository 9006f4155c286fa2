/*
 * Builds a list of the device's phone contacts and marks whether each number belongs to a
 * registered PpContact user. A worker thread reads the phone book into three parallel lists.
 * contactSearch then queries the server in batches of up to 40 numbers, and each batch's callback
 * starts the next until every row sits in a matched or an unmatched list. The matched rows,
 * followed by the unmatched ones, are posted to the main thread through mHandler and copied into
 * the lists the adapter shows. isRefreshFinish stops a new load from starting until that final
 * post, or the empty-phone-book post, has run.
 */
package com.garderex.PenPen.activity;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.LogUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.R;
import com.garderex.PenPen.adapter.SearchFriendAdapter;
import com.garderex.PenPen.contact.PpContact;
import com.garderex.PenPen.utils.MyProgressDialog;
import com.garderex.PenPen.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AddFriendFragmentContact extends Fragment {
    private static final String TAG = "AddFriendFragment";
    /**
     * Upper bound on how many numbers go into one whereContainedIn query; 95 usable contacts give
     * batches of 40, 40 and 15.
     */
    private static final int MAX_NUM = 40;

    private AVQuery<PpContact> mQueryPhone;           //使用电话通讯录查询匹配用户
    private PullToRefreshListView mPullRefreshListView;
    private SearchFriendAdapter mAdapter;
    //从AddressBook－取数据要使用的一些变量
    private ContentResolver mContentResolver;

    private MyProgressDialog mDialog;
    private ListView mActualListView;
    /**
     * Phone-book rows used for lookup: mSearchList, mPhonesList and mContactObjectsList are filled
     * together in getContacts, so index i is the same row in all three, and contactSearch relies
     * on that alignment.
     */
    private List<PpContact> mSearchList;
    private List<PpContact> mListItems;

    private List<ContactObject> mContactObjectsList;
    private List<ContactObject> mContactpenpenList;
    private List<ContactObject> mContactunpenpenList;
    private List<PpContact> mShownContacts;
    private List<ContactObject> mShownContactObjects;
    private List<String> mPhonesList;
    private Handler mHandler;
    private TextView emptyTextView;

    private boolean isLoadedFinish;
    private static final String[] PROJECTION = {
            Phone.NUMBER,
            Phone.DISPLAY_NAME
    };
    /**
     * Results of the current load: penpenlist gets the server's PpContact for each matched row and
     * unpenpenlist the local stub with its number cleared, while mContactpenpenList and
     * mContactunpenpenList get the ContactObject of the same row in the same order.
     */
    private List<PpContact> penpenlist;
    private List<PpContact> unpenpenlist;

    /**
     * Start of the next batch in mSearchList; it is reset to 0 before each load and moved forward
     * by contactSearch before its query is sent.
     */
    private int mIndex = 0;
    private Thread mThread;
    /**
     * True while no load is running; freshThread only starts a thread when it is true, and only
     * the main-thread posts that end a load set it back.
     */
    private boolean isRefreshFinish = true;

    /**
     * Local name and phone of one phone-book row, kept beside the PpContact so the phone is still
     * available after it is cleared on unmatched PpContacts.
     */
    public class ContactObject{
        private String phone;
        private String name;

        public String getPhone(){
            return this.phone;
        }
        public void setPhone(String phone){
            this.phone = phone;
        }
        public String getName(){
            return this.name;
        }
        public void setName(String name){
            this.name = name;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.add_friend_fragment_contact, container, false);

        mPullRefreshListView = (PullToRefreshListView) v.findViewById(R.id.listView);
        // Both pull directions start the same full reload, since each load reads the whole phone
        // book again.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        //上拉和下拉的响应
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                freshThread();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                freshThread();
            }
        });

        // Add an end-of-list listener
        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                Toast.makeText(getActivity(), "End of List!", Toast.LENGTH_SHORT).show();
            }
        });
        mActualListView = mPullRefreshListView.getRefreshableView();
        // The empty view's text is set only when the phone book yields no usable numbers.
        emptyTextView = new TextView(PpApplication.getInstance().getApplicationContext());
        emptyTextView.setGravity(Gravity.CENTER);
        mPullRefreshListView.setEmptyView(emptyTextView);
        penpenlist = new ArrayList<>();
        unpenpenlist = new ArrayList<>();
        mContactpenpenList = new ArrayList<>();
        mContactunpenpenList = new ArrayList<>();
        mShownContacts = new ArrayList<>();
        mShownContactObjects = new ArrayList<ContactObject>();
        mPhonesList = new ArrayList<String>();
        // The adapter is bound to mShownContacts and mShownContactObjects, which change only in
        // the final main-thread post, so the worker can rebuild its own lists without touching
        // what is displayed.
        mAdapter = new SearchFriendAdapter(getActivity(), R.layout.add_friend_manual_item, mShownContacts, mShownContactObjects, false);
        mActualListView.setAdapter(mAdapter);

        mQueryPhone = PpContact.getQuery(PpContact.class);

        mDialog = new MyProgressDialog(getActivity());
        mDialog.setCancelable(true);
        mSearchList = new ArrayList<PpContact>();
        mContactObjectsList = new ArrayList<ContactObject>();
        mContentResolver = getActivity().getContentResolver();

        //当刷新完毕之后的行为
        mHandler = new Handler(){
            // Nothing sends messages to this handler; it is used only through post() to run result
            // code on the main thread.
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

        // 读取线程经 mHandler 回到主线程，所以在它之后启动
        freshThread();


        return v;
    }
    /**
     * Returning to the fragment redraws the shown list and clears a pull indicator but does not
     * start a new load.
     */
    @Override
    public void onResume(){
        super.onResume();
        Log.d(TAG, "onresume fetch the data again");
        mAdapter.notifyDataSetChanged();
        mPullRefreshListView.onRefreshComplete();
    }

    /**
     * The dialog is dismissed even while a load is still running; that load's final post dismisses
     * it again and resets isRefreshFinish.
     */
    @Override
    public void onPause(){
        super.onPause();
        mDialog.dismiss();
        mPullRefreshListView.onRefreshComplete();
    }
    /**
     * A request made while a load is running is ignored, until the previous load's final post
     * resets isRefreshFinish.
     */
    private void freshThread(){
        if(isRefreshFinish){
            isRefreshFinish= false;
            mDialog.show();
            if(mThread != null){
                mThread = null;
            }
            mThread = new Thread(mRunnable);
            mThread.start();
        }
    }
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the worker thread: getContacts rebuilds the phone-book lists, then the
            // result lists and mIndex are reset before the first batch.
            getContacts();
            penpenlist.clear();
            unpenpenlist.clear();
            mContactpenpenList.clear();
            mContactunpenpenList.clear();
            mIndex = 0;
            // With no usable numbers (no permission, a null cursor, or only empty or own numbers),
            // no query is sent and the empty text is shown instead.
            if(mSearchList.size()>0){
                contactSearch();
            }
            else{
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        emptyTextView.setText(PpApplication.getInstance().getApplicationContext().getString(R.string.friend_list_empth_list));
                        mPullRefreshListView.onRefreshComplete();
                        mDialog.dismiss();
                        isRefreshFinish = true;
                    }
                });



            }


        }

    };

    /**
     * Reads every phone row with its display name and keeps a row only if its cleaned number is
     * non-empty and differs from the logged-in user's number. Duplicate numbers from different
     * rows stay as separate entries. A null cursor, or a NullPointerException or SecurityException
     * from the query, leaves all three lists empty.
     */
    private void getContacts(){
        mPhonesList.clear();
        mSearchList.clear();
        mContactObjectsList.clear();
        Cursor cursor = null;
        //Android添加了各种权限之后我们对用户通讯录进行读取是可以会出现权限不足的情况

        try {
            cursor = mContentResolver.query(
                    Phone.CONTENT_URI,
                    PROJECTION,
                    null, //选择条件字符串，比如：My = 1
                    null, //对应选择条件字符串中的"？"
                    null  //排序
            );
            if(cursor==null) {
                return;
            }
        }
        catch(NullPointerException e) {
            Log.d(TAG, e.getMessage());
            return;
        }
        catch(SecurityException e) {
            Log.d(TAG, e.getMessage());
            return;
        }

        int nameColumn= cursor.getColumnIndex(Phone.DISPLAY_NAME);
        int phoneColumn = cursor.getColumnIndex(Phone.NUMBER);

        while(cursor.moveToNext()){
            PpContact contact = new PpContact();
            ContactObject obj = new ContactObject();
            String name = cursor.getString(nameColumn);
            // Numbers are cleaned with Tools.getClearPhoneNumber before they are compared and
            // stored, so the server query receives them in that form.
            String number = Tools.getClearPhoneNumber(cursor.getString(phoneColumn));

            if(!TextUtils.isEmpty(number)&& !AVUser.getCurrentUser().getMobilePhoneNumber().equals(number)) {
                Log.d(TAG, "the number is : " + number);
                contact.setMobilePhoneNumber(number);
                obj.setPhone(number);

                mPhonesList.add(number);
                if(!TextUtils.isEmpty(name)){
                    Log.d(TAG, "the username is : " + name);
                    contact.setUsername(name);
                    obj.setName(name);

                }
                mSearchList.add(contact);
                mContactObjectsList.add(obj);
            }
        }
        if(cursor!=null){
            cursor.close();
        }

    }
    /**
     * Sends one server query for the batch from mIndex to end and returns at once. The callback
     * sorts that batch and then calls contactSearch again for the next one, so batches run one
     * after another.
     */
    private boolean contactSearch(){
        List<String> tempPhoneList = new ArrayList<>();

        //one query for 40 numbers
        int start = mIndex;
        int end;
        // end is capped at the list size: with 95 rows and mIndex 80, end is 95 and the batch
        // holds 15 numbers.
        if((start+MAX_NUM)<=mSearchList.size()){
            end = start+MAX_NUM;
        }
        else{
            end = mSearchList.size();
        }
        // mIndex is advanced before the asynchronous query, so inside the callback the batch runs
        // from start to mIndex.
        tempPhoneList = mPhonesList.subList(start,end);

        //取完之后之后index就变了
        mIndex+=(end-start);
        AVQuery<PpContact> queryPhone = PpContact.getQuery(PpContact.class);
        queryPhone.whereContainedIn("mobilePhoneNumber", tempPhoneList);

        queryPhone.findInBackground(new FindCallback<PpContact>() {
            @Override
            public void done(List<PpContact> list, AVException e) {
                // An error or an empty result means no row in this batch is matched.
                if (e == null && list.size() > 0) {

                    //在这里进行循环遍历
                    boolean isPenpen = false;
                    boolean isFinish =false;
                    // matches found in this batch only
                    int matched = 0;
                    // 本批中号码属于这些用户的联系人数：同一号码出现几次就算几次
                    int toMatch = 0;
                    // Example: for a batch A, B, C, A, D where the server returns users with
                    // numbers A and C, toMatch is 2 + 1 = 3. The loop below then matches rows 0, 2
                    // and 3, stops early, and moves D to the unmatched lists.
                    for(PpContact avContact:list){
                        toMatch += Collections.frequency(mPhonesList.subList(start, mIndex), avContact.getMobilePhoneNumber());
                    }
                    for(int i=start;i<mIndex;i++){
                        PpContact contact = mSearchList.get(i);
                        for(PpContact avContact:list){
                            // For each row the returned users are scanned, and the first one with
                            // an equal number is taken; isPenpen ends false only if no user
                            // matched.
                            if(contact.getMobilePhoneNumber().equals(avContact.getMobilePhoneNumber())){
                                LogUtil.log.d(TAG, "匹配成功");
                                isPenpen = true;

                                // The matched entry is the server's PpContact, paired with the
                                // local ContactObject at the same index.
                                penpenlist.add(avContact);
                                mContactpenpenList.add(mContactObjectsList.get(i));
                                matched++;
                                //如果有unpen的加到集合上
                                if(matched==toMatch){
                                    // Once every expected match is found, the rest of the batch
                                    // cannot match, so it is moved to the unmatched lists in one
                                    // step.
                                    List<PpContact> tempGroup = mSearchList.subList(i+1, mIndex);
                                    for(PpContact temp:tempGroup){

                                        // This clears the number on the PpContact objects held in
                                        // mSearchList itself, because subList is a view of that
                                        // list.
                                        temp.setMobilePhoneNumber(null);
                                    }
                                    unpenpenlist.addAll(tempGroup);
                                    mContactunpenpenList.addAll(mContactObjectsList.subList(i+1,mIndex));
                                    isFinish = true;
                                    break;
                                }
                                break;
                            }
                            else{
                                isPenpen = false;
                            }
                        }
                        if(isFinish){
                            break;
                        }
                        // A row that no returned user matched gets its number cleared; its
                        // ContactObject still holds the phone.
                        if(!isPenpen){
                            contact.setMobilePhoneNumber(null);
                            unpenpenlist.add(contact);
                            mContactunpenpenList.add(mContactObjectsList.get(i));
                        }


                    }
                    //查询存在错误
                } else {
                    LogUtil.log.d(TAG, "查询错误"+(e != null ? e.getMessage() : ""));
                    List<PpContact> tempGroup = new ArrayList<>();
                    // If the range does not fit the list, the indices are logged and tempGroup
                    // stays an empty list.
                    try{
                        tempGroup = mSearchList.subList(start,mIndex);
                    }catch(Exception e1){
                        Log.d(TAG,"start index is : "+start+" end index is : "+mIndex+" mSearchList size is "+mSearchList.size()+" phones size is "+mPhonesList.size());
                    }

                    for(PpContact temp:tempGroup){

                        temp.setMobilePhoneNumber(null);
                    }
                    unpenpenlist.addAll(tempGroup);
                    mContactunpenpenList.addAll(mContactObjectsList.subList(start,mIndex));
                    //全部加入unpen集合

                }

                //还有未匹配的号码，继续查询
                if (penpenlist.size() + unpenpenlist.size() < mSearchList.size()) {
                    // The next batch is sent from this callback; loading ends when the two result
                    // lists together hold as many entries as mSearchList.
                    contactSearch();
                } else {
                    //结束
                    penpenlist.addAll(unpenpenlist);
                    // Unmatched rows are appended after matched ones in both the PpContact and the
                    // ContactObject lists, so each shown item keeps its pairing.
                    mContactpenpenList.addAll(mContactunpenpenList);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            //两个集合都更新
                            mShownContacts.clear();
                            // The shown lists are replaced on the main thread, then the adapter is
                            // notified, the dialog closed and isRefreshFinish reset so the next
                            // pull can load.
                            mShownContactObjects.clear();
                            mShownContacts.addAll(penpenlist);
                            mShownContactObjects.addAll(mContactpenpenList);

                            Log.d(TAG, "finish the query");
                            mAdapter.notifyDataSetChanged();
                            mDialog.dismiss();
                            mPullRefreshListView.onRefreshComplete();
                            isRefreshFinish = true;
                        }
                    });
                }

            }
        });


        return true;
    }


}
