/*
 * Opens a SCarDatabaseHelper_KPL before the superclass onCreate, so subclasses can use it in their
 * own onCreate, and closes it in onDestroy before the superclass call.
 */
package com.braronia.sang.sjh.scar;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the trip screens: helper is open from onCreate until the screen is destroyed.
 */
public class SCarDBActivity_KPL extends Activity {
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
