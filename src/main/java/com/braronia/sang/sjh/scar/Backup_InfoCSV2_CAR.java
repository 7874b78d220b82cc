/*
 * Draws a fuel-economy dashboard onto a SurfaceView from a background render thread. Outside code
 * pushes live readings in through the setters, and each frame the thread reads these fields to
 * draw them. The thread draws a coloured arc gauge, a status icon for the current km/L, four
 * labelled value rows, page dots and a connection icon. Surface callbacks drive the thread:
 * surfaceCreated starts it, rebuilding it if an earlier one has finished, and surfaceDestroyed
 * stops it and waits for it to exit. All layout is computed from the display width and height, in
 * thousandths of the width and sixhundredths of the panel height.
 */
package com.braronia.sang.sjh.scar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

public class Backup_InfoCSV2_CAR extends SurfaceView implements SurfaceHolder.Callback {
	GameThread mThread;
	SurfaceHolder mHolder;
	Context mmContext;
	
	/**
	 * The arc sweep in degrees: setKpl writes targetDegree, and each frame the render thread moves
	 * currentDegree a tenth of the way toward it.
	 */
	float currentDegree;
	float targetDegree;
	int tps;
	float osv;
	int coolant;
	float maf;
	float fuelLevel;
	/**
	 * Current km/L, shown with one decimal, and it also picks the good, so-so or poor status icon.
	 */
	double kpl=0.0;
	double aveKpl = 0.0;
	private final int speedDivider = 10;
	
	
	boolean isDTCScanned = false;
	public Backup_InfoCSV2_CAR(Context context) {
		super(context);
		mmContext=context;
		SurfaceHolder sh=getHolder();
		sh.addCallback(this);
		mHolder=sh;
		mThread=new GameThread(sh,mmContext);
		mThread.setDaemon(true);
	}
	
	public Backup_InfoCSV2_CAR(Context context, AttributeSet attrs) {
		super(context, attrs);
		mmContext=context;
		SurfaceHolder sh=getHolder();
		sh.addCallback(this);
		mHolder=sh;
		mThread=new GameThread(sh,mmContext);
		mThread.setDaemon(true);
	}
	
	public double getAveKpl() {
		return aveKpl;
	}

	public void setAveKpl(double ave_kpl) {
		this.aveKpl = ave_kpl;
	}
	
	public int getTps() {
		return tps;
	}

	public void setTps(int tps) {
		this.tps = tps;
	}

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
	
	public void setDTCScanned(boolean isDTCScanned) {
		this.isDTCScanned = isDTCScanned;
	}
	
	/**
	 * Chooses between the check_on and check_off icon drawn on every frame.
	 */
	boolean isOBDConnected = false;
	
	public void setOBDConnected(boolean isOBDConnected) {
		this.isOBDConnected = isOBDConnected;
	}
	
	/**
	 * An infinite reading is shown as 0 but leaves targetDegree unchanged, so the arc holds its
	 * last angle. Other readings map 18 km/L to a 180° sweep, so 9 gives 90° and values above 18
	 * sweep past 180°.
	 */
	public void setKpl(double kpl)
	{
		if(kpl == Double.POSITIVE_INFINITY)
			kpl = 0;
		else{
			setTargetDegree(180*kpl/18);
		}
		this.kpl = kpl;
	}
	
	public void setTargetDegree(double targetDegree) {
		this.targetDegree = (float) targetDegree;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		// A Thread can be started only once, and after surfaceDestroyed joins it, its state is
		// TERMINATED. A fresh GameThread is therefore built, which decodes and scales every bitmap
		// again.
		if(mThread.getState() == Thread.State.TERMINATED)
	    {
			mThread = new GameThread(holder, mmContext);
	        mThread.setDaemon(true);
	    }
		// The flag must be set before start, or run() would find it false and return at once.
		mThread.setLoop(true);
		mThread.start();  // 스레드 시작
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the flag ends run() after its current frame. Joining then blocks until it has,
		// so nothing draws on the destroyed surface, and the join is retried if it is interrupted.
		mThread.setLoop(false);  // 스레드 종료
		boolean retry = true;
		while (retry == true) {
			try {
				mThread.join(); // 스레드가 끝날때까지 대기
				retry = false;
			} catch (InterruptedException e) {

			}
		}
		
	}
	
	/**
	 * Loads and scales every bitmap and paint once at construction, then redraws the whole
	 * dashboard in a loop for as long as isLoop is true.
	 */
	class GameThread extends Thread{
		volatile boolean isLoop;
		SurfaceHolder mHolder;
		Context mContext;
		
		Bitmap engine_check;
		Bitmap info1_bg;
		Bitmap info2_circle;
		Bitmap info2_col;
		
		Rect info1_bg_rect;
		RectF info2_circle_rect;
		
		Bitmap page_on;
		Bitmap page_off;
		
		Bitmap check_on;
		Bitmap check_off;
		
		Bitmap kpl_status;
		
		Bitmap kpl_good;
		Bitmap kpl_soso;
		Bitmap kpl_poor;
		
		int width;
		int height;
		float imgHeight;
		float pxKPL;
		float pyKPL;
		float radius;
		RectF oval;
		Paint tPaint;
		Paint tPaint2;
		Paint paint;
		
		/**
		 * Colours for the SweepGradient, spread evenly around the gauge centre, so the arc's
		 * colour depends on how far it has swept.
		 */
		int[] arr = {Color.GREEN, Color.BLUE, Color.BLUE, Color.BLUE, Color.RED, Color.RED, Color.RED, Color.YELLOW, Color.YELLOW, Color.YELLOW, Color.GREEN, Color.GREEN};
		/**
		 * Gauge geometry and the gradient paint are built lazily on the first drawn frame, then
		 * reused.
		 */
		boolean firstRun=true;
		
		BitmapFactory.Options options=new BitmapFactory.Options();
		
		public void setLoop(boolean _bLoop)
		{
			isLoop = _bLoop;
		}
		
		public GameThread(SurfaceHolder holder,Context context){
			// Halves each dimension of the two decoded panel images; they are stretched back to
			// full size by the destination rects when drawn.
			options.inSampleSize=2;
			mHolder = holder;
			mContext=context;
			
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			width = display.getWidth();
			height = display.getHeight(); 
			
			info1_bg = BitmapFactory.decodeResource(getResources(), R.drawable.info1_bg,options);
			info2_circle = BitmapFactory.decodeResource(getResources(), R.drawable.info2_circle,options);
			// The lower panel is 0.6 of the width tall, and the integer division happens before
			// the float conversion: at width 1080 this gives 648.
			imgHeight = (600*width/1000);
			
			page_off = BitmapFactory.decodeResource(getResources(), R.drawable.page_off);
			// Icon sizes are thousandths of the display width with integer division: at width 1080
			// the page dots are 30*1080/1000 = 32 px square.
			page_off = Bitmap.createScaledBitmap(page_off, 30*width/1000, 30*width/1000, false);
			
			page_on = BitmapFactory.decodeResource(getResources(), R.drawable.page_on);
			page_on = Bitmap.createScaledBitmap(page_on, 30*width/1000, 30*width/1000, false);
			
			check_on = BitmapFactory.decodeResource(getResources(), R.drawable.check_on);
			check_on = Bitmap.createScaledBitmap(check_on, 80*width/1000,80*width/1000, false);
			
			check_off = BitmapFactory.decodeResource(getResources(), R.drawable.check_off);
			check_off = Bitmap.createScaledBitmap(check_off, 80*width/1000, 80*width/1000, false);
			
			kpl_good = BitmapFactory.decodeResource(getResources(), R.drawable.kpl_good);
			kpl_good = Bitmap.createScaledBitmap(kpl_good, 60*width/1000, 60*width/1000, false);
			
			kpl_soso = BitmapFactory.decodeResource(getResources(), R.drawable.kpl_soso);
			kpl_soso = Bitmap.createScaledBitmap(kpl_soso, 60*width/1000, 60*width/1000, false);
			
			kpl_poor = BitmapFactory.decodeResource(getResources(), R.drawable.kpl_poor);
			kpl_poor = Bitmap.createScaledBitmap(kpl_poor, 60*width/1000, 60*width/1000, false);
			
			info2_col = BitmapFactory.decodeResource(getResources(), R.drawable.info2_col);
			// The row height scales 74 px of a 600-unit design to the panel: at width 1080,
			// 74*648/600 = 79 px after truncation.
			info2_col = Bitmap.createScaledBitmap(info2_col, 364*width/1000, 74*(int)imgHeight/600, false);
			
			currentDegree = 0;
			targetDegree = 0;
			
			// Converts the two font sizes from sp to pixels so the text follows the user's font
			// scale.
			float textSize_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 70,
		            getResources().getDisplayMetrics());
			
			float textSize_px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 23,
		            getResources().getDisplayMetrics());
			
			tPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

			tPaint.setTextAlign(Paint.Align.CENTER);
			tPaint.setTextSize(textSize_px);
			tPaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "DS-DIGIB.TTF"));		
			tPaint.setColor (Color.argb(255, 255, 149, 54));
				
			tPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
			tPaint2.setTextAlign(Paint.Align.CENTER);
			tPaint2.setTextSize(textSize_px2);
			tPaint2.setColor (Color.argb(255, 255, 149, 54));
			tPaint2.setTypeface(Typeface.DEFAULT_BOLD);
			
			setFocusable(true);
		}
		
		@Override
		public void run() {
			
			while(isLoop){
				Canvas canvas = mHolder.lockCanvas();
				try{
					// lockCanvas returns null while the surface is unavailable: that frame is skipped.
					if (canvas != null) synchronized (mHolder){
						if(firstRun)
						{
							// The background fills the whole display. The gauge centre sits at
							// 0.304 of the width and 52/600 of the panel height above the bottom
							// edge, with a radius of 0.2685 of the width.
							info1_bg_rect = new Rect(0, 0, width, height);
							
							radius = 268.5F*width/1000;
							pxKPL = 304*width/1000;
							pyKPL = height - imgHeight*52/600;
														
							SweepGradient sg = new SweepGradient(pxKPL, pyKPL, arr, null);
							
							paint = new Paint(Paint.ANTI_ALIAS_FLAG);
							paint.setShader(sg);
							
							oval = new RectF(pxKPL-radius, pyKPL-radius,pxKPL+radius, pyKPL+radius);
							// Places the circle overlay over the bottom imgHeight pixels of the
							// display.
							info2_circle_rect = new RectF(0, height - imgHeight, width, height - imgHeight + (600*width/1000));
							
							firstRun=false;
						}
						canvas.drawBitmap(info1_bg, null, info1_bg_rect, null);
						
						// 목표 각도로 조금씩 다가가는 바늘 애니메이션
						currentDegree += (targetDegree-currentDegree)/10;
						// The arc starts at 165° and sweeps clockwise by currentDegree. Easing
						// from 0 toward 90 gives 9, then 17.1, then 24.39, and so on, getting
						// close but never landing exactly on the target.
						canvas.drawArc(oval, 165F, currentDegree, true, paint);
						
						canvas.drawBitmap(info2_circle, null, info2_circle_rect, null);
						// Bands: 13.8 and above is good, 9.4 up to 13.8 is so-so, anything else is
						// poor.
						if(kpl>=13.8){
							kpl_status = kpl_good;
						}
						else if(kpl>=9.4){
							kpl_status = kpl_soso;
						}
						else {
							kpl_status = kpl_poor;
						}
						// All three status icons are scaled to the same size, so kpl_good's size
						// centres whichever one is chosen on the gauge centre.
						canvas.drawBitmap(kpl_status, pxKPL-(kpl_good.getWidth()/2), pyKPL-(kpl_good.getHeight()/2), null);
						canvas.drawText(String.format("%.1f", kpl), 278*width/1000, height-imgHeight*115F/600, tPaint); //여기서 kpl 한 자리만 소수점 나타내도록 만들었음
						
						
						// Four row backgrounds spaced 104/600 of the panel height apart. Each
						// label sits at a quarter of the row width and each value at three
						// quarters.
						canvas.drawBitmap(info2_col, 608*width/1000, height-imgHeight*440F/600, null);
						canvas.drawBitmap(info2_col, 608*width/1000, height-imgHeight*336F/600, null);
						canvas.drawBitmap(info2_col, 608*width/1000, height-imgHeight*232F/600, null);
						canvas.drawBitmap(info2_col, 608*width/1000, height-imgHeight*128F/600, null);
						
						canvas.drawText("Ave KPL", 608*width/1000+info2_col.getWidth()/4, height-imgHeight*387F/600, tPaint2);
						canvas.drawText("Coolant", 608*width/1000+info2_col.getWidth()/4, height-imgHeight*283F/600, tPaint2);
						canvas.drawText("TPS", 608*width/1000+info2_col.getWidth()/4, height-imgHeight*179F/600, tPaint2);
						canvas.drawText("OSV", 608*width/1000+info2_col.getWidth()/4, height-imgHeight*75F/600, tPaint2);
						// Values are drawn in grey; the orange is put back afterwards so the next
						// frame's labels start orange again.
						tPaint2.setColor(Color.rgb(196, 196, 196));
						
						canvas.drawText(String.format("%.1f", aveKpl)+"km/L", 608*width/1000+info2_col.getWidth()*3/4, height-imgHeight*387F/600, tPaint2);
						canvas.drawText(coolant+"℃", 608*width/1000+info2_col.getWidth()*3/4, height-imgHeight*283F/600, tPaint2);
						canvas.drawText(tps+"%", 608*width/1000+info2_col.getWidth()*3/4, height-imgHeight*179F/600, tPaint2);
						canvas.drawText(String.format("%.3f", osv)+"V", 608*width/1000+info2_col.getWidth()*3/4, height-imgHeight*75F/600, tPaint2);
						
						tPaint2.setColor(Color.argb(255, 255, 149, 54));
						
						// Three dots sit right-aligned near the top, one dot width apart; only the
						// middle one uses page_on.
						canvas.drawBitmap(page_off, width-40-(page_off.getWidth()/2), height*50/600 -(page_off.getHeight()/2), null);
						
						canvas.drawBitmap(page_on, width-40-(page_off.getWidth()/2)-page_off.getWidth(), height*50/600 -(page_off.getHeight()/2), null);
						canvas.drawBitmap(page_off, width-40-(page_off.getWidth()/2)-page_off.getWidth()*2, height*50/600 -(page_off.getHeight()/2), null);
						
						if(isOBDConnected)
							engine_check = check_on;
						else
							engine_check = check_off;
						
						canvas.drawBitmap(engine_check, 18*width/1000, 77*height/600, null);
					}
				}finally{
					
					// Posting in finally releases the locked canvas even if drawing throws, and
					// only a canvas that was actually locked is posted.
					if(canvas != null)
						mHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}
}
