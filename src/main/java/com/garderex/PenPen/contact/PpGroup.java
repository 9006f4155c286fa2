/*
 * A wrapper over a cloud object of class AVOSRealtimeGroups that reads and stages changes to its
 * fields. Per-user settings (stickyOnTop, muteNotify) are arrays of user ids, and the member list
 * is the array m. The setters and join/quit stage add or removeAll operations for the current user
 * on the wrapped object. saveToServer sends changes only when its age check passes. Life and age
 * values are counted from the object's updatedAt.
 */
package com.garderex.PenPen.contact;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.garderex.PenPen.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PpGroup {

	private AVObject avObject;

	public AVObject getAVObject(){
		return avObject;
	}

	public void setAVObject(AVObject avObject){
		this.avObject = avObject;
	}

	public PpGroup() {
		avObject = new AVObject("AVOSRealtimeGroups");
	}

	public PpGroup(AVObject avObject) {
		this.avObject = avObject;
	}

	public void saveToServer(SaveCallback cb) {
		Date curD = Calendar.getInstance().getTime();
		Date d = avObject.getUpdatedAt();
		// Saves only when updatedAt exists and is more than 24 hours (86,400,000 ms) old. A
		// never-saved object, or one updated within the day, is not saved, and cb is not called.
		// Writing the time to temp gives the save a changed field.
		if ((d != null) && (curD.getTime() - d.getTime() > 24 * 3600 * 1000)) {
			avObject.put("temp", Calendar.getInstance().getTime().toString());
			avObject.saveInBackground(cb);
		}
	}

	/**
	 * Returns true only when a change was staged; asking for the state the current user already
	 * has returns false and stages nothing. Nothing is sent to the server here.
	 */
	public boolean setTop(boolean top) {
		String userId = AVUser.getCurrentUser().getObjectId();
		boolean isTop = isTop();
		if (top && !isTop) {
			avObject.add("stickyOnTop", userId);
		} else if (!top && isTop) {
			List<String> l = new ArrayList<>();
			l.add(userId);
			avObject.removeAll("stickyOnTop", l);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Scans stickyOnTop for the current user's id; a missing list counts as not on top.
	 */
	public boolean isTop() {
		String userId = AVUser.getCurrentUser().getObjectId();
		List<String> topUserId = avObject.getList("stickyOnTop");
		boolean isTop = false;
		for (int i = 0; (topUserId != null) && (i < topUserId.size()); ++i) {
			if (userId.equals(topUserId.get(i))) {
				isTop = true;
				break;
			}
		}
		return isTop;
	}

	/**
	 * Same staging and return rules as setTop, applied to the muteNotify id list.
	 */
	public boolean setSilent(boolean silent) {
		String userId = AVUser.getCurrentUser().getObjectId();
		boolean isSilent = isSilent();
		if (silent && !isSilent) {
			avObject.add("muteNotify", userId);
		} else if (!silent && isSilent) {
			List<String> l = new ArrayList<>();
			l.add(userId);
			avObject.removeAll("muteNotify", l);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Scans muteNotify for the current user's id; a missing list counts as not muted.
	 */
	public boolean isSilent() {
		String userId = AVUser.getCurrentUser().getObjectId();
		List<String> silentUserId = avObject.getList("muteNotify");
		boolean isSilent = false;
		for (int i = 0; (silentUserId != null) && (i < silentUserId.size()); ++i) {
			if (userId.equals(silentUserId.get(i))) {
				isSilent = true;
				break;
			}
		}
		return isSilent;
	}

	public String getOwnerId() {
		return avObject.getString("ownerId");
	}

	public void setOwnerId(String ownerId) {
		avObject.put("ownerId", ownerId);
	}

	public String getGroupName() {
		return avObject.getString("groupName");
	}

	public void setGroupName(String groupName) {
		avObject.put("groupName", groupName);
	}

	public String getImageUrl() {
		return avObject.getString("imageUrl");
	}

	public void setImageUrl(String imageUrl) {
		avObject.put("imageUrl", imageUrl);
	}

	/**
	 * Stages an append of the given ids to m without reading the current list.
	 */
	public void addUsers(List<String> users) {
		avObject.addAll("m", users);
	}

	public void rmUser() {

	}

	public void join() {
		String userId = AVUser.getCurrentUser().getObjectId();
		avObject.add("m", userId);
	}

	/**
	 * removeAll drops every copy of the current user's id from m once the object is saved.
	 */
	public void quit() {
		String userId = AVUser.getCurrentUser().getObjectId();
		List<String> l = new ArrayList<>();
		l.add(userId);
		avObject.removeAll("m", l);
	}

	public List<String> getUsers() {
		return avObject.getList("m");
	}

	public int getUserCount() {
		List l = avObject.getList("m");
		// A missing m list counts as zero members.
		return (l == null) ? 0 : avObject.getList("m").size();
	}

	public boolean isPublic() {
		return avObject.getBoolean("publish");
	}

	public String getGroupID() {
		return avObject.getObjectId();
	}
	
	public int getVisibleId(){
		return avObject.getInt("visibleId");
	}

	/**
	 * Days left in a seven-day span counted from updatedAt, floored at 0: 2 days passed gives 5,
	 * and 9 days gives 0.
	 */
	public int getLife() {
		int pass = DateUtils.getPassDay(avObject.getUpdatedAt());
		return (7 - pass >= 0) ? (7 - pass) : 0;
	}

	public DateUtils.PassTime getPassTime() {
		return DateUtils.getPassTime(avObject.getUpdatedAt());
	}

	public int getUpdateDay() {
		return DateUtils.getPassDay(avObject.getUpdatedAt());
	}

	public int getUsersSize() {
		return getUsers().size();
	}

}
