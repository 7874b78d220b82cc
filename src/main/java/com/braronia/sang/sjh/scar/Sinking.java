/*
 * Shows the sinking layout in place of Collision's and, after super.onCreate has run, points the
 * inherited layout field at its sinking_blink view.
 */
package com.braronia.sang.sjh.scar;

import android.os.Bundle;
import android.widget.LinearLayout;

/**
 * The rollover alarm: Collision's blinking, vibration and sound on the sinking screen.
 */
public class Sinking extends Collision {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sinking);
		layout = (LinearLayout)findViewById(R.id.sinking_blink);
	}
}
