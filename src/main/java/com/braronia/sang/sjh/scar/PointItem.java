/*
 * Pairs a geographic position and a drawing colour with a pixel position that the overlay fills in
 * on each draw.
 */
package com.braronia.sang.sjh.scar;

import android.graphics.Point;

import com.google.android.maps.GeoPoint;

public class PointItem {

	GeoPoint gp;
	Point point;
	int color;

	public PointItem() {
	}

	public PointItem(GeoPoint gp, int color) {
		this.gp = gp;
		this.color = color;
	}
}
