// Stand-in for the AVOS Cloud backend SDK (com.avos.avoscloud), written from the app's callers.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A query on one server class. The constraints are and-ed; a query made by or() also matches when
 * any of its sub-queries does. Results are answered on the main thread, as instances of the
 * registered subclass. The device keeps a cache of results, used by the cache policies.
 */
public class AVQuery<T extends AVObject> {

	public enum CachePolicy {
		CACHE_ELSE_NETWORK, CACHE_THEN_NETWORK, IGNORE_CACHE, NETWORK_ONLY
	}

	private static final Map<String, List<CloudServer.Row>> cache = new HashMap<String, List<CloudServer.Row>>();

	private static class Condition {
		final String key;
		final String operator;
		final Object value;
		final double kilometers;

		Condition(String key, String operator, Object value, double kilometers) {
			this.key = key;
			this.operator = operator;
			this.value = CloudServer.norm(value);
			this.kilometers = kilometers;
		}

		boolean matches(CloudServer.Row row) {
			Object stored = row.value(key);
			if ("equal".equals(operator)) {
				// on an array, equality means "contains"
				return stored instanceof List && !(value instanceof List) ? contains((List<?>) stored, value)
						: same(stored, value);
			} else if ("notEqual".equals(operator)) {
				return !same(stored, value);
			} else if ("contains".equals(operator)) {
				return stored instanceof String && ((String) stored).contains((String) value);
			} else if ("containedIn".equals(operator)) {
				for (Object v : (List<?>) value) {
					if (stored instanceof List ? contains((List<?>) stored, v) : same(stored, v)) {
						return true;
					}
				}
				return false;
			} else if ("greaterThan".equals(operator)) {
				return stored != null && compare(stored, value) > 0;
			}
			return stored instanceof AVGeoPoint
					&& ((AVGeoPoint) stored).distanceInKilometersTo((AVGeoPoint) value) <= kilometers;
		}

		@Override
		public String toString() {
			Object v = value instanceof Date ? ((Date) value).getTime() : value instanceof AVGeoPoint
					? ((AVGeoPoint) value).getLatitude() + "," + ((AVGeoPoint) value).getLongitude() : value;
			return key + " " + operator + " " + v + (kilometers > 0 ? " " + kilometers : "");
		}
	}

	private final String className;
	private final Class<T> clazz;
	private final List<Condition> conditions = new ArrayList<Condition>();
	private List<AVQuery<T>> orQueries;
	private final List<String> includes = new ArrayList<String>();
	private String order;
	private boolean descending;
	private int limit = 100;
	private int skip;
	private CachePolicy cachePolicy = CachePolicy.IGNORE_CACHE;

	private AVQuery(String className, Class<T> clazz) {
		this.className = className;
		this.clazz = clazz;
	}

	public static AVQuery<AVObject> getQuery(String className) {
		return new AVQuery<AVObject>(className, AVObject.class);
	}

	public static <T extends AVObject> AVQuery<T> getQuery(Class<T> clazz) {
		return new AVQuery<T>(AVObject.classNameOf(clazz), clazz);
	}

	public static <T extends AVObject> AVQuery<T> or(List<AVQuery<T>> queries) {
		AVQuery<T> query = new AVQuery<T>(queries.get(0).className, queries.get(0).clazz);
		query.orQueries = new ArrayList<AVQuery<T>>(queries);
		return query;
	}

	public static void clearAllCachedResults() {
		synchronized (cache) {
			cache.clear();
		}
	}

	private AVQuery<T> where(String key, String operator, Object value, double kilometers) {
		conditions.add(new Condition(key, operator, value, kilometers));
		return this;
	}

	public AVQuery<T> whereEqualTo(String key, Object value) {
		return where(key, "equal", value, 0);
	}

	/** whereNotEqualTo(arrayKey, new String[0]) means "the array is not empty". */
	public AVQuery<T> whereNotEqualTo(String key, Object value) {
		return where(key, "notEqual", value, 0);
	}

	public AVQuery<T> whereContains(String key, String substring) {
		return where(key, "contains", substring, 0);
	}

	public AVQuery<T> whereContainedIn(String key, Collection<? extends Object> values) {
		return where(key, "containedIn", values, 0);
	}

	public AVQuery<T> whereGreaterThan(String key, Object value) {
		return where(key, "greaterThan", value, 0);
	}

	/** Also sorts by distance when no other order is given. */
	public AVQuery<T> whereWithinKilometers(String key, AVGeoPoint point, double maxDistance) {
		return where(key, "within", point, maxDistance);
	}

	/** The pointer under key comes back as a whole object of its registered class. */
	public AVQuery<T> include(String key) {
		includes.add(key);
		return this;
	}

	public AVQuery<T> orderByDescending(String key) {
		order = key;
		descending = true;
		return this;
	}

	public AVQuery<T> setLimit(int limit) {
		this.limit = limit;
		return this;
	}

	public AVQuery<T> setSkip(int skip) {
		this.skip = skip;
		return this;
	}

	public AVQuery<T> setCachePolicy(CachePolicy cachePolicy) {
		this.cachePolicy = cachePolicy;
		return this;
	}

	public AVQuery<T> setPolicy(CachePolicy cachePolicy) {
		return setCachePolicy(cachePolicy);
	}

	/**
	 * NETWORK_ONLY and IGNORE_CACHE ask the server (only NETWORK_ONLY keeps the result);
	 * CACHE_ELSE_NETWORK answers from the cache when it can; CACHE_THEN_NETWORK answers from the cache
	 * when it can and then again from the server, so done may be called twice.
	 */
	public void findInBackground(final FindCallback<T> callback) {
		String key = cacheKey();
		List<CloudServer.Row> cached;
		synchronized (cache) {
			cached = cache.get(key);
		}
		if (cached != null && (cachePolicy == CachePolicy.CACHE_ELSE_NETWORK || cachePolicy == CachePolicy.CACHE_THEN_NETWORK)) {
			answer(cached, callback);
			if (cachePolicy == CachePolicy.CACHE_ELSE_NETWORK) {
				return;
			}
		}
		try {
			CloudServer.online();
		} catch (final AVException e) {
			AVOSCloud.post(new Runnable() {
				@Override
				public void run() {
					callback.done(null, e);
				}
			});
			return;
		}
		// Filters the in-process rows on the calling thread, which waits until this is done; the
		// SDK sends the query over the network from a background thread, and only the callback
		// comes back on the main thread.
		List<CloudServer.Row> rows = find();
		if (cachePolicy != CachePolicy.IGNORE_CACHE) {
			synchronized (cache) {
				cache.put(key, rows);
			}
		}
		answer(rows, callback);
	}

	private void answer(List<CloudServer.Row> rows, final FindCallback<T> callback) {
		final List<T> list = new ArrayList<T>();
		for (CloudServer.Row row : rows) {
			list.add(AVObject.create(className, clazz, row, includes));
		}
		AVOSCloud.post(new Runnable() {
			@Override
			public void run() {
				callback.done(list, null);
			}
		});
	}

	/** Synchronous; code 101 when there is no such object. */
	public T get(String objectId) throws AVException {
		// Reads the row without checking CloudServer.offline, so get and getInBackground still
		// succeed when offline, while the SDK needs the network for them.
		CloudServer.Row row = CloudServer.get(className, objectId);
		if (row == null) {
			throw new AVException(101, "Object not found.");
		}
		return AVObject.create(className, clazz, row, includes);
	}

	public void getInBackground(String objectId, final GetCallback<T> callback) {
		T object = null;
		AVException error = null;
		try {
			object = get(objectId);
		} catch (AVException e) {
			error = e;
		}
		final T o = object;
		final AVException e = error;
		AVOSCloud.post(new Runnable() {
			@Override
			public void run() {
				callback.done(o, e);
			}
		});
	}

	private boolean matches(CloudServer.Row row) {
		for (Condition condition : conditions) {
			if (!condition.matches(row)) {
				return false;
			}
		}
		if (orQueries == null) {
			return true;
		}
		for (AVQuery<T> query : orQueries) {
			if (query.matches(row)) {
				return true;
			}
		}
		return false;
	}

	private List<CloudServer.Row> find() {
		List<CloudServer.Row> rows = new ArrayList<CloudServer.Row>();
		for (CloudServer.Row row : CloudServer.rows(className)) {
			if (matches(row)) {
				rows.add(row);
			}
		}
		Condition near = null;
		for (Condition condition : conditions) {
			if ("within".equals(condition.operator)) {
				near = condition;
			}
		}
		if (order != null) {
			Collections.sort(rows, new Comparator<CloudServer.Row>() {
				@Override
				public int compare(CloudServer.Row a, CloudServer.Row b) {
					int c = AVQuery.compare(a.value(order), b.value(order));
					return descending ? -c : c;
				}
			});
		} else if (near != null) {
			final Condition n = near;
			Collections.sort(rows, new Comparator<CloudServer.Row>() {
				@Override
				public int compare(CloudServer.Row a, CloudServer.Row b) {
					AVGeoPoint point = (AVGeoPoint) n.value;
					return Double.compare(((AVGeoPoint) a.value(n.key)).distanceInKilometersTo(point),
							((AVGeoPoint) b.value(n.key)).distanceInKilometersTo(point));
				}
			});
		}
		int from = Math.min(skip, rows.size());
		// The limit is used as given, with no upper bound; the service returns at most 1000
		// results per query.
		return new ArrayList<CloudServer.Row>(rows.subList(from, Math.min(rows.size(), from + limit)));
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		return a == null ? b == null : a.equals(b);
	}

	private static boolean contains(List<?> list, Object value) {
		for (Object o : list) {
			if (same(o, value)) {
				return true;
			}
		}
		return false;
	}

	/** Dates, numbers, then text; a missing value sorts first. */
	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		} else if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		} else if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	/** The key of the cached results. */
	private String cacheKey() {
		StringBuilder key = new StringBuilder(className + " " + conditions);
		for (int i = 0; orQueries != null && i < orQueries.size(); i++) {
			key.append(" or ").append(orQueries.get(i).cacheKey());
		}
		return key + " include " + includes + " order " + order + (descending ? " desc" : "") + " limit " + limit
				+ " skip " + skip;
	}
}
