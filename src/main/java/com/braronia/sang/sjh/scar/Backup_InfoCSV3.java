/*
 * Draws speed, rpm, km/L and the clock in large green digits on black, flipped top-to-bottom by
 * the canvas transform so the picture reads correctly when reflected. Callers push readings in
 * through the setters. A background thread redraws every frame between surfaceCreated, which
 * starts it (rebuilding it once terminated), and surfaceDestroyed, which stops it and joins it.
 */
package com.braronia.sang.sjh.scar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Backup_InfoCSV3 extends SurfaceView implements SurfaceHolder.Callback {
	GameThread mThread;
	SurfaceHolder mHolder;
	Context mmContext;
	
	int speed;
	float rpm;
	double kpl;
	
	public void setSpeed(int speed) {
		this.speed = speed;
	}
	
	public void setRpm(float rpm) {
		this.rpm = rpm;
	}
	
	/**
	 * An infinite reading is stored as 0, so it prints as 0.0KPL.
	 */
	public void setKpl(double kpl)
	{
		if(kpl == Double.POSITIVE_INFINITY)
			kpl = 0;
		this.kpl = kpl;
	}
	
	public Backup_InfoCSV3(Context context, AttributeSet attrs) {
		super(context, attrs);
		mmContext=context;
		SurfaceHolder sh = getHolder();
		sh.addCallback(this);
		mHolder=sh;
		mThread=new GameThread(sh, mmContext);
		mThread.setDaemon(true);
	}
	
	public Backup_InfoCSV3(Context context) {
		super(context);
		mmContext=context;
		SurfaceHolder sh = getHolder();
		sh.addCallback(this);
		mHolder=sh;
		mThread=new GameThread(sh, mmContext);
		mThread.setDaemon(true);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A terminated thread cannot be restarted, so a new one replaces it.
		if(mThread.getState() == Thread.State.TERMINATED)
	    {
			mThread = new GameThread(holder, mmContext);
	        mThread.setDaemon(true);
	    }
		mThread.setLoop(true);
        mThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// run() leaves its loop after the current frame; the join, retried on interrupt, makes
		// sure no drawing outlives the surface.
		mThread.setLoop(false);
		boolean retry = true;
		
		while (retry)
		{
			try {
				mThread.join();
				retry = false;
			} catch (InterruptedException e) {
			
			}
		}
		
	}
	
	class GameThread extends Thread{
		
		volatile boolean isLoop;
		SurfaceHolder mHolder;
		Context mContext;
		Paint tPaint;
		int width;
		int height;
		
		
		public void setLoop(boolean _bLoop)
		{
			isLoop = _bLoop;
		}
		
		public GameThread(SurfaceHolder holder, Context context){
			mHolder = holder;
			mContext = context;
			
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			width = display.getWidth();
			height = display.getHeight();
			
            tPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			tPaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "DS-DIGIB.TTF"));

			tPaint.setColor (Color.rgb(0, 255, 0));  // Paint 객체의 색상
			setFocusable(true);
				
		}

		@SuppressLint("DrawAllocation")
		@Override
		public void run() {
			while(isLoop)
			{
					
					Canvas canvas = mHolder.lockCanvas();
					if(canvas != null)
					{
						try{
							synchronized (mHolder) {
								
								// Translating down by the height and then scaling y by -1 flips
								// every later draw vertically; restore undoes it before the canvas
								// is posted.
								canvas.save();
								canvas.translate(0, height); //vertical invert.
								canvas.scale(1, -1); //vertical invert.
								
								canvas.drawARGB(255, 0, 0, 0);  // 배경색을 black으로
								
								// 속도
								tPaint.setTextAlign(Paint.Align.LEFT);  // 좌측 정렬
								// Text sizes are fractions of the display width, so the layout
								// scales with the device.
								tPaint.setTextSize(5*width/14F);
								canvas.drawText(""+speed, width*1/20F, height*11/20F, tPaint);
								
								// rpm
								tPaint.setTextAlign(Paint.Align.RIGHT);
								tPaint.setTextSize(0.26F*width);
								// Shows rpm in thousands with one truncated digit: 2750 gives
								// 2750/1000 = 2 and (2750%1000)/100 = 7, so it prints "2.7".
								canvas.drawText((int)rpm/1000+"."+((int)rpm%1000)/100 , width*19/20F, height*11/20F, tPaint);
								
								// kpl
								tPaint.setTextAlign(Paint.Align.LEFT);  // 좌측 정렬
								tPaint.setTextSize(0.18F*width);
								canvas.drawText(String.format("%.1fKPL",kpl), width*1/20F, height*9/10F, tPaint);
								
								// 시간.
								Date d = new Date();
								// The h:mm pattern gives 12-hour time with no AM/PM marker; the
								// formatter is rebuilt on every frame.
								SimpleDateFormat sdf = new SimpleDateFormat("h:mm", new Locale("en", "KOREA"));
								String datetime = sdf.format(d);

								tPaint.setTextAlign(Paint.Align.RIGHT);
								tPaint.setTextSize(0.18F*width);
								canvas.drawText(datetime, width*19/20F, height*9/10F, tPaint);
								canvas.restore();
							}
						}finally{
							if(canvas != null)
								mHolder.unlockCanvasAndPost(canvas);
						}
					}
				}
			}
		}
	}
