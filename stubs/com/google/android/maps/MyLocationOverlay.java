/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * It holds only the members this app calls and draws a plain map: no tiles, no network.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;

/** The current position from the LocationManager, drawn as a dot; runOnFirstFix runs on a thread. */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final ArrayList<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private volatile Location lastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		paint.setColor(Color.BLUE);
	}

	public synchronized boolean enableMyLocation() {
		// Always returns true, whereas the add-on returns false when no provider could be
		// registered.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		return true;
	}

	public synchronized void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	/** No compass here: the dot has no heading. */
	public boolean enableCompass() {
		// The add-on's version returns true once a compass sensor is enabled.
		return false;
	}

	public void disableCompass() {
	}

	public GeoPoint getMyLocation() {
		Location fix = lastFix;
		return fix == null ? null : new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
	}

	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (lastFix != null) {
			new Thread(runnable).start();
			return true;
		}
		firstFixRunnables.add(runnable);
		return false;
	}

	protected boolean dispatchTap() {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint me = getMyLocation();
		if (me != null) {
			Point pt = mapView.getProjection().toPixels(me, null);
			canvas.drawCircle(pt.x, pt.y, 10, paint);
		}
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		GeoPoint me = getMyLocation();
		if (me == null)
			return false;
		Point a = mapView.getProjection().toPixels(me, null);
		Point b = mapView.getProjection().toPixels(p, null);
		return Math.hypot(a.x - b.x, a.y - b.y) <= 20 && dispatchTap();
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		lastFix = location;
		for (Runnable r : firstFixRunnables)
			new Thread(r).start();
		firstFixRunnables.clear();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
