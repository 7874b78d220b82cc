/*
 * Opens a SCarDatabaseHelper before the superclass onCreate, so subclasses can use it in their own
 * onCreate, and closes it in onDestroy before the superclass call.
 */
package com.braronia.sang.sjh.scar;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the account book screens: helper is open from onCreate until the screen is destroyed.
 */
public class SCarDBActivity extends Activity {
	protected SCarDatabaseHelper helper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		helper = new SCarDatabaseHelper(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		helper.close();
		super.onDestroy();
	}
}
