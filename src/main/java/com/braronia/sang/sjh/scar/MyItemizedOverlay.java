/*
 * Map overlay over a list of markers. addOverlay appends one and calls populate, so the base class
 * reads the items again through size and createItem. A tap shows the item's title and snippet as a
 * toast near the top, pushed down by the offset.
 */
package com.braronia.sang.sjh.scar;

import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Marks the gas stations found near the current position. A tap on one shows its name and
 * snippet.
 */
public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private MapView mMapView;
	private int mOffset;

	public MyItemizedOverlay(Drawable defaultMarker, MapView mapView, int offset) {
		// boundCenterBottom anchors each marker image by its bottom centre on its point.
		super(boundCenterBottom(defaultMarker));
		mMapView = mapView;
		mOffset = offset;
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	/**
	 * Public access to the protected populate, for a refresh without adding an item.
	 */
	public void mPopulate() {
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = mOverlays.get(index);
		Toast toast = Toast.makeText(mMapView.getContext(), item.getTitle() + "\n" + item.getSnippet(), Toast.LENGTH_SHORT);
		toast.setGravity(android.view.Gravity.TOP, 0, mOffset);
		toast.show();
		// Returning true marks the tap as handled.
		return true;
	}
}
