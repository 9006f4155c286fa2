/*
 * Keeps one shared, in-memory list of the current user's contacts, built from the PpFriend rows
 * stored in the AVOS cloud. update runs the cloud query in the background. On success it replaces
 * friends, contacts and friend ids, sorts the contacts and rebuilds the alphabet index through
 * setContacts, asks the chat session to watch each friend, hands the contacts to RecentlyManager
 * and sends a broadcast, and only then calls the optional callback. addFriend and rmFrined edit
 * the same lists locally, and every lookup scans the contact list by object id.
 */
package com.garderex.PenPen.manager;

import android.content.Intent;
import android.util.Log;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.chat.ChatSession;
import com.garderex.PenPen.contact.PpContact;
import com.garderex.PenPen.contact.PpFriend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactManager {
    private static final String TAG="ContactManager";

    /**
     * Created when the class loads, so every getInstance caller shares these lists without any
     * lazy setup.
     */
    private static ContactManager object = new ContactManager();
    private List<PpContact> contacts = new ArrayList<PpContact>();
    private List<PpFriend> friends = new ArrayList<PpFriend>();
    /**
     * Holds each distinct sort key once, in sorted contact order; it is used only to build
     * alphabet.
     */
    private List<String> alphabetMap = new ArrayList<String>();
    private List<String> friendsId = new ArrayList<String>();

    private String alphabet = "?";

    private ContactManager(){}

    public static ContactManager getInstance(){
        return object;
    }

    /**
     * The user argument is ignored: both overloads refresh for AVUser.getCurrentUser() through
     * update.
     */
    public void reFresh(AVUser user, AVQuery.CachePolicy policy,OnContactsUpdate run){
        update(policy,run);
    }

    public void reFresh(AVUser user, AVQuery.CachePolicy policy){
        update(policy,null);
    }

    /**
     * Returns the first non-null contact whose object id matches, or null if none does.
     */
    public PpContact getContactById(String objectid){
        for(int i=0;i<contacts.size();i++){
            if(contacts.get(i)!=null && contacts.get(i).getObjectId().equals(objectid)){
                return contacts.get(i);
            }
        }
        return null;
    }

    public List<PpContact> getContacts(){
        return contacts;
    }

    /**
     * Returns null for any position at or past the end of the list.
     */
    public PpContact getContact(int postiion){
        if(postiion < contacts.size()){
            return contacts.get(postiion);
        }else{
            return null;
        }
    }

    /**
     * Only contacts is emptied; friends, friendsId and the alphabet index keep their old values.
     */
    public void clear(){
        contacts.clear();
    }

    /**
     * The caller's list becomes the stored list and is sorted in place, so later changes to it
     * show here.
     */
    public void setContacts(List<PpContact> newContacts){
        contacts = newContacts;
        Collections.sort(contacts, new Comparator<PpContact>() {
            @Override
            public int compare(PpContact lhs, PpContact rhs) {
                // "@" sorts before every other key and "#" after every other key; other keys
                // compare as strings, e.g. "b","#","@","a" becomes "@","a","b","#".
                if(lhs.getSortKey().equals(rhs.getSortKey())){
                    return 0;
                }else if(lhs.getSortKey().equals("@") || rhs.getSortKey().equals("#")){
                    return -1;
                }else if(lhs.getSortKey().equals("#") || rhs.getSortKey().equals("@")){
                    return 1;
                }else{
                    return lhs.getSortKey().compareTo(rhs.getSortKey());
                }
            }
         });
        alphabetMap.clear();
        // Because the list is already sorted, keeping the first-seen order gives the keys in index
        // order.
        for(int i=0;contacts!=null && i< contacts.size();i++){
            if(!alphabetMap.contains(contacts.get(i).getSortKey())){
                alphabetMap.add(contacts.get(i).getSortKey());
            }
        }
        alphabet = "";
        for(String word : alphabetMap){
            alphabet += word.toUpperCase();
        }
    }

    /**
     * With no logged-in user it returns at once, and the callback is never called.
     */
    public void update(AVQuery.CachePolicy cachePolicy,final OnContactsUpdate onUpdate){
        AVUser currentUser = AVUser.getCurrentUser();
        if( currentUser == null ){
            Log.e(TAG, "update getCurrentUser null");
            return;
        }

        AVQuery<PpFriend> fs = AVQuery.getQuery(PpFriend.class);
        // Asks the server to fill in the followee pointer of each PpFriend row; only rows whose
        // "user" is the current user are matched.
        fs.include("followee");
        fs.whereEqualTo("user", currentUser);
        fs.setCachePolicy(cachePolicy);
        fs.findInBackground(new FindCallback<PpFriend>() {
            @Override
            public void done(List<PpFriend> avObjects, AVException avException) {
                Log.i(TAG,"update avObjects:"+avObjects + "  AVException:"+avException);

                // On an error or a null result the lists are left unchanged and the callback gets
                // false.
                if(avException == null && avObjects!=null){
                    List<String> tmpFriendsId = new ArrayList<>();
                    List<PpContact> tmpContacts = new ArrayList<PpContact>();
                    setFriends(avObjects);
                    // friends keeps the server's order, while contacts is re-sorted below, so the
                    // same index in the two lists can name different people.
                    for(int i=0; i<avObjects.size(); i++){
                        PpContact contact = avObjects.get(i).getPpContact();
                        Log.i(TAG,"update "+i+"["+contact.getUsername()+"]");
                        tmpContacts.add(contact);
                        tmpFriendsId.add(contact.getObjectId());
                        // If this contact is the chat that is open now, RecentlyManager gets the
                        // fresh object without sending a broadcast.
                        if(contact.getObjectId().equals(RecentlyManager.getInstance().getCurrentChatId())){
                            RecentlyManager.getInstance().setCurrentObjectNoBroadcast(contact);
                        }
                    }
                    setContacts(tmpContacts);
                    setFriendsId(tmpFriendsId);
                    // Only ids the session is not already watching get added.
                    initReceiveContactMsg(tmpFriendsId);
                    RecentlyManager.getInstance().addContact(contacts);
                    //广播,联系人更新事件
                    Intent updateContact = new Intent("com.garderex.PenPen.UpdateContact");
                    PpApplication.getInstance().getApplicationContext().sendBroadcast( updateContact );
                    if(onUpdate!=null){
                        onUpdate.done(true);
                    }
                }else{
                    if(onUpdate!=null){
                        onUpdate.done(false);
                    }
                }
            }
        });
    }

    private void setFriends(List<PpFriend> fs){
        friends = fs;
    }

    /**
     * True only if the id is a known contact that also links back to a PpFriend.
     */
    public boolean isMyfriend(String objectid){
        if(getContactById(objectid)!=null && getContactById(objectid).getPpFriend()!=null){
            return true;
        }
        return false;
    }

    public PpFriend getFriendByContact(PpContact ppContact) {
        return ppContact.getPpFriend();
    }

    public PpFriend getFriendByContactId(String contactID) {
        PpContact ppContact = getContactById(contactID);
        return ppContact.getPpFriend();
    }

    public PpContact getContactByFriend(PpFriend ppFriend) {
        return ppFriend.getPpContact();
    }

    /**
     * Appends the friend and contact, re-sorts so the alphabet index includes the new key, records
     * the id, and then watches only this one id.
     */
    public synchronized void addFriend(final PpFriend ppFriend) {
        friends.add(ppFriend);
        PpContact ppContact = ppFriend.getPpContact();
        contacts.add(ppContact);
        setContacts(contacts);  // 重新排序，字母索引随之更新
        friendsId.add(ppContact.getObjectId());
        RecentlyManager.getInstance().addContact(ppContact);
        List<String> fs = new ArrayList<>();
        fs.add(ppContact.getObjectId());
        initReceiveContactMsg(fs);
    }
    /**
     * Does nothing while the current chat session is closed; these ids are not kept for later.
     */
    public void initReceiveContactMsg(final List<String> fs){
        ChatSession session = ChatSession.getCurrentSession();
        if(session.isOpen()){
            List<String> watchF = new ArrayList<String>();
            for(int i=0;i<fs.size();i++){
                if(!session.isWatching(fs.get(i))){
                    watchF.add(fs.get(i));
                }
            }
            if(watchF.size()>0){
                session.watchPeers(watchF);
            }
        }
    }

    public void rmFrined(String frinedObjectId) {
        PpContact ppContact = getContactById(frinedObjectId);
        rmFrined(ppContact);
    }

    /**
     * Removes at most one matching friend and one matching contact, then drops the id from
     * RecentlyManager; friendsId and alphabet are not changed.
     */
    public void rmFrined(PpContact ppContact) {
        for(int i=0; i<friends.size(); i++){
            PpFriend ppFriend = friends.get(i);
            if(ppFriend.getPpContact().getObjectId().equals(ppContact.getObjectId())){
                friends.remove(ppFriend);
                break;
            }
        }

        for(int i=0; i<contacts.size(); i++){
            PpContact item = contacts.get(i);
            if(item.getObjectId().equals(ppContact.getObjectId())){
                contacts.remove(item);
                break;
            }
        }
        RecentlyManager.getInstance().rmObject(ppContact.getObjectId());
    }


    public String getAlphabet() {
        return alphabet;
    }

    /**
     * Returns the stored list itself; update replaces it with a new list.
     */
    public List<String> getFriendsId() {
        return friendsId;
    }

    private void setFriendsId(List<String> friends) {
        this.friendsId = friends;
    }

    /**
     * done(true) comes after the state is updated and the broadcast is sent; done(false) comes
     * after a query error or a null result.
     */
    public interface OnContactsUpdate{
        public void done(boolean success);
    }
}
