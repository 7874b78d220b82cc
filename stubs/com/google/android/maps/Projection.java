/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * It holds only the members this app calls and draws a plain map: no tiles, no network.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Map position to screen pixels: a plain equirectangular projection around the map's centre. */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double pixelsPerDegree() {
		// Latitude scales linearly here, whereas the add-on's Mercator projection stretches it
		// away from the equator.
		return 256.0 * Math.pow(2, mapView.getZoomLevel()) / 360.0;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		GeoPoint c = mapView.getMapCenter();
		double ppd = pixelsPerDegree();
		out.x = (int) Math.round(mapView.getWidth() / 2.0 + (in.getLongitudeE6() - c.getLongitudeE6()) / 1E6 * ppd);
		out.y = (int) Math.round(mapView.getHeight() / 2.0 - (in.getLatitudeE6() - c.getLatitudeE6()) / 1E6 * ppd);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mapView.getMapCenter();
		double ppd = pixelsPerDegree();
		return new GeoPoint((int) (c.getLatitudeE6() - (y - mapView.getHeight() / 2.0) / ppd * 1E6),
				(int) (c.getLongitudeE6() + (x - mapView.getWidth() / 2.0) / ppd * 1E6));
	}

	/** Pixels covered by a span of micro-degrees at the current zoom. */
	int spanToPixels(int spanE6) {
		return (int) (spanE6 / 1E6 * pixelsPerDegree());
	}
}
