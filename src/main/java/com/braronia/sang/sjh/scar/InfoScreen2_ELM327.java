/*
 * Shows one page of a driving-information dashboard: a fuel-economy gauge with average km/L,
 * coolant, TPS and OSV readings, drawn on a SurfaceView by a background render thread. While the
 * activity is resumed, a broadcast receiver copies each incoming info bundle into the view's
 * fields, and the render thread reads those fields on every frame. The gauge sweep does not jump
 * to a new reading but eases toward a target angle that setKpl sets. A horizontal swipe finishes
 * this activity and opens the neighbouring screen with a slide animation.
 */
package com.braronia.sang.sjh.scar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

public class InfoScreen2_ELM327 extends Activity
{
	int width, height;
	InfoCSV2_ELM327 csv2;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		csv2 = new InfoCSV2_ELM327(this);
		setContentView(csv2);
	}
	@Override
	public void onResume()
	{
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.braronia.sang.sjh.obdii.INFO_MSG");
    	// Registration here and unregistration in onPause must stay paired, because unregistering
    	// a receiver that is not registered throws IllegalArgumentException; values therefore
    	// arrive only while the page is visible.
    	registerReceiver(br_info_pager2, filter);
	}
	@Override
	public void onPause()
	{
		super.onPause();
		unregisterReceiver(br_info_pager2);
	}
	BroadcastReceiver br_info_pager2 = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().matches("com.braronia.sang.sjh.obdii.INFO_MSG"))
			{
				// Any key missing from the bundle falls back to 0 or false, so a partial message
				// resets that reading rather than keeping the old one.
				Bundle b = intent.getBundleExtra("info_msg");
				// setKpl also moves the gauge's target angle, unlike the plain setters that
				// follow.
				csv2.setKpl(b.getDouble("kpl", 0));
				csv2.setDTCScanned(b.getBoolean("dtc", false));
				csv2.setOBDConnected(b.getBoolean("isObdConnected", false));
				csv2.setCoolant(b.getInt("coolant", 0));
				csv2.setAveKpl(b.getDouble("aveKpl", 0));
				csv2.setTps(b.getInt("tps", 0));
				csv2.setOsv(b.getFloat("osv", 0));
			}
		}
	};
	class InfoCSV2_ELM327 extends SurfaceView implements SurfaceHolder.Callback
	{
		SurfaceHolder mHolder;
		GameThread mThread;
		Context mmContext;
		double kpl=0, aveKpl=0;
		int tps, coolant;
		float osv, fuelLevel, maf;
		/**
		 * Each frame closes one tenth of the gap between the current and target angle; from 0
		 * toward 120 the sweep goes 12, 22.8, 32.5 and so on.
		 */
		private final int speedDivider = 10;
		float targetDegree, currentDegree;
		boolean isDTCScanned=false, isOBDConnected=false;

		public double getAveKpl()
		{
			return aveKpl;
		}
		public void setAveKpl(double ave_kpl)
		{
			this.aveKpl = ave_kpl;
		}
		public int getTps()
		{
			return tps;
		}
		public void setTps(int tps)
		{
			this.tps = tps;
		}
		public void setFuelLevel(float fuelLevel)
		{
			this.fuelLevel = fuelLevel;
		}
		public void setCoolant(int coolant)
		{
			this.coolant = coolant;
		}
		public void setMaf(float maf)
		{
			this.maf = maf;
		}
		public void setOsv(float osv)
		{
			this.osv = osv;
		}
		public void setDTCScanned(boolean isDTCScanned)
		{
			this.isDTCScanned = isDTCScanned;
		}
		public void setOBDConnected(boolean isOBDConnected)
		{
			this.isOBDConnected = isOBDConnected;
		}

		/**
		 * Maps km/L linearly to degrees at 10 per unit, so 18 km/L gives a 180° sweep and 9.4
		 * gives 94°. An infinite value is shown as 0 but leaves the target angle unchanged, so the
		 * needle holds its previous position.
		 */
		public void setKpl(double kpl)
		{
			if(kpl == Double.POSITIVE_INFINITY)
			{
				kpl = 0;
			}
			else
				setTargetDegree((180*kpl)/18);
			this.kpl = kpl;
		}
		public void setTargetDegree(double targetDegree)
		{
			this.targetDegree = (float)targetDegree;
		}
		public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3)
		{
		}

		/**
		 * A Thread can be started only once, so after surfaceDestroyed has joined it, a new
		 * GameThread is built; that one reloads its bitmaps and redoes its first-frame geometry.
		 */
		public void surfaceCreated(SurfaceHolder holder)
		{
			if(mThread.getState()==Thread.State.TERMINATED)
			{
				mThread = new GameThread(holder,mmContext);
				mThread.setDaemon(true);
			}
			mThread.setLoop(true);
			mThread.start();
		}

		/**
		 * The loop flag is cleared first so run exits after its current frame; join is retried on
		 * interruption so the surface is never drawn on after this returns.
		 */
		public void surfaceDestroyed(SurfaceHolder arg0)
		{
			mThread.setLoop(false);
			boolean retry = true;
			while(retry)
			{
				try
				{
					mThread.join();
					retry = false;
				}
				catch (InterruptedException e){}
			}
		}
		class GameThread extends Thread
		{
			SurfaceHolder mHolder;
			Context mContext;
			RectF oval, info2_circle_rect;
			Rect info1_bg_rect;
			/**
			 * Colours for the SweepGradient, spread evenly around the gauge centre because no
			 * positions are given.
			 */
			int width, height, arr[]= {Color.GREEN, Color.BLUE, Color.BLUE, Color.BLUE, Color.RED, Color.RED, Color.RED, Color.YELLOW, Color.YELLOW, Color.YELLOW, Color.GREEN, Color.GREEN };
			float radius, pxKPL, pyKPL;
			Bitmap info1_bg, info2_circle, kpl_status, kpl_good, kpl_soso, kpl_poor, info2_col;
			Bitmap page_on, page_off, check_on, check_off, engine_check;
			Paint paint, tPaint, tPaint2;
			float imgHeight;
			/**
			 * volatile because isLoop is written by the UI thread and polled by the render loop.
			 */
			volatile boolean isLoop, firstRun=true;
			BitmapFactory.Options options = new BitmapFactory.Options();
			public GameThread(SurfaceHolder holder, Context context)
			{
				// Used only for the two large backgrounds, which are decoded at half resolution
				// and later stretched into destination rectangles.
				options.inSampleSize = 2;
				mHolder = holder;
				mContext = context;
				WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				width = display.getWidth();
				height = display.getHeight();
				info1_bg = BitmapFactory.decodeResource(getResources(), R.drawable.info1_bg, options);
				info2_circle = BitmapFactory.decodeResource(getResources(), R.drawable.info2_circle, options);
				// Layout uses a 1000-unit width and a 600-unit image height: x positions are
				// width*n/1000 and y offsets are imgHeight*n/600. The integer division means a
				// 1080-pixel width gives an imgHeight of 648.
				imgHeight = width*600/1000;
				page_off = BitmapFactory.decodeResource(getResources(), R.drawable.page_off);
				page_off = Bitmap.createScaledBitmap(page_off, width*30/1000, width*30/1000, false);
				page_on = BitmapFactory.decodeResource(getResources(), R.drawable.page_on);
				page_on = Bitmap.createScaledBitmap(page_on, width*30/1000, width*30/1000, false);
				check_on = BitmapFactory.decodeResource(getResources(), R.drawable.check_on);
				check_on = Bitmap.createScaledBitmap(check_on, width*80/1000, width*80/1000, false);
				check_off = BitmapFactory.decodeResource(getResources(), R.drawable.check_off);
				check_off = Bitmap.createScaledBitmap(check_off, width*80/1000, width*80/1000, false);
				kpl_good = BitmapFactory.decodeResource(getResources(), R.drawable.kpl_good);
				kpl_good = Bitmap.createScaledBitmap(kpl_good, width*60/1000, width*60/1000, false);
				kpl_soso = BitmapFactory.decodeResource(getResources(), R.drawable.kpl_soso);
				kpl_soso = Bitmap.createScaledBitmap(kpl_soso, width*60/1000, width*60/1000, false);
				kpl_poor = BitmapFactory.decodeResource(getResources(), R.drawable.kpl_poor);
				kpl_poor = Bitmap.createScaledBitmap(kpl_poor, width*60/1000, width*60/1000, false);
				info2_col = BitmapFactory.decodeResource(getResources(), R.drawable.info2_col);
				// Each value row is 364/1000 of the width and 74 of the 600 design units high.
				info2_col = Bitmap.createScaledBitmap(info2_col, width*364/1000, (int)imgHeight*(74)/600, false);
				currentDegree=0;
				targetDegree=0;
				float kplTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 70, getResources().getDisplayMetrics());
				float v2TextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 23, getResources().getDisplayMetrics());
				tPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				tPaint.setTextAlign(Paint.Align.CENTER);
				tPaint.setTextSize(kplTextSize);
				tPaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "DS-DIGIB.TTF"));
				tPaint.setColor(Color.argb(255, 255, 149, 54));
				tPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
				tPaint2.setTextAlign(Paint.Align.CENTER);
				tPaint2.setTextSize(v2TextSize);
				tPaint2.setColor(Color.argb(255, 255, 149, 54));
				tPaint2.setTypeface(Typeface.DEFAULT_BOLD);
				InfoCSV2_ELM327.this.setFocusable(true);
			}
			public void setLoop(boolean _bLoop)
			{
				isLoop = _bLoop;
			}
			public void run()
			{
				while(isLoop)
				{
					Canvas canvas = mHolder.lockCanvas();
					if(canvas != null)
					{
						try
						{
							synchronized(mHolder)
							{
								// Geometry depends on the width and height read in the
								// constructor, so it is computed once on the first locked canvas
								// and reused after that.
								if(firstRun==true)
								{
									info1_bg_rect = new Rect(0, 0, width, height);
									radius = width*268.5f/1000;
									pxKPL = width*304/1000;
									// Gauge centre sits 52 design units above the bottom edge; the
									// sweep arc and the status icon are both centred here.
									pyKPL = height-imgHeight*(52.0f)/600;
									SweepGradient sg = new SweepGradient(pxKPL, pyKPL, arr, null);
									paint = new Paint(Paint.ANTI_ALIAS_FLAG);
									paint.setShader(sg);
									oval = new RectF(pxKPL-radius, pyKPL-radius, pxKPL+radius, pyKPL+radius);
									// The overlay fills the bottom strip of height imgHeight; its
									// bottom edge works out to the screen height.
									info2_circle_rect = new RectF(0, height-imgHeight, width, height-imgHeight+width*600/1000);
									firstRun = false;
								}

								canvas.drawBitmap(info1_bg, null, info1_bg_rect, null);
								currentDegree += (targetDegree - currentDegree)/speedDivider;
								// Angles run clockwise from 3 o'clock, so the wedge starts just
								// below 9 o'clock and, at 180° for 18 km/L, reaches just below 3
								// o'clock.
								canvas.drawArc(oval, 165, currentDegree, true, paint);
								canvas.drawBitmap(info2_circle, null, info2_circle_rect, null);
								// Bands: 13.8 and up is good, 9.4 up to 13.8 is so-so, anything else
								// is poor.
								if(kpl >= 13.8){
									kpl_status = kpl_good;
								}
								else if(kpl >= 9.4){
									kpl_status = kpl_soso;
								}
								else{
									kpl_status = kpl_poor;
								}

								// Centred using kpl_good's size, which is valid because all three
								// status icons are scaled to the same width*60/1000 square.
								canvas.drawBitmap(kpl_status, pxKPL - kpl_good.getWidth()/2, pyKPL - kpl_good.getHeight()/2, null);
								canvas.drawText(String.format("%.1f",kpl), width*278/1000, height-imgHeight*(115.0f)/600, tPaint);
								canvas.drawBitmap(info2_col, width*608/1000, height-imgHeight*(440.0f)/600, null);
								canvas.drawBitmap(info2_col, width*608/1000, height-imgHeight*(336.0f)/600, null);
								canvas.drawBitmap(info2_col, width*608/1000, height-imgHeight*(232.0f)/600, null);
								canvas.drawBitmap(info2_col, width*608/1000, height-imgHeight*(128.0f)/600, null);
								canvas.drawText("Ave KPL", width*608/1000+info2_col.getWidth()/4, height-imgHeight*(387.0f)/600, tPaint2);
								canvas.drawText("Coolant", width*608/1000+info2_col.getWidth()/4, height-imgHeight*(283.0f)/600, tPaint2);
								canvas.drawText("TPS", width*608/1000+info2_col.getWidth()/4, height-imgHeight*(179.0f)/600, tPaint2);
								canvas.drawText("OSV", width*608/1000+info2_col.getWidth()/4, height-imgHeight*(75.0f)/600, tPaint2);
								// The paint turns grey for the values and is set back to orange
								// afterwards, so the next frame's labels are drawn orange again.
								tPaint2.setColor(Color.rgb(196, 196, 196));
								canvas.drawText(""+String.format("%.1f",aveKpl)+"km/L", width*608/1000+info2_col.getWidth()*3/4, height-imgHeight*(387.0f)/600, tPaint2);
								canvas.drawText(""+coolant+"℃", width*608/1000+info2_col.getWidth()*3/4, height-imgHeight*(283.0f)/600, tPaint2);
								canvas.drawText(""+tps+"%", width*608/1000+info2_col.getWidth()*3/4, height-imgHeight*(179.0f)/600, tPaint2);
								canvas.drawText(""+String.format("%.3f",osv)+"V", width*608/1000+info2_col.getWidth()*3/4, height-imgHeight*(75.0f)/600, tPaint2);
								tPaint2.setColor(Color.argb(255, 255, 149, 54));
								// Three page dots anchored to the right edge, with the middle one
								// lit to mark this as the second page.
								canvas.drawBitmap(page_off,
										width-(20*2)-page_off.getWidth()/2,
										(height*50/600)-(page_off.getHeight()/2),
										null);
								canvas.drawBitmap(page_on,
										width-(20*2)-(page_off.getWidth()/2)-page_off.getWidth(),
										(height*50/600)-(page_off.getHeight()/2),
										null);
								canvas.drawBitmap(page_off,
										width-(20*2)-(page_off.getWidth()/2)-page_off.getWidth()*2,
										(height*50/600)-(page_off.getHeight()/2),
										null);

								// The check icon shows OBD connection state, not the DTC flag.
								if(isOBDConnected)
									engine_check = check_on;
								else
									engine_check = check_off;
								canvas.drawBitmap(engine_check, (width*18)/1000, (height*77)/600, null);
							}
						}
						finally
						{
							// Done in finally so the canvas is released and posted even if drawing
							// throws.
							if(canvas != null)
							{
								mHolder.unlockCanvasAndPost(canvas);
							}
						}
					}
				}
			}
		}
		/**
		 * The render thread is only created here; surfaceCreated starts it once the surface
		 * exists.
		 */
		public InfoCSV2_ELM327(Context context)
		{
			super(context);
			mmContext = context;
			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			mHolder = holder;
			mThread = new GameThread(holder, mmContext);
			mThread.setDaemon(true);
		}
		public InfoCSV2_ELM327(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			mmContext = context;
			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			mHolder = holder;
			mThread = new GameThread(holder, mmContext);
			mThread.setDaemon(true);
		}
		/**
		 * Holds the x of the last ACTION_DOWN; on ACTION_UP it becomes down-x minus up-x.
		 */
		float pos = 0;
		public boolean onTouchEvent(MotionEvent event)
		{
			float x = event.getX();
			switch(event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				pos = x;
				break;
			case MotionEvent.ACTION_UP:
				pos -= x;
				// A positive difference means a leftward swipe and opens InfoScreen3; zero (a tap)
				// or a rightward swipe opens InfoScreen1.
				if(pos > 0)
				{
					finish();
					startActivity(new Intent(InfoScreen2_ELM327.this, InfoScreen3.class));
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

				}
				else
				{
					finish();
					startActivity(new Intent(InfoScreen2_ELM327.this, InfoScreen1.class));
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

				}
				break;
			}
			return true;
		}
	}
}
