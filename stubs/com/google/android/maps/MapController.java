/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * It holds only the members this app calls and draws a plain map: no tiles, no network.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		mapView.setZoomLevel(zoomLevel);
		return mapView.getZoomLevel();
	}

	/**
	 * Jumps straight to the point; the add-on animates the move.
	 */
	public void animateTo(GeoPoint point) {
		mapView.setMapCenter(point);
	}

	/** Zooms to the closest level at which the span fits in the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int width = mapView.getWidth() > 0 ? mapView.getWidth() : 256;
		int height = mapView.getHeight() > 0 ? mapView.getHeight() : 256;
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM) {
			mapView.setZoomLevel(zoom);
			Projection p = mapView.getProjection();
			if (p.spanToPixels(latSpanE6) <= height && p.spanToPixels(lonSpanE6) <= width)
				break;
			zoom--;
		}
		mapView.setZoomLevel(zoom);
	}
}
