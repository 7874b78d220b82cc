/*
 * Shows one page of live OBD-II readings as a full-screen drawing: an arc gauge for kpl with a
 * status icon and its number, four labelled rows for fuel level, coolant, MAF and OSV, a three-dot
 * page indicator and a connection icon. While the activity is resumed, a broadcast receiver copies
 * each INFO_MSG bundle into fields of the InfoCSV2 view. A daemon GameThread, started when the
 * surface is created and joined when it is destroyed, redraws every frame from those fields. The
 * arc eases toward an angle set from kpl, and a horizontal swipe replaces this activity with
 * InfoScreen3 or InfoScreen1.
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

public class InfoScreen2 extends Activity {

	InfoCSV2 csv2;
	int width;
	int height;
	
	/**
	 * Missing bundle keys fall back to zero or false, so a message that omits a reading resets it
	 * on screen. The drawing thread picks up the new values on its next frame.
	 */
	BroadcastReceiver br_info_pager2 = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().matches("com.braronia.sang.sjh.obdii.INFO_MSG")) {
				Bundle b = intent.getBundleExtra("info_msg");
				// setKpl also recomputes the gauge's target angle, so the arc starts moving on the
				// next frame.
				csv2.setKpl(b.getDouble("kpl", 0.0));
				csv2.setDTCScanned(b.getBoolean("dtc", false));
				csv2.setOBDConnected(b.getBoolean("isObdConnected", false));
				csv2.setCoolant(b.getInt("coolant", 0));
				csv2.setOsv(b.getFloat("osv", 0f));
				csv2.setFuelLevel(b.getFloat("fuelLevel", 0f));
				csv2.setMaf(b.getFloat("maf", 0f));
			}
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is built with the one-argument constructor; its drawing thread is created here
        // but starts only when the surface exists.
        csv2 = new InfoCSV2(this);
        this.setContentView(csv2);
    }
	
	public void onResume() {
		super.onResume();
		
		IntentFilter itf = new IntentFilter();
		itf.addAction("com.braronia.sang.sjh.obdii.INFO_MSG");
		// Registered in onResume and unregistered in onPause, so updates arrive only while this
		// page is in the foreground and the two calls stay paired.
		registerReceiver(br_info_pager2, itf);
	}
	
	public void onPause() {
		super.onPause();
		unregisterReceiver(br_info_pager2);
	}
	
	class InfoCSV2 extends SurfaceView implements SurfaceHolder.Callback
	{
		double kpl = 0.0;
		boolean isDTCScanned = false;
		boolean isOBDConnected = false;		
		int coolant;
		float maf, osv, fuelLevel;

		public void setFuelLevel(float fuelLevel) {
			this.fuelLevel = fuelLevel;
		}

		public void setCoolant(int coolant) {
			this.coolant = coolant;
		}

		public void setMaf(float maf) {
			this.maf = maf;
		}

		public void setOsv(float osv) {
			this.osv = osv;
		}

		float currentDegree;
		float targetDegree;
		/**
		 * Each frame closes one tenth of the gap to the target angle. For example, with a target
		 * of 120 and a start of 0, the angle goes 12, 22.8, 30.5 and so on.
		 */
		private final int speedDivider = 10;

		public void setDTCScanned(boolean isDTCScanned) {
			this.isDTCScanned = isDTCScanned;
		}

		public boolean isOBDConnected() {
			return isOBDConnected;
		}

		public void setOBDConnected(boolean isOBDConnected) {
			this.isOBDConnected = isOBDConnected;
		}

		/**
		 * Positive infinity is shown as 0.0 and leaves the previous target angle in place. Any
		 * other value maps at 10 degrees per unit, so kpl 9 gives 90 degrees and 18 gives 180.
		 */
		public void setKpl(double kpl) {
			if(kpl == Double.POSITIVE_INFINITY) {
				kpl = 0.0;
			} else {
				setTargetDegree(180*kpl/18);
			}
			this.kpl = kpl;
		}
		
		public void setTargetDegree(double targetDegree) {
			this.targetDegree = (float) targetDegree;
		}
		
		/**
		 * Holds the X position of the touch-down, then the down-minus-up distance once the finger
		 * lifts.
		 */
		float pos = 0;
		GameThread mThread;
		Context mmContext;
		SurfaceHolder mHolder;
	
		public InfoCSV2(Context context, AttributeSet attrs) {
			super(context, attrs);
			mmContext = context;
			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			mHolder = holder;
			mThread = new GameThread(holder, context);
			// As a daemon, the thread does not keep the process alive on its own.
			mThread.setDaemon(true);
		}

		public InfoCSV2(Context context) {
			super(context);
			mmContext = context;
			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			mHolder = holder;
			mThread = new GameThread(holder, context);
			mThread.setDaemon(true);
		}

		class GameThread extends Thread {
			SurfaceHolder mHolder;
			Context mContext;
			/**
			 * volatile so the render loop sees the stop request made from the UI thread in
			 * surfaceDestroyed.
			 */
			volatile boolean isLoop;
			Bitmap info2_bg;
			Bitmap info2_circle;
			Bitmap engine_check;
			Bitmap page_off;
			Bitmap page_on;
			Bitmap check_on;
			Bitmap check_off;
			Bitmap kpl_good;
			Bitmap kpl_soso;
			Bitmap kpl_poor;
			Bitmap kpl_status;			
			Bitmap info2_col;
			RectF info2_bg_rect;
			RectF info2_circle_rect;
			RectF page1_rect;
			RectF page2_rect;
			RectF page3_rect;
			RectF check_rect;
			RectF kpl_status_rect;  //좌표, 높이
			RectF info2_col1_rect;
			RectF info2_col2_rect;
			RectF info2_col3_rect;
			RectF info2_col4_rect;			
			BitmapFactory.Options options;			
			float radius;
			float pxKPL, pyKPL;
			float imgHeight;
			/**
			 * SweepGradient spreads these twelve colours evenly around the gauge pivot, starting
			 * at 3 o'clock and going clockwise.
			 */
			int[] sgArr = { Color.GREEN, Color.BLUE, Color.BLUE, Color.BLUE, Color.RED, Color.RED, Color.RED,
    				Color.rgb(255, 128, 0),    				
    				Color.YELLOW, Color.YELLOW, Color.GREEN, Color.GREEN };
			Paint tPaint;
			Paint tPaint2;
			
			/**
			 * Stores the display size in the activity's width and height fields. All layout scales
			 * from those, using a reference frame 1000 units wide and 600 units high.
			 */
			public GameThread(SurfaceHolder holder, Context context) {
				mHolder = holder;
				mContext = context;
				
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				width = display.getWidth();
				height = display.getHeight();
				
				options = new BitmapFactory.Options();
				// Decodes these bitmaps at half resolution. They are stretched into their
				// destination rects when drawn.
				options.inSampleSize = 2;
							
				// For a width of 1280: imgHeight is 768 and radius is 343.68. pxKPL is 389,
				// because the int product is divided before conversion to float. pyKPL is height
				// minus 66.56.
				imgHeight = (int) (width*600/1000F);
				radius = width * 268.5f / 1000f;
				pxKPL = ( width * 304 ) / 1000;
				pyKPL = height - ( imgHeight * 52 ) / 600;
					
				info2_bg = BitmapFactory.decodeResource(getResources(), R.drawable.info1_bg, options);
				info2_circle = BitmapFactory.decodeResource(getResources(), R.drawable.info2_circle, options);
				page_off = BitmapFactory.decodeResource(getResources(), R.drawable.page_off);
				page_on = BitmapFactory.decodeResource(getResources(), R.drawable.page_on);
				check_on = BitmapFactory.decodeResource(getResources(), R.drawable.check_on);
				check_off = BitmapFactory.decodeResource(getResources(), R.drawable.check_off);
				kpl_good = BitmapFactory.decodeResource(getResources(), R.drawable.kpl_good);
				kpl_soso = BitmapFactory.decodeResource(getResources(), R.drawable.kpl_soso);
				kpl_poor = BitmapFactory.decodeResource(getResources(), R.drawable.kpl_poor);				
				info2_col = BitmapFactory.decodeResource(getResources(), R.drawable.info2_col, options);
							
				info2_bg_rect = new RectF(0, 0, width, height);
				info2_circle_rect = new RectF(0, height - imgHeight, width, height);
				// Three squares of side width*30/1000 (38.4 at width 1280), centred vertically at
				// height*50/600. page1 is the rightmost, and each next one sits one side-length
				// further left.
				page1_rect = new RectF(width - 40 - width*30/1000F/2F, height*50/600F - width*30/1000F/2F,
						width - 40 - width*30/1000F/2F + width*30/1000F, height*50/600F - width*30/1000F/2F + width*30/1000F);
				page2_rect = new RectF(width - 40 - width*30/1000F/2F - width*30/1000F, height*50/600F - width*30/1000F/2F,
						width - 40 - width*30/1000F/2F - width*30/1000F + width*30/1000F, height*50/600F - width*30/1000F/2F + width*30/1000F);
				page3_rect = new RectF(width - 40 - width*30/1000F/2F - width*30/1000F*2F, height*50/600F - width*30/1000F/2F,
						width - 40 - width*30/1000F/2F - width*30/1000F*2F + width*30/1000F, height*50/600F - width*30/1000F/2F + width*30/1000F);
				// A square of side width*80/1000, placed at 18/1000 of the width and 77/600 of the
				// height.
				check_rect = new RectF( (width * 18)/1000F, (height * 77)/600F,
						(width * 18)/1000F + (width * 80)/1000F, (height * 77)/600F + (width * 80)/1000F);
				// The top-left corner is offset by half of kpl_good's decoded size from the pivot.
				// The rect's size, however, is width*60/1000.
				kpl_status_rect = new RectF( pxKPL-kpl_good.getWidth()/2F, pyKPL-kpl_good.getHeight()/2F,
						pxKPL-kpl_good.getWidth()/2F + (width * 60)/1000F, pyKPL-kpl_good.getHeight()/2F + (width * 60)/1000F );
				// Four rows, each 364/1000 of the width wide and 74/600 of imgHeight tall. Their
				// tops are spaced 104/600 of imgHeight apart.
				info2_col1_rect = new RectF(width*608/1000F, height - imgHeight*440/600F,
						width*608/1000F + width*364/1000F, height - imgHeight*440/600F + imgHeight*74/600F);
				info2_col2_rect = new RectF(width*608/1000F, height - imgHeight*336/600F,
						width*608/1000F + width*364/1000F, height - imgHeight*336/600F + imgHeight*74/600F);
				info2_col3_rect = new RectF(width*608/1000F, height - imgHeight*232/600F,
						width*608/1000F + width*364/1000F, height - imgHeight*232/600F + imgHeight*74/600F);
				info2_col4_rect = new RectF(width*608/1000F, height - imgHeight*128/600F,
						width*608/1000F + width*364/1000F, height - imgHeight*128/600F + imgHeight*74/600F);
					
				currentDegree = 0;
				targetDegree = 0;
		
				//Font 설정				
				float kplTextSizeInSp = 70f;
				float v2TextSizeInSp = 23f;
				// Converting sp to pixels makes the text follow the display density and the user's
				// font scale.
				float kplTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, kplTextSizeInSp, 
						getResources().getDisplayMetrics());
				float v2TextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v2TextSizeInSp, 
						getResources().getDisplayMetrics());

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
					
				//Focus 설정
				setFocusable(true);
			}
		
			public void setLoop(boolean _bLoop) {
				isLoop = _bLoop;
			}
		
			@Override
			public void run() {
				while (isLoop) {
					// lockCanvas can return null while the surface is unavailable. That frame is
					// then skipped, and the loop tries again immediately.
					Canvas canvas = mHolder.lockCanvas();
					try {
						if (canvas != null) {
							synchronized (mHolder) {
										
								canvas.drawBitmap(info2_bg, null, info2_bg_rect, null);
								
								// Eases currentDegree toward targetDegree; see speedDivider.
								currentDegree += (targetDegree - currentDegree) / speedDivider;
								SweepGradient sg = new SweepGradient(pxKPL, pyKPL, sgArr, null);				
																
								Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); 
								paint.setShader(sg);
								RectF oval = new RectF(pxKPL - radius, pyKPL - radius,  
										pxKPL + radius, pyKPL + radius);
								// The wedge starts at 165 degrees, measured clockwise from 3
								// o'clock, and sweeps currentDegree clockwise. A target of 180
								// therefore fills from 165 to 345 degrees. useCenter true draws a
								// filled pie slice.
								canvas.drawArc(oval, 165, currentDegree, true, paint);
								
								// Drawn after the wedge so the circle artwork lies over the
								// coloured fill.
								canvas.drawBitmap(info2_circle, null, info2_circle_rect, null);
								
								// kpl of 13.8 or more is good, 9.4 up to 13.8 is soso, and
								// anything lower, including 0.0, is poor.
								if(kpl >= 13.8) {
									kpl_status = kpl_good;
								} else if(kpl >= 9.4) {
									kpl_status = kpl_soso;									
								} else {
									kpl_status = kpl_poor;
								}
								
								canvas.drawBitmap(kpl_status, null, kpl_status_rect, null);
								canvas.drawText(String.format("%.1f", kpl), 
										width*278/1000, height-imgHeight*115/600F, tPaint);								
								
								canvas.drawBitmap(info2_col, null, info2_col1_rect, null);
								canvas.drawBitmap(info2_col, null, info2_col2_rect, null);
								canvas.drawBitmap(info2_col, null, info2_col3_rect, null);
								canvas.drawBitmap(info2_col, null, info2_col4_rect, null);
								
								// Labels are centred at one quarter of the row width and values at
								// three quarters. Each baseline sits 53/600 of imgHeight below its
								// row's top.
								canvas.drawText("FUEL", (int)(width*608/1000F) + info2_col1_rect.width()/4F, height - imgHeight*387/600F, tPaint2);
								canvas.drawText("Coolant", (int)(width*608/1000F) + info2_col1_rect.width()/4F, height - imgHeight*283/600F, tPaint2);
								canvas.drawText("MAF", (int)(width*608/1000F) + info2_col1_rect.width()/4F, height - imgHeight*179/600F, tPaint2);
								canvas.drawText("OSV", (int)(width*608/1000F) + info2_col1_rect.width()/4F, height - imgHeight*75/600F, tPaint2);
								// tPaint2 is shared, so the value colour is set here and the
								// orange is restored afterwards. Otherwise the next frame's labels
								// would be drawn grey.
								tPaint2.setColor(Color.rgb(196, 196, 196));
								canvas.drawText( String.format("%.1f", fuelLevel) + "%", (int)(width*608/1000F) + 3*info2_col1_rect.width()/4F, height - imgHeight*387/600F, tPaint2);
								canvas.drawText( coolant + "℃", (int)(width*608/1000F) + 3*info2_col1_rect.width()/4F, height - imgHeight*283/600F, tPaint2);
								canvas.drawText( maf + "g/s", (int)(width*608/1000F) + 3*info2_col1_rect.width()/4F, height - imgHeight*179/600F, tPaint2);
								canvas.drawText( String.format("%.3f", osv) + "V", (int)(width*608/1000F) + 3*info2_col1_rect.width()/4F, height - imgHeight*75/600F, tPaint2);
								
								tPaint2.setColor(Color.argb(255, 255, 149, 54));
								
								canvas.drawBitmap(page_off, null, page1_rect, null);
								// Only the middle dot is lit, marking this as the second of three
								// pages.
								canvas.drawBitmap(page_on, null, page2_rect, null);
								canvas.drawBitmap(page_off, null, page3_rect, null);
	
								// The icon reflects the OBD connection flag from the last
								// broadcast.
								if(isOBDConnected()) {								
									engine_check = check_on;
								} else {
									engine_check = check_off;
								}
								
								canvas.drawBitmap(engine_check, null, check_rect, null);
							}
						}
					} finally {
						if (canvas != null) {
							mHolder.unlockCanvasAndPost(canvas);
						}
					}
				}
			}
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// A Thread can be started only once. After surfaceDestroyed has joined the old one, a
			// recreated surface gets a fresh thread, which reloads its bitmaps and layout.
			if(mThread.getState() == Thread.State.TERMINATED) {
				mThread = new GameThread(holder, mmContext);
				mThread.setDaemon(true);
			}
			mThread.setLoop(true);
			mThread.start();
		}
	
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}
	
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Retries join after an interruption so the method returns only once the render loop
			// has exited. Without this, the thread could still draw on a surface that is gone.
			boolean retry = true;
			mThread.setLoop(false);
			while (retry) {
				try {
					mThread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float pXevent = event.getX();			
			Intent intent;

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pos = pXevent;
				break;
			case MotionEvent.ACTION_UP:
				// pos becomes downX minus upX. A positive value means the finger moved left, which
				// opens InfoScreen3 sliding in from the right. Zero or negative, including a plain
				// tap, opens InfoScreen1.
				pos -= pXevent;
				if(pos > 0) {//감소 left
					// Finishing this activity before starting the next one keeps info pages from
					// piling up on the back stack.
					finish();
					intent = new Intent(InfoScreen2.this, InfoScreen3.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);	
				} else {//증가 right
					finish();
					intent = new Intent(InfoScreen2.this, InfoScreen1.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				}				
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			}		

			// Consuming every event, ACTION_DOWN included, is what lets this view receive the
			// matching ACTION_UP.
			return true;
		}	
	}
}
