/*
 * Shows an alert screen that vibrates, plays a sound and flashes its background red and white,
 * then closes itself. A worker thread posts numbered messages to mHandler, which changes the
 * colour on the main thread. The service bound in onResume supplies mSender, which the thread
 * calls after its loop.
 */
package com.braronia.sang.sjh.scar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.widget.LinearLayout;

public class Collision extends Activity {
	
	Vibrator vibe;
	MediaPlayer mp;
	LinearLayout layout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collision);
		
		vibe= (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mp = MediaPlayer.create(this,R.raw.check);
		
		layout = (LinearLayout)findViewById(R.id.collision_blink); 
		
		// Blinks the background for about five seconds, then closes the screen
		Thread  t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Sends messages 0 to 9 at 500 ms gaps, so the last one arrives about 4.5 seconds
				// after the start.
				for (int i = 0 ;i < 10 ;  i++){
					mHandler.sendEmptyMessage(i);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mSender.setDoingAlarm(false);
			}
		});
				
		t.start();
		vibe.vibrate(3000);
		// Rewinds first so playback always begins at the start of the clip.
		mp.seekTo(0);
		mp.start();	
	}
	BackgroundService.CmdSender mSender;

	ServiceConnection conn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {	}
		public void onServiceConnected(ComponentName name, IBinder service) {
			mSender = (BackgroundService.CmdSender) service;
		}
	};
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 9 is odd but is tested first, so the last message closes the screen instead of
			// painting it white: 0, 2, 4, 6 and 8 paint it red, and 1, 3, 5 and 7 paint it white.
			if(msg.what == 9 ){
				finish();
			}
			else if (msg.what%2==0)
			{
				layout.setBackgroundColor(Color.RED);
			}
			else if (msg.what%2==1)
			{
				layout.setBackgroundColor(Color.WHITE);
			}
		}
	};

protected void onDestroy() {
	mp.release();
	super.onDestroy();
}
protected void onResume() {
	super.onResume();
	// Binds on every resume and unbinds on every pause, so each bind has one matching unbind.
	bindService(new Intent(this, BackgroundService.class), conn, BIND_AUTO_CREATE);
}
public void onPause() {
	super.onPause();
	unbindService(conn);
}
}
