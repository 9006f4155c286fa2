/*
 * A follow-relation record of class _Followee that stores a per-friend remark, sticky-on-top flag
 * and mute flag. getPpContact converts the followed user into a PpContact once and links that
 * contact back to this record, so PpContact.getSortKey can read the remark. saveInBackground
 * repeats that link before each save.
 */
package com.garderex.PenPen.contact;

import android.util.Log;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;

@AVClassName("_Followee")
public class PpFriend extends AVObject {

	/**
	 * Copies id, username, phone, ACL, email, imageUrl and nickname into a new PpContact; any
	 * other field of avUser is not copied.
	 */
	public static PpContact avUser2PpContact(AVUser avUser) {
		PpContact retContact = new PpContact();
		retContact.setObjectId(avUser.getObjectId());
		retContact.setUsername(avUser.getUsername());
		retContact.setMobilePhoneNumber(avUser.getMobilePhoneNumber());
		retContact.setACL(avUser.getACL());
		retContact.setEmail(avUser.getEmail());
		retContact.setImageUrl(avUser.getString("imageUrl"));
		retContact.setName(avUser.getString("nickname"));
		return retContact;
	}

	private PpContact ppContact;

	/**
	 * An empty stored remark is returned as null, so callers get null whether the remark is
	 * missing or blank.
	 */
	public String getRemark() {
		String remark = getString("remark");
		if (remark != null && remark.isEmpty()) {
			remark = null;
		}
		Log.i("PpFiriend", "getRemark " + remark + " name:"
				+ getPpContact().getName() + " this:" + this);
		return remark;
	}

	public void setRemark(String remark) {
		put("remark", remark);
	}

	public boolean isStickOnTop() {
		return getBoolean("stickyOnTop");
	}

	public void stickOnTop(boolean stickOnTop) {
		put("stickyOnTop", stickOnTop);
	}

	public boolean isMuteNotify() {
		return getBoolean("muteNotify");
	}

	public void muteNotify(boolean unNotify) {
		put("muteNotify", unNotify);
	}

	/**
	 * Built from the followee field on the first call and cached; later calls return the same
	 * PpContact.
	 */
	public PpContact getPpContact() {
		if (ppContact == null) {
			ppContact = avUser2PpContact((AVUser) get("followee"));
			ppContact.setPpFriend(this);
		}
		return ppContact;
	}

	@Override
	public void saveInBackground(SaveCallback saveCallback) {
		// Links the cached contact back to this record before handing off to the library's save.
		ppContact.setPpFriend(this);
		super.saveInBackground(saveCallback);
	}
}
