/*
 * Orders MoreListFragmentFriend.NameMap entries by comparing the strings PinyinUtils.getPingYin
 * returns for their names; any other object type throws ClassCastException.
 */
package com.garderex.PenPen.utils;

import com.garderex.PenPen.activity.MoreListFragmentFriend;

import java.util.Comparator;

public class PinyinComparator implements Comparator {

	@Override
	public int compare(Object lhs, Object rhs) {
		String lhsPinyin = PinyinUtils.getPingYin(((MoreListFragmentFriend.NameMap)lhs).name);
		String rhsPinyin = PinyinUtils.getPingYin(((MoreListFragmentFriend.NameMap)rhs).name);
		return lhsPinyin.compareTo(rhsPinyin);
	}

}
