/*
 * Builds and maintains the recent-chat list. It gathers every contact from ContactManager and
 * every group from GroupManager, sorts pinned entries first (pinned ones by their position in
 * mTopList), then reapplies the previous list's order and keeps the first MAX_RECENTLY_COUNT
 * entries. Pinned ids live in mTopList, which readTopInfo loads from the "topList" preferences and
 * saveTopInfo writes back, one key per position. The singleton also tracks the current chat
 * partner and the previous one, and sends broadcasts when the partner or the list changes. Entries
 * are untyped: each is a PpContact or PpGroup, and getObjectId maps either to its id.
 */
package com.garderex.PenPen.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.contact.PpContact;
import com.garderex.PenPen.contact.PpFriend;
import com.garderex.PenPen.contact.PpGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecentlyManager {
	/**
	 * Created lazily by getInstance.
	 */
	private static RecentlyManager object = null;
	/**
	 * Rebuilt by makeRightRecentlyList and edited in place by the update methods; getRightRecently
	 * hands out this same list object.
	 */
	private List<Object> rightRecentlys = new ArrayList<Object>();  //正确排序
	private Object currentObject = null;   // 如果是联系人  类型为 PpContact, 如果是组  类型为 PpGroup
	/**
	 * Takes the old currentObject each time setCurrentObject or setCurrentObjectNoBroadcast
	 * replaces it.
	 */
	private Object lastCurrentObject = null;
	private static final String TAG = "RecentlyManager";
	/**
	 * Caps the recent list, the number of stored pinned ids and the number of preference keys read
	 * and written.
	 */
	public final static int MAX_RECENTLY_COUNT = 9;     
		
	/**
	 * Pinned ids with the newest pin at index 0; null until readTopInfo or updateTopInfo creates
	 * it, and while null no pinned order applies.
	 */
	List<String> mTopList;

	
	private RecentlyManager(){}
	
	/**
	 * Goes through setCurrentObject(null), so the update_chat_object broadcast is still sent and
	 * the old partner becomes lastCurrentObject.
	 */
	public void clear(){
		rightRecentlys.clear();
		setCurrentObject(null);
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance; the other methods are
	 * not synchronized.
	 */
	public static synchronized RecentlyManager getInstance(){
		if (null == object){
			object = new RecentlyManager();
		}
		
		return object;
	}
		
	/**
	 * Built fresh on every call, contacts first and groups second; loops that call it per
	 * iteration rebuild it each time.
	 */
	private List<Object> getAllObject(){
		List<Object> allObject = new ArrayList<Object>();
		allObject.addAll(ContactManager.getInstance().getContacts());  //先加联系人
		allObject.addAll(GroupManager.getInstance().getPpGroups());    //后添加组
		
		return allObject;
	}
	
	/**
	 * Pinned entries sort before unpinned ones. Two unpinned entries compare equal, so the stable
	 * Collections.sort keeps them in getAllObject order, and whoIsToper orders two pinned entries.
	 */
	private class RecentlyComparator implements Comparator {
		   @Override
		   public int compare(Object o1, Object o2) {
			   boolean o1_top = isObjectTop(o1);
			   boolean o2_top = isObjectTop(o2);
			   if (o1_top && !o2_top){  //objec1置顶， objec2不置顶
				   return -1;   //返回-1 才能提前
			   } else if(!o1_top && o2_top){  // objec1不置顶， objec2置顶
				   return 1;
			   } else if (!o1_top && !o2_top){  // objec1不置顶， objec2不置顶
				   return 0;
			   } else {                         // objec1置顶， objec2置顶
				   return whoIsToper(o1, o2);
			   }
		   }
	}
	
	/**
	 * Drops the current partner if it has this id, then rebuilds the list from the managers, so
	 * the entry leaves the list only if the managers no longer return it. Finally it removes the
	 * id from the pinned ids and saves them.
	 */
	public void rmObject(String objectId){
		// objectId must be non-null; getCurrentChatId may return null.
		if (objectId.equals(this.getCurrentChatId())){
			this.currentObject = null;
		}
		
		makeRightRecentlyList();
		
		if (null != this.mTopList){
			for (int i = 0; i < this.mTopList.size(); i++){
				if (this.mTopList.get(i).equals(objectId)){
					this.mTopList.remove(i);
				}
			}
			
			saveTopInfo();
		}
	}
	// return true is new, return false already join   
	public boolean joinGroup(PpGroup g){
		String id = g.getGroupID();
		for (int i = 0; i < this.getAllObject().size(); i++){
			if (id.equals(getObjectId(getAllObject().get(i)))){
				return false;
			}
		}
		
		this.rightRecentlys.add(0, g);
		
		return true;
		
	}
	
	public void addGroup(List<PpGroup> ppGroups){
		makeRightRecentlyList();
	}
	
	public boolean addContact(PpContact c){
		
		return true;
		
	}
	
	public void addContact(List<PpContact> contacts){
		makeRightRecentlyList();
	}
	
	// 获取新的最近列表
	public List<Object> getRightRecently(){
		if (null == rightRecentlys || rightRecentlys.size() == 0){
			this.makeRightRecentlyList();
		}
		
		return rightRecentlys;
	}
	
	/**
	 * A contact uses its friend's stick-on-top flag and a group its own flag; any other object
	 * counts as unpinned.
	 */
	public boolean isObjectTop(Object o){
		if (o instanceof PpContact){
			return ((PpContact) o).getPpFriend().isStickOnTop();
		} else if (o instanceof PpGroup){
			return ((PpGroup) o).isTop();
		}
		
		return false;
	}
	
	/**
	 * Returns null for anything that is neither a PpContact nor a PpGroup.
	 */
	public String getObjectId(Object o){
		if (o instanceof PpContact){
            return ((PpContact) o).getObjectId();
		} else if (o instanceof PpGroup){
			return ((PpGroup) o).getGroupID();
		}
		
		return null;
	}
	
	/**
	 * Returns the object's position in mTopList, or -1 when it is absent or no pinned ids are
	 * loaded. A smaller index means pinned more recently, because updateTopInfo inserts at 0.
	 */
	private int getTopListIdx(Object o){
		if (null == this.mTopList || mTopList.size() == 0){
			return -1;
		}
		
		String id = getObjectId(o);
		for (int i = 0; i < this.mTopList.size(); i++){
			if (id.equals(mTopList.get(i))){
				return i;
			} 
		}
        
		return -1;
	}
	
	/**
	 * Example: with mTopList ["g1","c5"], g1 has index 0 and c5 index 1, so g1 sorts first (-1). A
	 * pinned object missing from mTopList goes after one that is present, and two missing ones
	 * compare equal.
	 */
	private int whoIsToper(Object o1, Object o2){
		int idx1 = this.getTopListIdx(o1);
		int idx2 = this.getTopListIdx(o2);

	    if (idx1 >= 0 && idx2 >= 0){ // objec1在记录中， objec2在记录中
		   if (idx1 <= idx2){   //1比2更新
			   return -1;
		   } else {
			   return 1;   // 2比1更新
		   }
	    } else if (idx1 >= 0 && idx2 < 0){ // objec1在记录中， objec2不在记录中
		   return -1;
	    } else if (idx2 >= 0 && idx1 < 0){ // objec1不在记录中， objec2在记录中
		   return 1;
	    } else {
		   return 0;   // 1，2记录都没有
	    }
	}
	
	public Object getLastCurrentObject() {
		return lastCurrentObject;
	}

	public void setLastCurrentObject(Object lastCurrentObject) {
		this.lastCurrentObject = lastCurrentObject;
	}

	/**
	 * Reapplies the previous list's order to the freshly sorted objects. It walks the old list
	 * from last to first and moves each match: pinned ones go to the head, unpinned ones go just
	 * before the first unpinned entry, or to the end if all are pinned. Example: old [A,B], sorted
	 * [C,A,B], none pinned: B gives [B,C,A], then A gives [A,B,C].
	 */
	private void reSortByOldRecentlyList(List<Object> objects){
		if (null == this.rightRecentlys || this.rightRecentlys.size() == 0){
			return;
		}

		for (int i = rightRecentlys.size() - 1; i >= 0; i--){
			Object o = rightRecentlys.get(i);
			String id_O = this.getObjectId(o);
			
			for (int j = 0; j < objects.size(); j++){
				Object objTmp = objects.get(j);
				String id_Tmp = this.getObjectId(objTmp);
				
				// id_O must be non-null; matching is by id, so equal ids count as the same chat
				// even across instances.
				if (id_O.equals(id_Tmp)){
				
					Object tempObj;
					tempObj = objects.get(j);
				    objects.remove(j);
					// 任何情况下，至少填一个
					if (0 == objects.size()){
						objects.add(0, tempObj);
						continue;
					}
				    
				    if (!this.isObjectTop(objTmp)){
					   for (int k = 0; k < objects.size(); k++){
						  if (!this.isObjectTop(objects.get(k))){
							  objects.add(k, tempObj);
							  break;
						  }
					   }
					   // 全是置顶的，放到最后
					   if (!objects.contains(tempObj)){
						   objects.add(tempObj);
					   }

				   } else {
					   objects.add(0, tempObj);
					   continue;
				   }
				}
			}
		}
	}
	
	/**
	 * Gathers everything, sorts it pinned-first, restores the old order, then copies up to
	 * MAX_RECENTLY_COUNT entries into rightRecentlys.
	 */
	public void makeRightRecentlyList(){
		if (null == getAllObject()){
			return;
		}
		
		List<Object> tempList = new ArrayList<Object>();
		tempList.addAll(getAllObject());
		Collections.sort(tempList, new RecentlyComparator());
		this.reSortByOldRecentlyList(tempList);
		
		if (null == rightRecentlys){
		    rightRecentlys = new ArrayList<Object>();
		}
		// Cleared only after the re-sort, because reSortByOldRecentlyList reads the old contents.
		rightRecentlys.clear();

		for (int i = 0; i < MAX_RECENTLY_COUNT && i < tempList.size(); i++){
			rightRecentlys.add(tempList.get(i));
			// Makes the head the current partner only when none is set, and sends no broadcast.
			if (i == 0 && null == currentObject){
			    currentObject = rightRecentlys.get(0);
			}
		}
	}
	
	/**
	 * Falls back to the list head when nothing is current, so it returns null only when the list
	 * is also empty.
	 */
	public Object getCurrentObject(){
		if (null == currentObject && null != rightRecentlys && rightRecentlys.size() > 0) {
			currentObject = rightRecentlys.get(0);
		}
		return currentObject;		
	}
	
	//该接口用来设置当前聊天者
	public void setCurrentObject(Object object){
		setCurrentObject(object, false);
	}
	
	/**
	 * Keeps the same bookkeeping as setCurrentObject but sends no update_chat_object broadcast and
	 * leaves the list untouched.
	 */
	public void setCurrentObjectNoBroadcast(Object object){
		this.lastCurrentObject = this.currentObject;
		this.currentObject = object; 
	}
	
	//该接口用来设置当前聊天者
	public void setCurrentObject(Object object, boolean isUpdateRecently){
		this.lastCurrentObject = this.currentObject;
		Intent mIntent = new Intent("update_chat_object");
		PpApplication.getInstance().getApplicationContext().sendBroadcast(mIntent); 	
		if (isUpdateRecently){
		    updateRightRecentlyByCurObject(object);
		} 
		this.currentObject = object; 
	}
	
	/**
	 * An unknown id resolves to null, which clears the current partner.
	 */
	public void setCurrentObject(String objectId){
		Object o = getObjectById(objectId);
		setCurrentObject(o);
	}
	
	public String getCurrentChatId(){
		return getObjectId(getCurrentObject());
	}
	
	public String getLastCurrentChatId(){
		return getObjectId(lastCurrentObject);
	}
	
	public String getCurentChatName(){
		return getObjectName(getCurrentObject());
	}
	
	/**
	 * A contact shows its friend's remark, falling back to the contact name when no remark is set;
	 * a group shows its group name.
	 */
	public String getObjectName(Object object){
		String name = null;
		if (getCurrentObject() instanceof PpContact){
			PpFriend  ppFriend = ContactManager.getInstance().getFriendByContact((PpContact) object);
			Log.i(TAG, "getObjectName name:" + ppFriend.getPpContact().getName() + " remark" + ppFriend.getRemark() + " ppFriend:" + ppFriend);
		    name = ppFriend.getRemark();
		    if(null == name){
		    	name = ((PpContact) getCurrentObject()).getName();
		    }
		} else if (getCurrentObject() instanceof PpGroup){
		    name = ((PpGroup) getCurrentObject()).getGroupName();
		}
		
		return name;
	}
	
	public String getCurentImagePath(){
		String path = null;
		if (getCurrentObject() instanceof PpContact){
			path = ((PpContact) getCurrentObject()).getImageUrl();
		} else if (getCurrentObject() instanceof PpGroup){
			path = ((PpGroup) getCurrentObject()).getImageUrl();
		}
		
		return path;
	}
	
	// return true is chat with contact (false is chat with group)
	public boolean isChatWithContact(){
		return getCurrentObject() instanceof PpContact;
	}
	
	/**
	 * Uses the same mapping as getObjectId but also logs each object's id and name.
	 */
	public String getId(Object object){
		String id = null;
		if (object instanceof PpContact){
			id = ((PpContact) object).getObjectId();
			Log.i(TAG, "getId id:" + id + " name:" + ((PpContact) object).getName());
		} else if (object instanceof PpGroup){
			id = ((PpGroup) object).getGroupID();
			Log.i(TAG, "getId id:" + id + " name:" + ((PpGroup) object).getGroupName());
		}
		
		return id;
	}
	
	/**
	 * Does a linear search over a contact-then-group list that is rebuilt on each access, so a
	 * contact wins over a group with the same id. Returns null when nothing matches; objectId must
	 * be non-null.
	 */
	public Object getObjectById(String objectId){
		for (int i = 0; i < getAllObject().size(); i++){
			if (objectId.equals(getId(getAllObject().get(i)))){
				return getAllObject().get(i);
			}
		}
		
		return null;
	}
	
	/**
	 * Tells listeners the recent list changed; the update methods send it, makeRightRecentlyList
	 * does not.
	 */
	private void sendUpdateRecentlyBc(){
		Intent mIntent = new Intent("com.garderex.PenPen.updateRecently");
		PpApplication.getInstance().getApplicationContext().sendBroadcast(mIntent); 
	}
	
	public void updateRightRecentlyByNewObject(String objId){
		Object obj = this.getObjectById(objId);
		updateRightRecentlyByCurObject(obj);
	}	
	
	public void updateRightRecentlyByNewObject(Object obj){
	
		updateRightRecentlyByCurObject(obj);
	}	
	
	/**
	 * Moves an active chat to the front of the unpinned entries. Pinned objects are left where
	 * they are and return false. Otherwise it removes the old entry, inserts the object after the
	 * leading pinned run, trims the tail and broadcasts. Example: old index 4 with two pinned
	 * entries in front gives newIdx 2, so it returns true.
	 */
	public boolean updateRightRecentlyByCurObject(Object obj){
		boolean isChange = false;
		
		if (isObjectTop(obj)){
			return isChange;
		}
		
		String id = getObjectId(obj);
		int i = 0; 
		int idx = 0;
		for (i = 0; i < rightRecentlys.size(); i++){
			if (id.equals(getObjectId(rightRecentlys.get(i)))){
				rightRecentlys.remove(i);
				idx = i;
				break;
			}
		}
		
		int newIdx;
		// Counts the leading run of pinned entries; the object is placed right after it.
		for (newIdx = 0; newIdx < rightRecentlys.size() && isObjectTop(rightRecentlys.get(newIdx)); newIdx++){}
		
		rightRecentlys.add(newIdx , obj);
		
		if (idx != newIdx){
			isChange = true;
		}
		
		// A single insertion can exceed MAX_RECENTLY_COUNT by at most one, so
		// dropping the last entry is enough.
		if (rightRecentlys.size() > MAX_RECENTLY_COUNT){
			rightRecentlys.remove(rightRecentlys.size() - 1);
		}
		
		sendUpdateRecentlyBc();
		return isChange;
	}
	
	// 将置顶列表中被设置为不置顶或置顶的元素排到新的正确位置上去
	private void updateRightRecentlyByTopSet(String objectId, Boolean isTop){
		if (null != this.rightRecentlys){
			// 是否在最常用列表中
			for (int i = 0; i < rightRecentlys.size(); i++){
				// Every entry must yield a non-null id here.
				if (getObjectId(rightRecentlys.get(i)).equals(objectId)){
					Object o = rightRecentlys.get(i);
					rightRecentlys.remove(i);
					
					// 如果去掉置顶，找一个没有置顶的，插入到它的前面
					if (!isTop) {
						for (int j = 0; j < rightRecentlys.size(); j++){
							if (!isObjectTop(rightRecentlys.get(j))){
								rightRecentlys.add(j, o);
								break;
							}
						}
						// 其余全是置顶的，放到最后
						if (!rightRecentlys.contains(o)){
							rightRecentlys.add(o);
						}
						
					// 如果增加置顶，插在列表的最前面
					} else {
						rightRecentlys.add(0, o);
					}
					
					sendUpdateRecentlyBc();
					return;										
				}
			}
			// 如果是置顶操作，置顶最为活跃的人，在不在最常用列表中
			if (isTop){
				Object o = this.getObjectById(objectId);
				rightRecentlys.add(0, o);
				if (rightRecentlys.size() > MAX_RECENTLY_COUNT){
					rightRecentlys.remove(rightRecentlys.size() - 1);
				}
				
				sendUpdateRecentlyBc();	
			}
		}
	}
	
	/**
	 * Looks up the object by id and moves it with updateRightRecentlyByCurObject.
	 */
	public void updateByObjectWhoRecvMsg(String objId){
		Object obj = this.getObjectById(objId);
		updateRightRecentlyByCurObject(obj);
	}
	
	/**
	 * Updates the pinned ids, saves them, then repositions the entry in the recent list. A pin
	 * goes to index 0; once MAX_RECENTLY_COUNT pins are stored the oldest is dropped first, so a
	 * tenth pin evicts the earliest one.
	 */
	public void updateTopInfo(String objectId, Boolean isTop){
		if (null == mTopList){
		    mTopList = new ArrayList<String>();
		}
		
		if (isTop){
			if (mTopList.size() >= MAX_RECENTLY_COUNT){
				mTopList.remove(mTopList.size() - 1);
			}
			mTopList.add(0, objectId);
		} else {
			for (int i = 0; i < mTopList.size(); i++){
				if (mTopList.get(i).equals(objectId)){
					mTopList.remove(i);
				}
			}
		}
		
		saveTopInfo();
		
		updateRightRecentlyByTopSet(objectId, isTop);
	}
	
	/**
	 * Rewrites the whole "topList" store: it clears it, then writes one key per position, "0"
	 * holding the newest pin, up to MAX_RECENTLY_COUNT keys. commit writes synchronously. mTopList
	 * must be non-null.
	 */
	private void saveTopInfo(){
		// 存入数据
	    SharedPreferences mySharedPreferences= PpApplication.getInstance().getApplicationContext().getSharedPreferences("topList", 
	    Context.MODE_PRIVATE); 
	    SharedPreferences.Editor editor = mySharedPreferences.edit(); 
	    editor.clear();
	    for (int i = 0; i < Math.min(MAX_RECENTLY_COUNT, this.mTopList.size()); i++){
	        editor.putString(i + "", mTopList.get(i));
	    }
	    // 提交当前数据 
	    editor.commit(); 
	}
	
	/**
	 * Replaces mTopList with the ids stored under keys "0", "1", and so on, stopping at the first
	 * absent key or after MAX_RECENTLY_COUNT keys.
	 */
	public void readTopInfo(){
		SharedPreferences mySharedPreferences= PpApplication.getInstance().getApplicationContext().getSharedPreferences("topList", 
		Context.MODE_PRIVATE); 
		mTopList = new ArrayList<String>();
        for (int i = 0; i < MAX_RECENTLY_COUNT; i++){
       	    String id = mySharedPreferences.getString(i + "", "");
       	    if (id.isEmpty()){
       	        break;
       	    }
       	    mTopList.add(id);
       }
	}
}
