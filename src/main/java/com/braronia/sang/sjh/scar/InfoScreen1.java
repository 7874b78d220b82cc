/*
 * Shows a full-screen gauge page with an RPM needle and a speed needle, driven by values that
 * arrive by broadcast, and moves on to a second info screen when the user swipes left. The
 * activity registers its receiver in onResume and unregisters it in onPause. Each INFO_MSG
 * broadcast writes rpm, speed and status flags into the surface view's fields. The view starts a
 * drawing thread when its surface is created and stops and joins it when the surface is destroyed.
 * While running, the thread redraws without pause and eases each needle toward its target angle.
 */
package com.braronia.sang.sjh.scar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

public class InfoScreen1 extends Activity {
	InfoCSV1 csv1;
    boolean isElm327;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		csv1 = new InfoCSV1(this);
		setContentView(csv1);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true when the preference has never been set; it only decides which
        // second-screen activity the swipe opens.
        isElm327 = sharedPref.getBoolean("pref_elm327", true);
	}
	
	/**
	 * Copies values from the "info_msg" bundle into the view; a missing key falls back to 0 or
	 * false.
	 */
	BroadcastReceiver br_info_pager1 = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().matches("com.braronia.sang.sjh.obdii.INFO_MSG")) {
				Bundle b = intent.getBundleExtra("info_msg");
				
				csv1.setRpm(b.getFloat("rpm", 0));
				csv1.setSpeed(b.getInt("speed", 0));
                csv1.setDTCScanned(b.getBoolean("dtc", false));
                csv1.setOBDConnected(b.getBoolean("isObdConnected", false));
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.braronia.sang.sjh.obdii.INFO_MSG");
		
		// Pairing this with the unregister in onPause means updates reach the view only while this
		// screen is in the foreground.
		registerReceiver(br_info_pager1, filter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(br_info_pager1);
	}

	class InfoCSV1 extends SurfaceView implements SurfaceHolder.Callback {
		Context mmContext;
		SurfaceHolder mHolder;

		GameThread mThread;

        int width;
        int height;

        /**
         * Holds the X of ACTION_DOWN, then is overwritten with the horizontal distance travelled
         * at ACTION_UP.
         */
        float pos;

        // Speed, RPM Background Rotation Degree
        float currentDegree;
        /**
         * Angle the RPM needle is easing toward; the pair below does the same for the speed
         * needle.
         */
        float targetDegree;
        float currentDegree2;
        float targetDegree2;

        int speed;
        float rpm;

        private final int speedDivider = 10;

        boolean isDTCScanned = false;
        boolean isOBDConnected = false;

		public InfoCSV1(Context context) {
			super(context);
			mmContext = context;

			SurfaceHolder holder = getHolder();

			holder.addCallback(this);

			mHolder = holder;

			mThread = new GameThread(holder, mmContext);
			mThread.setDaemon(true);
		}

		public InfoCSV1(Context context, AttributeSet attrs) {
			super(context, attrs);
			mmContext = context;

			SurfaceHolder holder = getHolder();

			holder.addCallback(this);

			mHolder = holder;

			mThread = new GameThread(holder, mmContext);
			mThread.setDaemon(true);
		}

        public void setDTCScanned(boolean isDTCScanned) {
            this.isDTCScanned = isDTCScanned;
        }

        public void setOBDConnected(boolean isOBDConnected) {
            this.isOBDConnected = isOBDConnected;
        }

		public void setRpm(float value) {
            this.rpm = value;
			// Maps RPM to needle degrees at 22.4 degrees per 1000 RPM, so 3000 RPM gives 67.2
			// degrees.
			setTargetDegree((22.4f * value) / 1000);
		}

        public void setTargetDegree(float degree) {
            targetDegree = degree;
        }

		public void setSpeed(int value) {
            this.speed = value;
			// Speed is used directly as degrees, so 80 gives an 80 degree needle angle.
			setTargetDegree2(value);
        }

        public void setTargetDegree2(float degree) {
            targetDegree2 =  degree;
        }

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// A Thread can be started only once, so after surfaceDestroyed has joined the old
			// thread it is replaced here; calling start on the terminated one would throw
			// IllegalThreadStateException.
			if(mThread.getState() == Thread.State.TERMINATED){
				mThread = new GameThread( holder, mmContext);
				mThread.setDaemon(true);
			}
			
			mThread.setLoop(true);
			mThread.start();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Clearing the flag lets run leave its loop; the join then waits for the last frame to
			// be posted so nothing draws onto a destroyed surface, retrying if the wait is
			// interrupted.
			mThread.setLoop(false);

			boolean retry = true;
	        while(retry) {
	            try {
	            	mThread.join();
	                retry = false;
	            } catch (InterruptedException e) {
	                // we will try it again and again...
	            }
	        }
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float ex = event.getX();
			
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pos = ex;
				break;

			case MotionEvent.ACTION_UP:
				// pos becomes down minus up, so it is positive only for a leftward swipe: down at
				// 600 and up at 400 gives 200 and opens the next screen, while a tap with no
				// movement gives 0 and does nothing.
				pos = pos - ex;
				if(pos > 0) {
					InfoScreen1.this.finish();
                    if(isElm327)
                        startActivity(new Intent(InfoScreen1.this, InfoScreen2_ELM327.class));
                    else
                        startActivity(new Intent(InfoScreen1.this, InfoScreen2.class));
					// Applies the slide animation to the switch that was just started.
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			
				break;
			}
			
			// Consuming ACTION_DOWN is what makes the view receive the matching ACTION_UP.
			return true;
		}

		class GameThread extends Thread {
			SurfaceHolder mHolder;
			Context mContext;

            BitmapFactory.Options options;

            Bitmap info1_bg, info1_circle;

            Bitmap page_off, page_on;
            Bitmap check_on, check_off, engine_check;

            Bitmap needle_speed;
            Bitmap needle_rpm;

            RectF info1_bg_rect;
            RectF info1_circle_rect;

            RectF page1_rect;
            RectF page2_rect;
            RectF page3_rect;

            RectF check_rect;

            RectF needle_rpm_rect;
            RectF needle_speed_rect;
			
			Paint tPaint;
			
			/**
			 * Volatile so the drawing loop sees a change made by setLoop from the UI thread.
			 */
			volatile boolean isLoop;
			
			public void setLoop(boolean _bLoop) {
				isLoop = _bLoop;
			}

            float pxRPM, pyRPM;
            float pxSpeed, pySpeed;

            float imgHeight;

			public GameThread(SurfaceHolder holder, Context context) {
				mHolder = holder;
				mContext = context;

                WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();

                // Sets the outer view's width and height from the display size, not the surface
                // size; every rectangle below is derived from them.
                width = display.getWidth();
                height = display.getHeight();

                options = new BitmapFactory.Options();
                // Decodes the large images at half resolution in each dimension; they are
                // stretched into their rectangles when drawn anyway.
                options.inSampleSize = 2;

                // Bitmap Initialization
                info1_bg = BitmapFactory.decodeResource(getResources(), R.drawable.info1_bg, options);
                info1_circle = BitmapFactory.decodeResource(getResources(), R.drawable.info1_circle, options);

                page_off = BitmapFactory.decodeResource(getResources(), R.drawable.page_off);
				page_on = BitmapFactory.decodeResource(getResources(), R.drawable.page_on);

                check_on = BitmapFactory.decodeResource(getResources(), R.drawable.check_on);
                check_off = BitmapFactory.decodeResource(getResources(), R.drawable.check_off);

                needle_rpm = BitmapFactory.decodeResource(getResources(), R.drawable.needle_rpm, options);
                needle_speed = BitmapFactory.decodeResource(getResources(), R.drawable.needle_speed, options);

                // RectF Initialization
                info1_bg_rect = new RectF(0, 0, width, height);
                // Draws the 1000x600 circle artwork at full width with its aspect ratio kept,
                // anchored to the bottom edge; a width of 1280 gives a 768 px tall band.
                info1_circle_rect = new RectF(0, height - (int) (width * 600f / 1000f), // width:1000 height:600
                        width,
                        height);
                imgHeight = info1_circle_rect.height();

                // Needle pivots are fractions of the circle artwork: 212/1000 across and 138/600
                // up from the bottom for RPM. The x part uses integer division, so a width of 1280
                // gives 271.
                pxRPM = width * 212 / 1000;
                pyRPM = height - (imgHeight * 138f / 600f);

                pxSpeed = width * 688 / 1000;
                pySpeed = height - (imgHeight * 173f / 600f);

                // A square 30% of the width centred on the pivot, so rotating about the pivot
                // spins the needle in place; 384 px when the width is 1280.
                needle_rpm_rect = new RectF(pxRPM - ((width * 300 / 1000f) / 2f), // width:1000 height:1000
                        pyRPM - ((width * 300 / 1000f) / 2f),
                        pxRPM + ((width * 300 / 1000f) / 2f),
                        pyRPM + ((width * 300 / 1000f) / 2f));

                // Same centring as the RPM needle, but the square is 50% of the width.
                needle_speed_rect = new RectF(pxSpeed - ((width * 500 / 1000f) / 2f), // width:1000 height:1000
                        pySpeed - ((width * 500 / 1000f) / 2f),
                        pxSpeed - ((width * 500 / 1000f) / 2f) + (width * 500 / 1000f), // width:1000 height:1000
                        pySpeed - ((width * 500 / 1000f) / 2f) + (width * 500 / 1000f)); // width:1000 height:1000

				// Page dots are squares 3% of the width, vertically centred at 50/600 of the
				// height; page1 is centred 40 px from the right edge, and page2 and page3 each sit
				// one dot-width further left.
				page1_rect = new RectF(width - 40 - (width * 30 / 1000f) / 2f, height * 50 / 600f - (width * 30 / 1000f) / 2f,
						width - 40 - (width * 30 / 1000f) / 2f + (width * 30 / 1000f), height * 50 / 600f - (width * 30 / 1000f) / 2f + (width * 30 / 1000f));
				
				page2_rect = new RectF(width - 40 - (width * 30 / 1000f) / 2f - (width * 30 / 1000f), height * 50 / 600f - (width * 30 / 1000f) / 2f,
						width - 40 - (width * 30 / 1000f) / 2f - (width * 30 / 1000f) + (width * 30 / 1000f), height * 50 / 600f - (width * 30 / 1000f) / 2f + (width * 30 / 1000f));
				
				page3_rect = new RectF(width - 40 - (width * 30 / 1000f) / 2f - (width * 30 / 1000f) * 2f, height * 50 / 600f - (width * 30 / 1000f) / 2f,
						width - 40 - (width * 30 / 1000f) / 2f - (width * 30 / 1000f) * 2f + (width * 30 / 1000f), height * 50 / 600f - (width * 30 / 1000f) / 2f + (width * 30 / 1000f));
				
				// Status icon is a square 8% of the width, placed at 18/1000 of the width and
				// 77/600 of the height.
				check_rect = new RectF(width * 18 / 1000f, height * 77 / 600f, width * 18 / 1000f + (width * 80 / 1000f), height * 77 / 600f + (width * 80 / 1000f));
				
				// Degree Setup
				currentDegree = 0;
				targetDegree = 0;
				currentDegree2 = 0;
                targetDegree2 = 0;
				
				tPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				tPaint.setTextAlign(Paint.Align.CENTER);
				tPaint.setTextSize(height/10);
				tPaint.setTypeface(Typeface.DEFAULT_BOLD);
				tPaint.setColor(Color.rgb(255, 128, 0));
				
				// Focus is kept on this view!
				setFocusable(true);
			}
			
			@Override
			public void run() {
				while(isLoop) {
					// lockCanvas can return null while the surface is unavailable; the loop then
					// simply tries again.
					Canvas canvas = mHolder.lockCanvas();
					if(canvas != null) {
						try {
							synchronized(mHolder) {
								// Background, Direction Drawings
								canvas.drawBitmap(info1_bg, null, info1_bg_rect, null);
								canvas.drawBitmap(info1_circle, null, info1_circle_rect, null);

                                // Rotation
                                currentDegree += (targetDegree - currentDegree) / 10f;
                                canvas.rotate(currentDegree, pxRPM, pyRPM);
                                canvas.drawBitmap(needle_rpm, null, needle_rpm_rect, null);
                                // Rotating back by the same angle restores the canvas so the next
                                // needle and the icons are drawn unrotated.
                                canvas.rotate(-currentDegree, pxRPM, pyRPM);

                                currentDegree2 += (targetDegree2 - currentDegree2) / 10f;
                                canvas.rotate(currentDegree2, pxSpeed, pySpeed);
                                canvas.drawBitmap(needle_speed, null, needle_speed_rect, null);
                                canvas.rotate(-currentDegree2, pxSpeed, pySpeed);

								// Draw pages
								canvas.drawBitmap(page_off, null, page1_rect, null);
								canvas.drawBitmap(page_off, null, page2_rect, null);
								canvas.drawBitmap(page_on, null, page3_rect, null);
								
								// Draw engine checking icon
								if(isOBDConnected) {
                                    engine_check = check_on;
                                } else {
                                    engine_check = check_off;
                                }
                                canvas.drawBitmap(engine_check, null, check_rect, null);
							}
						} catch(Exception e) {
							e.printStackTrace();
						} finally {
							// Posting in finally releases the canvas even when a draw throws;
							// otherwise the next lockCanvas could not succeed.
							if(canvas != null) { mHolder.unlockCanvasAndPost(canvas); }
						}
					}
				}
			}
		}
	};
}
