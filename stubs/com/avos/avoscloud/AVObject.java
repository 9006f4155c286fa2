// Stand-in for the AVOS Cloud backend SDK (com.avos.avoscloud), written from the app's callers.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A row of a server class. Changes are kept locally (array operations apply to the local value at
 * once) and sent on save: only the keys put since the last save, and the array operations, so other
 * clients' changes to other keys survive.
 */
public class AVObject {
	static final Map<String, Class<? extends AVObject>> subclasses = new HashMap<String, Class<? extends AVObject>>();

	static {
		subclasses.put("_User", AVUser.class);
		subclasses.put("_Installation", AVInstallation.class);
	}

	/** An array operation waiting for the next save. */
	static class Op {
		final boolean add;
		final List<Object> values;

		Op(boolean add, Collection<?> values) {
			this.add = add;
			this.values = new ArrayList<Object>(values);
		}
	}

	String className;
	private String objectId;
	private Date createdAt;
	private Date updatedAt;
	private AVACL acl;
	private final Map<String, Object> data = new HashMap<String, Object>();
	private final Set<String> dirtyKeys = new HashSet<String>();
	private final Map<String, List<Op>> ops = new HashMap<String, List<Op>>();

	public AVObject() {
		className = classNameOf(getClass());
	}

	public AVObject(String className) {
		this.className = className;
	}

	static String classNameOf(Class<?> clazz) {
		for (Class<?> c = clazz; c != AVObject.class; c = c.getSuperclass()) {
			AVClassName name = c.getAnnotation(AVClassName.class);
			if (name != null) {
				return name.value();
			}
		}
		return clazz.getSimpleName();
	}

	public static void registerSubclass(Class<? extends AVObject> clazz) {
		subclasses.put(classNameOf(clazz), clazz);
	}

	public static <T extends AVObject> AVQuery<T> getQuery(Class<T> clazz) {
		return AVQuery.getQuery(clazz);
	}

	/** An instance of the registered subclass of className (if it fits wanted), filled from a row. */
	static <T extends AVObject> T create(String className, Class<T> wanted, CloudServer.Row row,
			Collection<String> includes) {
		Class<? extends AVObject> c = subclasses.get(className);
		if (c == null || !wanted.isAssignableFrom(c)) {
			c = wanted;
		}
		T object;
		try {
			object = wanted.cast(c.getDeclaredConstructor().newInstance());
		} catch (Exception e) {
			throw new RuntimeException("cannot create " + c, e);
		}
		object.className = className;
		if (row != null) {
			object.fill(row, includes);
		}
		return object;
	}

	/** A server value as the client sees it: a pointer becomes an object (filled when included). */
	static Object toClient(Object value, boolean include) {
		if (value instanceof CloudServer.Pointer) {
			CloudServer.Pointer pointer = (CloudServer.Pointer) value;
			CloudServer.Row row = include ? CloudServer.get(pointer.className, pointer.objectId) : null;
			AVObject object = create(pointer.className, AVObject.class, row, null);
			object.objectId = pointer.objectId;
			return object;
		} else if (value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object o : (List<?>) value) {
				list.add(toClient(o, include));
			}
			return list;
		} else if (value instanceof Date) {
			return new Date(((Date) value).getTime());
		}
		return value;
	}

	void fill(CloudServer.Row row, Collection<String> includes) {
		objectId = row.objectId;
		createdAt = row.createdAt;
		updatedAt = row.updatedAt;
		data.clear();
		for (Map.Entry<String, Object> entry : row.data.entrySet()) {
			data.put(entry.getKey(), toClient(entry.getValue(), includes != null && includes.contains(entry.getKey())));
		}
		dirtyKeys.clear();
		ops.clear();
	}

	/** Sends the changes; afterwards the object holds the server's fields and array results. */
	void save() throws AVException {
		if (objectId != null && dirtyKeys.isEmpty() && ops.isEmpty()) {
			return;
		}
		Map<String, Object> sets = new HashMap<String, Object>();
		for (String key : dirtyKeys) {
			sets.put(key, data.get(key));
		}
		CloudServer.Row row = CloudServer.save(className, objectId, sets, ops);
		objectId = row.objectId;
		createdAt = row.createdAt;
		updatedAt = row.updatedAt;
		for (Map.Entry<String, Object> entry : row.data.entrySet()) {
			if (!data.containsKey(entry.getKey()) || ops.containsKey(entry.getKey())) {
				data.put(entry.getKey(), toClient(entry.getValue(), false));
			}
		}
		dirtyKeys.clear();
		ops.clear();
	}

	public void saveInBackground(final SaveCallback callback) {
		AVException error = null;
		try {
			save();
		} catch (AVException e) {
			error = e;
		}
		final AVException e = error;
		if (callback != null) {
			AVOSCloud.post(new Runnable() {
				@Override
				public void run() {
					callback.done(e);
				}
			});
		}
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	/** Null until saved. */
	public Date getCreatedAt() {
		return createdAt;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public AVACL getACL() {
		return acl;
	}

	public void setACL(AVACL acl) {
		this.acl = acl;
	}

	public void put(String key, Object value) {
		data.put(key, value);
		dirtyKeys.add(key);
		ops.remove(key);
	}

	public Object get(String key) {
		return data.get(key);
	}

	public String getString(String key) {
		Object value = data.get(key);
		return value instanceof String ? (String) value : null;
	}

	public boolean getBoolean(String key) {
		Object value = data.get(key);
		return value instanceof Boolean && (Boolean) value;
	}

	public int getInt(String key) {
		Object value = data.get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	/** Null when absent. */
	public List getList(String key) {
		Object value = data.get(key);
		return value instanceof List ? (List) value : null;
	}

	public void add(String key, Object value) {
		List<Object> values = new ArrayList<Object>();
		values.add(value);
		addAll(key, values);
	}

	public void addAll(String key, Collection<?> values) {
		arrayOperation(key, new Op(true, values));
	}

	public void removeAll(String key, Collection<?> values) {
		arrayOperation(key, new Op(false, values));
	}

	private void arrayOperation(String key, Op op) {
		List<Object> list = getList(key) == null ? new ArrayList<Object>() : new ArrayList<Object>(getList(key));
		if (op.add) {
			list.addAll(op.values);
		} else {
			list.removeAll(op.values);
		}
		data.put(key, list);
		// after a put the whole local value is sent anyway
		if (!dirtyKeys.contains(key)) {
			if (ops.get(key) == null) {
				ops.put(key, new ArrayList<Op>());
			}
			ops.get(key).add(op);
		}
	}
}
