/*
 * Keeps a running log of COMMAND_MSG broadcasts in the pid_log view while resumed, and any touch
 * release returns to InfoScreen3 with a sliding transition.
 */
package com.braronia.sang.sjh.scar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

public class InfoScreen4 extends Activity
{
	BroadcastReceiver br_comm = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().matches("com.braronia.sang.sjh.obdii.COMMAND_MSG"))
			{
				String msg = intent.getStringExtra("command_msg");
				TextView tv = (TextView)findViewById(R.id.pid_log);
				// Each message is prepended with no separator, so the newest is on top and any
				// line break must come with the message itself.
				tv.setText(msg + tv.getText().toString());
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.info4);
	}
	
	public void onResume()
	{
		super.onResume();
		IntentFilter infoPagerFilter = new IntentFilter();
		infoPagerFilter.addAction("com.braronia.sang.sjh.obdii.COMMAND_MSG");
		// Paired with the unregister in onPause, so messages are logged only while this screen is
		// in the foreground.
		registerReceiver(br_comm, infoPagerFilter);
	}
	
	public void onPause()
	{
		super.onPause();
		unregisterReceiver(br_comm);
	}
	
	float pos = 0;
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Any release returns, whatever its direction, including a plain tap.
		if(event.getAction() == MotionEvent.ACTION_UP)
		{
			// The activity finishes, so its log is not kept when the user comes back.
			finish();
			startActivity(new Intent(this, InfoScreen3.class));
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}

		return true;
	}
}
