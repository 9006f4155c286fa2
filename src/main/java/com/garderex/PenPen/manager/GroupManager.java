/*
 * Holds one lazily created shared list of the current user's chat groups, each a PpGroup around an
 * AVObject from "AVOSRealtimeGroups". updateByNetwork fetches the groups where "m" equals the
 * user's id and that changed in the last seven days. It replaces the list, passes it to
 * RecentlyManager and tells the one registered listener. handleGroupUser resolves each member of a
 * group on a worker thread, taking known contacts first and otherwise doing a blocking server get.
 * It fills groupUserMap with names and avatars, which getGroupUser reads.
 */
package com.garderex.PenPen.manager;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.garderex.PenPen.contact.PpContact;
import com.garderex.PenPen.contact.PpFriend;
import com.garderex.PenPen.contact.PpGroup;
import com.garderex.PenPen.utils.AsyncBitmapLoader;
import com.garderex.PenPen.utils.UtilsDisplay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupManager {
    private static final String TAG="GroupManager";

    private List<PpGroup> ppGroups = new ArrayList<PpGroup>();
    private static GroupManager instance =  null;


    /**
     * Only one listener is kept; setting a new one replaces the old.
     */
    private UpdateByNetworkListener updateListener;

    private GroupManager(){
    }

    public void setUpdateByNetworkListener(UpdateByNetworkListener listener) {
        updateListener = listener;
    }

    /**
     * Swaps in the new AVObject for the first group with the same object id; an unknown id is
     * ignored and nothing is added.
     */
    public void updateGroup(AVObject obj) {
        for (int i = 0; i < ppGroups.size(); i++)
        {
            PpGroup ppGroup = ppGroups.get(i);
            if(ppGroup.getAVObject().getObjectId().equals(obj.getObjectId())){
                ppGroups.get(i).setAVObject(obj);
                break;
            }
        }
    }

    public void updateByNetwork()
    {
        AVQuery<AVObject> q = AVQuery.getQuery("AVOSRealtimeGroups");
        // Assumes a logged-in user, because getObjectId is called on getCurrentUser() directly.
        String id = AVUser.getCurrentUser().getObjectId();
        q.whereEqualTo("m", id);
        //查询一星期之内更新的群信息
        Date currentDate = Calendar.getInstance().getTime();
        // Seven days is 604,800,000 ms, which still fits in int arithmetic (max 2,147,483,647).
        Date lastDate = new Date( currentDate.getTime()- 1000 * 60 * 60 * 24 * 7);
        Log.d("test",""+lastDate);
        q.whereGreaterThan("updatedAt",  lastDate);
        q.findInBackground(new FindCallback<AVObject>() {

            @Override
            public void done(List<AVObject> avos, AVException e)
            {
                if (e == null)
                {
                    // The server result replaces the whole list, so a group added locally through
                    // addPpGroup stays only if the query returns it.
                    addPpGroups(avos);
                    RecentlyManager.getInstance().addGroup(getPpGroups());
                    if(updateListener!=null){
                        updateListener.onUpdateOk();
                    }
                } else
                {
                    Log.d(TAG, "查询话题错误: " + e.getMessage());
                    if(updateListener!=null){
                        updateListener.onUpdateError();
                    }
                }

            }

        });
    }

    public synchronized static GroupManager getInstance(){
        if(instance==null){
            instance =  new GroupManager();
        }
        return instance;
    }

    /**
     * Compares by getGroupID; id must be non-null because equals is called on it.
     */
    public boolean check(String id){
        for(int i=0; i<ppGroups.size(); i++){
            if(id.equals(ppGroups.get(i).getGroupID())){
                return true;
            }
        }
        return false;
    }

    public List<PpGroup> getPpGroups(){
        return  ppGroups;
    }

    /**
     * Returns null for positions at or past the end of the list.
     */
    public PpGroup getPpGroup(int position){
        if( position < ppGroups.size()){
            return ppGroups.get(position);
        }else{
            return null;
        }
    }

    public PpGroup getPpGroupById(String id){
        for(int i=0; i<ppGroups.size(); i++){
            if(ppGroups.get(i).getGroupID().equals(id)){
                return ppGroups.get(i);
            }
        }
        return null;
    }

    /**
     * Clears and refills the same list object, so references from getPpGroups stay current.
     */
    public void addPpGroups(List<AVObject> avo){
        if(ppGroups==null){
            ppGroups = new ArrayList<PpGroup>();
        }
        ppGroups.clear();
        for(int i=0 ; i<avo.size(); i++){
            ppGroups.add( new PpGroup(avo.get(i)));
        }
    }

    public void addPpGroup(AVObject avo){
        addPpGroup(new PpGroup(avo));
    }

    public void addPpGroup(PpGroup g){
        if(ppGroups==null){
            ppGroups = new ArrayList<PpGroup>();
        }
        // Inserted at the front so the newest group comes first, and registered as joined in
        // RecentlyManager.
        ppGroups.add(0,g);
        RecentlyManager.getInstance().joinGroup(g);
    }

    public void rmPpGroupById(String id) {
        for(int i=0; i<ppGroups.size(); i++){
            if(ppGroups.get(i).getGroupID().equals(id)){
                ppGroups.remove(i);
            }
        }
    }

    /**
     * Drops the cached member names and avatars together with the groups.
     */
    public void clear() {
        groupUserMap.clear();
        ppGroups.clear();
    }

    // Filled on the loading thread and read on the main thread.
    private Map<String,GroupUser> groupUserMap = Collections.synchronizedMap(new HashMap<String,GroupUser>());
    /**
     * An unknown group id does nothing; otherwise the work runs on a new thread and this method
     * returns at once.
     */
    public void handleGroupUser(String groupId) {
        final PpGroup ppGroup = getPpGroupById(groupId);
        if(ppGroup!=null){
            // The query is built on the calling thread and used only on the worker.
            final AVQuery<PpContact> query = PpContact.getQuery(PpContact.class);
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    // Prepared once for the new thread, outside the loop, since calling
                    // Looper.prepare twice on one thread throws.
                    Looper.prepare();
                    for(int i=0;i<ppGroup.getUsers().size();i++){
                        String objectId = ppGroup.getUsers().get(i);
                        Log.i(TAG, "handleGroupUser find objectId:"+objectId);
                        PpContact contact = ContactManager.getInstance().getContactById(objectId);
                        if(contact==null){
                            try {
                                // Members that are not already contacts are fetched with a
                                // blocking get; on failure the stack trace is printed and the
                                // member is skipped.
                                contact = query.get(objectId);
                            } catch (AVException e) {
                                e.printStackTrace();
                            }
                        }
                        if(contact!=null){
                            Log.i(TAG, "handleGroupUser contact:" + contact.getName());
                            final GroupUser groupUser = new GroupUser();
                            groupUser.id = contact.getObjectId();
                            String remark = contact.getName();
                            PpFriend ppFriend = contact.getPpFriend();
                            // A non-null friend remark replaces the contact's own name.
                            if(ppFriend!=null && ppFriend.getRemark()!=null){
                                remark = ppFriend.getRemark();
                            }
                            groupUser.name = remark;
                            // URLs of five characters or fewer count as missing: the member is
                            // stored right away with a null bitmap, for the default icon.
                            if(contact.getImageUrl()!=null && contact.getImageUrl().length()>5){
                                // With an image, the entry is stored only when the bitmap arrives;
                                // if loading fails, no entry is made, so getGroupUser returns null
                                // for that member.
                                AsyncBitmapLoader.getInstance().loadBitmapEx(groupUser, contact.getImageUrl(), new AsyncBitmapLoader.ObjectCallBack() {
                                    @Override
                                    public void objectLoad(Object obj, Bitmap bitmap) {
                                        if(bitmap!=null){
                                            GroupUser user = (GroupUser)obj;
                                            // Scaled to a square of 30 times the scaled density,
                                            // e.g. 90 px at density 3.
                                            user.bitmap = UtilsDisplay.zoomBitmap(bitmap,UtilsDisplay.getScaledDensity()*30, UtilsDisplay.getScaledDensity()*30 );
                                            groupUserMap.put(user.id, user);
                                        }else{
                                            Log.e(TAG, "handleGroupUser loadBitmapEx Error,bitmap:"+bitmap);
                                        }
                                    }
                                });
                            }else{
                                Log.i(TAG, "handleGroupUser user Default Icon");
                                groupUserMap.put(groupUser.id, groupUser);
                            }

                        }else{
                            Log.i(TAG, "handleGroupUser Can't find Contact");
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Returns null when nothing is cached yet or the uid has no entry.
     */
    public GroupUser getGroupUser(String uid){
        GroupUser gu = null;
        if(groupUserMap.size()>0){
            gu = groupUserMap.get(uid);
        }
        return gu;
    }

    public interface UpdateByNetworkListener {
        void onUpdateOk();
        void onUpdateError();
    }
}
