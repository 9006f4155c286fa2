/*
 * A cloud user record of class _User with nickname and imageUrl fields, plus a PpFriend link held
 * only in memory. getSortKey gives the one-letter key used to place the contact in the alphabet
 * list: the first letter of the friend's remark if one is set, otherwise of the nickname, or "#"
 * if neither gives a letter.
 */
package com.garderex.PenPen.contact;

import android.text.TextUtils;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVUser;
import com.garderex.PenPen.utils.FirstLetterUtil;

@AVClassName("_User")
public class PpContact extends AVUser {
	private String TAG = "Contact";

	/**
	 * A plain Java field, not a stored key, so it is not part of the saved user record.
	 */
	private PpFriend ppFriend;

	public String getName() {
		return getString("nickname");
	}

	public void setName(String name) {
		put("nickname", name);
	}

	private String remark;

	/**
	 * FirstLetterUtil's result is cut to one character; a null name, or a null result from
	 * FirstLetterUtil, gives "#".
	 */
	public String getSortKey() {
		String nickname = getName();
		PpFriend ppFriend = getPpFriend();
		String remark = null;
		if (ppFriend != null) {
			remark = ppFriend.getRemark();
		}
		String letter = "#";
		String sortName;
		if (TextUtils.isEmpty(remark)) {
			sortName = nickname;
		} else {
			sortName = remark;
		}
		if (sortName != null) {
			letter = FirstLetterUtil.getFirstLetter(sortName);
		}
		if (letter == null) {
			letter = "#";
		} else if (letter.length() > 1) {
			letter = letter.substring(0, 1);
		}
		return letter;
	}

	public String getImageUrl() {
		return getString("imageUrl");
	}

	public void setImageUrl(String imageUrl) {
		put("imageUrl", imageUrl);
	}

	public PpFriend getPpFriend() {
		return ppFriend;
	}

	public void setPpFriend(PpFriend ppFriend) {
		this.ppFriend = ppFriend;
	}
}
