/*
 * Opens a SCarDatabaseHelper_KPL before MapActivity's onCreate, so subclasses can use it in their
 * own onCreate, and closes it in onDestroy before the superclass call.
 */
package com.braronia.sang.sjh.scar;

import android.os.Bundle;

import com.google.android.maps.MapActivity;

/**
 * SCarDBActivity_KPL as a MapActivity, for the trip map.
 */
public abstract class SCarDBMapActivity_KPL extends MapActivity {
	protected SCarDatabaseHelper_KPL helper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		helper = new SCarDatabaseHelper_KPL(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		helper.close();
		super.onDestroy();
	}
}
