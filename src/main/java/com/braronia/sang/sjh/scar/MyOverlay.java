/*
 * Draws a polyline over a map. Each draw first converts every stored geographic point to screen
 * pixels, then joins each pair of consecutive points with a line, caps both ends with dots, and
 * uses the earlier point's colour.
 */
package com.braronia.sang.sjh.scar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;

public class MyOverlay extends Overlay {

	ArrayList<PointItem> ap;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyOverlay(ArrayList<PointItem> ap) {
		this.ap = ap;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);

		int canvasWidth = canvas.getWidth();
		// Stroke width scales with canvas width, so 480 px gives 13 px and 960 px gives 26 px; the
		// dots use half of it as their radius.
		paint.setStrokeWidth(canvasWidth * 13 / 480.0f);

		for (int i = 0; i < ap.size(); i++) {
			ap.get(i).point = new Point();
			mapView.getProjection().toPixels(ap.get(i).gp, ap.get(i).point);
		}

		// With fewer than two points, nothing is drawn.
		for (int i = 0; i < ap.size() - 1; i++) {
			paint.setColor(ap.get(i).color);

			
			canvas.drawCircle(ap.get(i).point.x,  ap.get(i).point.y, canvasWidth * 13 / 480.0f / 2.0f, paint);
			
			canvas.drawLine(ap.get(i).point.x, ap.get(i).point.y,
							ap.get(i + 1).point.x, ap.get(i + 1).point.y, paint);
			
			canvas.drawCircle(ap.get(i + 1).point.x, ap.get(i + 1).point.y, canvasWidth * 13 / 480.0f / 2.0f, paint);
		}
	}
}
