/*
 * Reads the last known device location and keeps it in static fields. init must run first, because
 * getMyLocation uses the stored application context.
 */
package com.garderex.PenPen.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * 位置管理：取设备最近一次的定位（GPS 和网络中较新的一个），保存在 Pos 里。
 */
public class LctManager {
    private static final String TAG = "LctManager";

    private static Context context;

    private static final Pos pos = new Pos();

    /**
     * 当前位置（纬度、经度），没有定位时保持上一次的值
     */
    public static class Pos {
        /**
         * lat and lon are static, so every Pos shares one pair. The instance that getMyLocation
         * returns only gives access to them.
         */
        public static double lat;
        public static double lon;
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Pos getMyLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            Location location = lm.getLastKnownLocation(provider);
            // Of the GPS and network fixes, the one with the later fix time wins. If both are
            // null, the previous values stay; before any fix they are 0.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best != null) {
            Pos.lat = best.getLatitude();
            Pos.lon = best.getLongitude();
        }
        Log.i(TAG, "getMyLocation lat:" + Pos.lat + " lon:" + Pos.lon);
        return pos;
    }

    /**
     * 两点间距离，单位米
     */
    public static double getDistance(double lon1, double lat1, double lon2, double lat2) {
        // Longitude comes first in this method's parameters, but distanceBetween takes latitude
        // first.
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }
}
