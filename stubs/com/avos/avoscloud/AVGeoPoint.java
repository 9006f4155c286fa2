// Stand-in for the AVOS Cloud backend SDK (com.avos.avoscloud), written from the app's callers.
package com.avos.avoscloud;

/** A place on earth in degrees. */
public class AVGeoPoint {
	private final double latitude;
	private final double longitude;

	public AVGeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Great-circle distance (haversine), used by whereWithinKilometers. */
	double distanceInKilometersTo(AVGeoPoint point) {
		double dLat = Math.toRadians(point.latitude - latitude);
		double dLon = Math.toRadians(point.longitude - longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude))
				* Math.cos(Math.toRadians(point.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
