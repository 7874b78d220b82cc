/*
 * Starts an activity with only the base setup and no content view.
 */
package com.braronia.sang.sjh.scar;

import android.app.Activity;
import android.os.Bundle;

public class CarNoteTotal extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
