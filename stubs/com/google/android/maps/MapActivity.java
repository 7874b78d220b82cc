/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * It holds only the members this app calls and draws a plain map: no tiles, no network.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * No map lifecycle handling, unlike the add-on.
 */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
