package com.avos.avoscloud;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

/** The service's prior state: a row as it stood after its last update some time ago. */
public class ServiceAge {

    @SuppressWarnings("unchecked")
    public static void updatedAgo(String className, String objectId, long millis) throws Exception {
        Field tables = CloudServer.class.getDeclaredField("tables");
        tables.setAccessible(true);
        CloudServer.Row row = ((Map<String, Map<String, CloudServer.Row>>) tables.get(null)).get(className).get(objectId);
        row.updatedAt = new Date(System.currentTimeMillis() - millis);
    }

    /** The phone loses (true) or gets back (false) its network: saves, queries and unfollows fail. */
    public static void offline(boolean down) {
        CloudServer.offline = down;
    }
}
