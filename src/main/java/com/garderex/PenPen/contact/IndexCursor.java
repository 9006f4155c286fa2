/*
 * Presents a contact list as a one-column, read-only cursor so AlphabetIndexer can find section
 * positions. Each row's only column holds the upper-cased sort key of the contact at that row.
 * Only string access is supported; the numeric getters throw.
 */
package com.garderex.PenPen.contact;

import android.database.AbstractCursor;

import java.util.List;

/**
 * 给 AlphabetIndexer 用的游标：第 i 行第 0 列是第 i 个联系人的索引字母（大写）
 */
public class IndexCursor extends AbstractCursor {

	private List<PpContact> mContacts;

	public IndexCursor(List<PpContact> contacts) {
		mContacts = contacts;
	}

	@Override
	public int getCount() {
		return mContacts.size();
	}

	@Override
	public String[] getColumnNames() {
		return new String[] { "sortKey" };
	}

	@Override
	public String getString(int column) {
		// The column argument is ignored. The row comes from AbstractCursor's current position, so
		// the cursor must be moved to a row first.
		return mContacts.get(getPosition()).getSortKey().toUpperCase();
	}

	@Override
	public short getShort(int column) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getInt(int column) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getLong(int column) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float getFloat(int column) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double getDouble(int column) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isNull(int column) {
		return false;
	}
}
