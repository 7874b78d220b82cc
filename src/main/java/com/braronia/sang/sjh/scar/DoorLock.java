/*
 * Shows unlock and lock buttons sized from the screen width. Each click sends a command string
 * through the CmdSender of the bound BackgroundService. It then swaps the button images so only
 * the last pressed button shows its active state. The service is bound while the activity is in
 * the foreground.
 */
package com.braronia.sang.sjh.scar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

public class DoorLock extends Activity {
	BackgroundService.CmdSender mSender;

	ServiceConnection conn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mSender = (BackgroundService.CmdSender) service;
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorlock);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated
		
		final Button unlock_btn = (Button) findViewById(R.id.btn_unlock);
		final Button lock_btn = (Button) findViewById(R.id.btn_lock);
		
		unlock_btn.setBackgroundResource(R.drawable.btn_unlock);
		lock_btn.setBackgroundResource(R.drawable.btn_lock);
		
		RelativeLayout.LayoutParams rel_unlock = 
		(RelativeLayout.LayoutParams)unlock_btn.getLayoutParams();
		
		// Each button is 80% of the screen width, and its height keeps a 406:121 ratio. Its top
		// margin is scaled from a 600-wide layout. For width 1080 this gives 864 by 257, with a
		// margin of 630.
		rel_unlock.width = (int)(width*8/10.0f);
		rel_unlock.height = (int)(rel_unlock.width*121/406.0f);
		rel_unlock.topMargin = (int)((width/600.0f) * 350);
		
		unlock_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// nothing is sent until the service is bound
				if (mSender == null)
					return;
				// The image swap comes only after the send call, so a click before binding changes
				// nothing.
				mSender.sendMessage("FF");
				unlock_btn.setBackgroundResource(R.drawable.btn_unlocked);
				lock_btn.setBackgroundResource(R.drawable.btn_lock);
			}
		});
		
		RelativeLayout.LayoutParams rel_lock = 
				(RelativeLayout.LayoutParams)lock_btn.getLayoutParams();
				
		rel_lock.width = (int)(width*8/10.0f);
		rel_lock.height = (int)(rel_lock.width*121/406.0f);
		// Same scale as the unlock button; 530 instead of 350 places this button below it.
		rel_lock.topMargin = (int)((width/600.0f) * 530);
		
		lock_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSender == null)
					return;
				mSender.sendMessage("FE");
				lock_btn.setBackgroundResource(R.drawable.btn_locked);
				unlock_btn.setBackgroundResource(R.drawable.btn_unlock);
			}
		});
		
	}

	public void onResume() {
		super.onResume();
		// Binds on every resume and unbinds on every pause, so each bind has one matching unbind.
		bindService(new Intent(this, BackgroundService.class), conn,
				BIND_AUTO_CREATE);
	}

	public void onPause() {
		super.onPause();
		unbindService(conn);
	}
}
