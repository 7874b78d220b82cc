/*
 * Relaunches CarNote3 with the same tpre extra, 0 when it is absent, and closes itself; the zero
 * transition removes the animation, so the swap looks like a refresh.
 */
package com.braronia.sang.sjh.scar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Reopens CarNote3 on the category passed as "tpre".
 */
public class RedirectEtc extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, CarNote3.class);
		intent.putExtra("tpre", getIntent().getIntExtra("tpre", 0));
		finish();
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
}
