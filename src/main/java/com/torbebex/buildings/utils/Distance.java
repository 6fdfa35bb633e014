/*
 * Converts between two android.location.Location values: the straight distance in a chosen unit,
 * and a screen angle for an arrow.
 */
package com.torbebex.buildings.utils;

import android.location.Location;

/**
 * Distance and direction between two locations.
 */
public class Distance {

	private static final double METERS_PER_KM = 1000;
	private static final double METERS_PER_MILE = 1609.344;

	/**
	 * Distance from one location to another in kilometres (unit 0) or miles (unit 1).
	 */
	public static double calculateDistance(Location from, Location to, int unit) {
		double meters = from.distanceTo(to);
		// Any unit other than 1 gives kilometres.
		if (unit == 1) {
			return meters / METERS_PER_MILE;
		}
		return meters / METERS_PER_KM;
	}

	/**
	 * Angle for ArrowView, in degrees 0..360, so that its arrow, which points to the top of the
	 * screen and is turned by -angle, points from one location to the other while the top of the
	 * device faces azimuth (degrees clockwise from north).
	 */
	public static float getArrowAngle(float azimuth, Location from, Location to) {
		// bearingTo lies in -180..180, so the difference can be negative, e.g. azimuth 10 and
		// bearing 350 give -340 % 360 = -340, and adding 360 yields 20.
		float angle = (azimuth - from.bearingTo(to)) % 360;
		if (angle < 0) {
			angle += 360;
		}
		return angle;
	}
}
