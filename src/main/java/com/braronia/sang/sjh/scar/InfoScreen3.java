/*
 * Shows live speed, rpm, a kpl figure and the clock, mirrored top to bottom, on a full-screen
 * SurfaceView that a background thread redraws in a loop. While the activity is resumed, a
 * broadcast receiver copies values from INFO_MSG broadcasts into fields of that view, and the
 * drawing thread reads those fields on every frame. The thread starts when the surface is created
 * and is stopped and joined when the surface is destroyed. A horizontal swipe finishes this screen
 * and opens a neighbour: one direction goes to InfoScreen2 or InfoScreen2_ELM327, chosen by
 * pref_elm327, and the other goes to InfoScreen4.
 */
package com.braronia.sang.sjh.scar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InfoScreen3 extends Activity{
	/**
	 * Size of the default display, written by the GameThread constructor and used for every text
	 * size, position and the mirror offset.
	 */
	int width;
	int height;
	InfoCSV3 csv3;
	
	/**
	 * Read once in onCreate, defaulting to true, and used only to pick which activity a backward
	 * swipe opens.
	 */
	boolean isElm327;
	
	BroadcastReceiver br_info_pager3 = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().matches("com.braronia.sang.sjh.obdii.INFO_MSG"))
			{
				// Missing keys read as zero, so a partial bundle clears the values it lacks.
				Bundle b = intent.getBundleExtra("info_msg");
				csv3.setRpm(b.getFloat("rpm", 0));
				csv3.setSpeed(b.getInt("speed", 0));
				csv3.setKpl(b.getDouble("kpl", 0.0d));
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// csv3 is created here, before onResume registers the receiver that writes to it.
		csv3 = new InfoCSV3(this);
		setContentView(csv3);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		isElm327=prefs.getBoolean("pref_elm327", true);
	}
	
	public void onResume()
	{
		super.onResume();
		IntentFilter infoPagerFilter = new IntentFilter();
		infoPagerFilter.addAction("com.braronia.sang.sjh.obdii.INFO_MSG");
		// Registered only while the activity is in the foreground; onPause must unregister exactly
		// once, because unregistering a receiver that is not registered throws.
		registerReceiver(br_info_pager3, infoPagerFilter);
	}
	
	public void onPause()
	{
		super.onPause();
		unregisterReceiver(br_info_pager3);
	}
	
	class InfoCSV3 extends SurfaceView implements SurfaceHolder.Callback
	{
		SurfaceHolder mHolder;
		Context mmContext;
		GameThread mThread;
		
		/**
		 * Latest values from the receiver, written on the main thread and read by GameThread on
		 * each frame.
		 */
		float rpm;
		int speed;
		double kpl;
		
		/**
		 * Holds the x of ACTION_DOWN, then becomes down x minus up x on ACTION_UP.
		 */
		float pos = 0;
		
		public void setSpeed(int _speed) { speed = _speed; }
		public void setRpm(float _rpm) { rpm = _rpm; }
		/**
		 * Positive infinity is shown as 0.0KPL; NaN and negative infinity pass unchanged.
		 */
		public void setKpl(double _kpl) { kpl = (_kpl == Double.POSITIVE_INFINITY) ? 0.0d : _kpl; }
		
		public InfoCSV3(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			mmContext = context;
			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			mHolder = holder;
			mThread = new GameThread(mHolder, mmContext);
			// Created but not started here; surfaceCreated starts it, and as a daemon it does not
			// keep the process alive.
			mThread.setDaemon(true);
		}
		
		public InfoCSV3(Context context)
		{
			super(context);
			mmContext = context;
			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			mHolder = holder;
			mThread = new GameThread(mHolder, mmContext);
			mThread.setDaemon(true);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			// A Thread can be started only once, so after surfaceDestroyed has joined it a fresh
			// one is needed when the surface returns.
			if(mThread.getState() == Thread.State.TERMINATED)
			{
				mThread = new GameThread(holder, mmContext);
				mThread.setDaemon(true);
			}
			
			mThread.setLoop(true);
			mThread.start();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			// Clearing the loop flag ends run after the current frame; the join is retried through
			// interrupts so this returns only once the thread has stopped drawing on the surface.
			mThread.setLoop(false);
			boolean retry = true;
			while(retry)
			{
				try
				{
					mThread.join();
					retry = false;
				}
				catch(InterruptedException e)
				{
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) 
		{
			float nx = event.getX();
			switch(event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				pos = nx;
				break;
			case MotionEvent.ACTION_UP:
				// Example: down at 100 and up at 400 gives -300, a rightward swipe, which goes
				// back; down at 400 and up at 100 gives 300, and a plain tap gives 0, both of
				// which go to InfoScreen4.
				pos -= nx;
				if(pos < 0)
				{
					// Finishing first keeps this screen out of the back stack, so swipes replace
					// screens instead of stacking them.
					finish();
					if(isElm327)
						startActivity(new Intent(InfoScreen3.this, InfoScreen2_ELM327.class));
					else
						startActivity(new Intent(InfoScreen3.this, InfoScreen2.class));
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				}
				else
				{
					finish();
					startActivity(new Intent(InfoScreen3.this, InfoScreen4.class));
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
				break;
			}
			return true;
		}

		class GameThread extends Thread
		{
			Context mContext;
			SurfaceHolder mHolder;
			volatile boolean isLoop;
			Paint tPaint;
			
			public void setLoop(boolean _bLoop) { isLoop = _bLoop; }
			
			public GameThread(SurfaceHolder holder, Context context)
			{
				mHolder = holder;
				mContext = context;
				Display dp = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				width = dp.getWidth();
				height = dp.getHeight();
				
				tPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				tPaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "DS-DIGIB.TTF"));
				tPaint.setColor(Color.rgb(0, 255, 0));
				
				// This calls the enclosing InfoCSV3 view's setFocusable, since Thread has no such
				// method.
				setFocusable(true);
			}
			
			public void run()
			{
				// isLoop is volatile, so setLoop(false) from the UI thread is seen here.
				while(isLoop)
				{
					Canvas c = null;
					try
					{
						// lockCanvas can return null when the surface is not ready; that frame is
						// then skipped and the loop tries again.
						c = mHolder.lockCanvas();
						if(c != null)
							synchronized (mHolder)
							{
								c.save();
								// draw everything mirrored vertically
								c.translate(0, height);
								// After the translate and the scale, a point drawn at y lands at
								// height - y, so text placed at height*11/20 appears at 9/20 of
								// the height, upside down.
								c.scale(1.0f, -1.0f);
								
								// Opaque black overwrites the whole previous frame.
								c.drawARGB(255, 0, 0, 0);
								tPaint.setTextAlign(Paint.Align.LEFT);
								tPaint.setTextSize(width*5/14f);
								c.drawText(speed+"", width*1/20f, height*11/20f, tPaint);
								tPaint.setTextAlign(Paint.Align.RIGHT);
								tPaint.setTextSize(width*0.26f);
								// Shows rpm in thousands with one truncated decimal: 2750 gives 2
								// and 750/100 = 7, so the text is "2.7".
								c.drawText((int)rpm/1000 + "." + (int)rpm%1000/100, width*19/20f, height*11/20f, tPaint);
								
								tPaint.setTextAlign(Paint.Align.LEFT);
								tPaint.setTextSize(width*0.18f);
								c.drawText(String.format("%.1fKPL", kpl), width*1/20f, height*9/10f, tPaint);
								
								Date d = new Date();
								String sFormat = "h:mm";
								// The h:mm pattern is 12-hour without an am/pm marker, so 14:05 is
								// drawn as "2:05".
								SimpleDateFormat sdf = new SimpleDateFormat(sFormat, new Locale("en", "KOREA"));
								String strRes = sdf.format(d);
								tPaint.setTextAlign(Paint.Align.RIGHT);
								tPaint.setTextSize(width*0.18f);
								c.drawText(strRes, width*19/20f, height*9/10f, tPaint);
								c.restore();
							}
					}
					finally
					{
						// Posting in finally releases the locked canvas even when drawing throws.
						if(c != null)
							mHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}		
	}
}
