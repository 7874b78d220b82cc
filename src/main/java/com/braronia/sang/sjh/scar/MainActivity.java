/*
 * Shows a home screen painted by a background thread on a SurfaceView: six menu icons on a dial
 * that the user turns by dragging, plus a clock, a weather icon with temperature, and Bluetooth,
 * GPS and OBD status icons. onCreate stores fixed preferences, asks for Bluetooth and GPS, copies
 * a database asset and starts BackgroundService. onResume binds to the service so the drawing
 * thread can read weather and OBD state through mSender. Drag angles pass from the touch handler
 * to the drawing thread in shared fields under the holder lock, and a short tap on an icon starts
 * the activity at the same index in cls.
 */
package com.braronia.sang.sjh.scar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("ClickableViewAccessibility")
@SuppressWarnings("unused")
public class MainActivity extends Activity {
	CustomSurfaceView csv;
	AlertDialog ad;
	ArrayList<MainMenuItem> items;
	/**
	 * Decoded in the GameThread constructor, so each new drawing thread replaces these references.
	 */
	Bitmap bg, circle, bluetooth_off, bluetooth_on, bluetooth, gps_off, gps_on, gps, obd_off, obd_on, obd;
	LocationManager locman;

	Intent mService;
    static final int REQUEST_ENABLE_BT = 0;
	/**
	 * The activity started by a tap on menu item i. The order must match bmpRes and bmpRes_pressed
	 * in GameThread, because onTouch indexes cls by the item's list position.
	 */
	Class<?> cls[] = {DoorLock.class, InfoScreen1.class, CheckMyCar1.class, RoadManager.class, CarNote4_0.class, Setting.class};
	
    /**
     * Set when the service binding completes. The drawing thread reads weather and OBD state
     * through it and skips those reads while it is null.
     */
    BackgroundService.CmdSender mSender;
    /**
     * weatherResIndex indexes weatherImgs, so it must stay in 0..8.
     */
    public int weatherResIndex;
    public String temp;
    
    /**
     * Filled on the drawing thread's first frame. Its nine slots match the nine entries of
     * weatherRes.
     */
    Bitmap[] weatherImgs = new Bitmap[9];

	/**
	 * These defaults are drawn until the bound service supplies weather data.
	 */
	public MainActivity()
	{
		weatherResIndex = 0;
		temp = "0.0℃";
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		csv = new CustomSurfaceView(getApplicationContext());
		setContentView(csv);
		
		// An uncaught exception on any thread stops the background service before the process is
		// killed.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.d("My TAG",thread+" throws exception: "+ex);
				if(mService != null)
					stopService(mService);
				android.os.Process.killProcess(android.os.Process.myPid());				
			}
		});

		// These values are overwritten on every launch. commit writes them synchronously before
		// the code goes on.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putString("msg_collision", "충격 감지");
		editor.putString("msg_sinking", "전복 감지");
		editor.putBoolean("pref_elm327", false);			
		
		editor.commit();

		items = new ArrayList<MainMenuItem>();

		// The answer arrives in onActivityResult, which finishes the activity if Bluetooth stays
		// off.
		if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		
		locman = (LocationManager)getSystemService(LOCATION_SERVICE);
		// The dialog cannot be dismissed with back. Yes opens the system location settings and No
		// only closes the dialog; the GPS icon then shows off until the provider is enabled.
		if(!locman.isProviderEnabled("gps") ){
			ad = new AlertDialog.Builder(this)
            .setMessage(R.string.gps_disabled_message)
            .setCancelable(false)
            .setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {  
                	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                	startActivity(intent);  
                }
            })
            .setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).create();
			ad.show();
		}

		// Copies the DTC database asset on every launch, before the service starts.
		doCopyDB2();
		
		// The service is started, not only bound, so it keeps running across the bind in onResume
		// and the unbind in onPause. onBackPressed and the crash handler stop it.
		mService = new Intent(MainActivity.this, BackgroundService.class);
		startService(mService);
	}

	/**
	 * Copies the asset scar3_kpl.db into a databases directory under the path built from the files
	 * directory and the package name. The buffer is sized from available() and filled by a single
	 * read, then written out. Any exception is printed and swallowed, and the method returns
	 * normally.
	 */
	public void doCopyDB()
	{
		File f = new File(getFilesDir().getPath() + getPackageName() + "/databases");
		f.mkdirs();
		File outfile = new File(f,"scar3_kpl.db");
 
		InputStream is = null;
		OutputStream os = null;
 
		try{
		    is = getAssets().open("scar3_kpl.db");
		    int size = is.available();
		    byte[] buffer = new byte[size];
		    
		    outfile.createNewFile();
		    os = new FileOutputStream(outfile);
		    is.read(buffer);
		    os.write(buffer);
		 
		    is.close();
		    os.close();
		    
		}catch(Exception e){
		    e.printStackTrace();
		}finally {
		    try {
		        if(is != null) is.close();
		        if(os != null) os.close();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}		
	}
	
	/**
	 * Uses the same copy steps as doCopyDB, for the asset dtc_code.db. The output stream truncates
	 * an existing file before the write.
	 */
	public void doCopyDB2()
	{
		File f = new File(getFilesDir().getPath() + getPackageName() + "/databases");
		f.mkdirs();
		File outfile = new File(f,"dtc_code.db");
 
		InputStream is = null;
		OutputStream os = null;
 
		try{
		    is = getAssets().open("dtc_code.db");
		    int size = is.available();
		    byte[] buffer = new byte[size];
		    
		    outfile.createNewFile();
		    os = new FileOutputStream(outfile);
		    is.read(buffer);
		    os.write(buffer);
		 
		    is.close();
		    os.close();
		    
		}catch(Exception e){
		    e.printStackTrace();
		}finally {
		    try {
		        if(is != null) is.close();
		        if(os != null) os.close();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Binding in onResume and unbinding in onPause keep the two calls paired for every visible
		// period.
		Intent mIntent = new Intent(MainActivity.this, BackgroundService.class);		
		bindService(mIntent, conn, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		unbindService(conn);
	}
	
	@Override
	protected void onDestroy() {
		// Closes the GPS dialog if it was shown, so its window does not outlive the activity.
		if(ad != null)
			ad.dismiss();
		
		// Releases the normal and pressed bitmaps of every menu item built by the drawing thread.
		for(int i=0; i<items.size(); i++){
			if(items.get(i).bmp != null){
				items.get(i).bmp.recycle();
			}
			if(items.get(i).bmp_pressed != null){
				items.get(i).bmp_pressed.recycle();
			}
		}
		
		for(int i = 0; i < weatherImgs.length; i++){
			if(weatherImgs[i] != null){
				weatherImgs[i].recycle();
			}
		}
		
		bg.recycle();
		circle.recycle();
		bluetooth_off.recycle();
		bluetooth_on.recycle();
		gps_off.recycle();
		gps_on.recycle();
		obd_off.recycle();
		obd_on.recycle();
		
		// bluetooth, gps and obd refer to the on/off bitmaps already recycled above; they are
		// null if the activity ends before the first frame.
		if(bluetooth != null) bluetooth.recycle();
		if(gps != null) gps.recycle();
		if(obd != null) obd.recycle();
			
		super.onDestroy();
	}
	
	ServiceConnection conn = new ServiceConnection() {
		
	   // Service를 호출하고 자동으로 실행되는 부분
	   public void onServiceConnected(ComponentName name, IBinder service) {
		   // The binder returned by BackgroundService is cast to CmdSender. From then on, the
		   // drawing thread reads weather and OBD state through it.
		   mSender = (BackgroundService.CmdSender)service;
	   }
	   // 서비스가 죽었을 때
	   public void onServiceDisconnected(ComponentName name) {}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Bluetooth request is handled. Refusing it ends this screen with a short
        // message.
        if (requestCode == REQUEST_ENABLE_BT) {
            // When the request to enable Bluetooth returns
            if (resultCode != RESULT_OK) {
                // User did not enable Bluetooth or an error occurred
                Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
		
	}

	@Override
	public void onBackPressed() {
		// Back stops the service, removes its Bluetooth status notification, hides and finishes
		// the task, waits 900 ms on this thread, and then kills the process.
		stopService(mService);
		NotificationManager notificationManager = 

		    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(BackgroundService.NOTIFICATION_BT_STATUS);

		this.moveTaskToBack(true);
		this.finish();

		try { Thread.sleep(900); } catch (InterruptedException e) { e.printStackTrace(); }
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Draws the home screen through GameThread and turns touches into dial rotation (onTouchEvent)
	 * and menu launches (onTouch). onTouch returns false, so the view's onTouchEvent also receives
	 * every event after it.
	 */
	public class CustomSurfaceView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener
	{
		SurfaceHolder mHolder;
		GameThread mThread;
		Context mContext;
		/**
		 * circleRadius is the inner edge of the drag ring. radius is the distance from (centerX,
		 * centerY) to each icon's centre. All of these are set on the first frame.
		 */
		float circleRadius, radius;
		int width, height;
		float centerX, centerY;
		/**
		 * totalDegree holds rotation committed by finished drags, and degree holds the rotation of
		 * the drag in progress. The drawing thread sums them and clamps the result to 0..60.
		 */
		double totalDegree = 0;
		double degree = 0;
		/**
		 * pt2 is the anchor where the current drag started, and pt1 is the latest point. firstMove
		 * makes the next move reset the anchor.
		 */
		fPoint pt1, pt2;
		boolean firstMove = true;
		/**
		 * Set by the drawing thread once items exist, so onTouch never indexes an empty list.
		 */
		boolean isAfterItemsAdd;
		
		/**
		 * downX and downY hold the press position. startMove and startIndex let the first move
		 * past the tap threshold release the item pressed at down.
		 */
		float downX = 0, downY = 0;
		boolean startMove = true;
		int startIndex = 0;
		
		public CustomSurfaceView(Context context) {
			super(context);
			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			mHolder = holder;
			mContext = context;
			// The thread is created here but started only in surfaceCreated.
			mThread = new GameThread(holder, mContext);
			mThread.setDaemon(true);
			isAfterItemsAdd = false;
			setOnTouchListener(this);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			 	// A Thread can be started only once, so a thread that ended is replaced. It can
			 	// end when the surface was destroyed or when a menu opened. surfaceDestroyed joins
			 	// the old thread, so it has terminated by the time this runs again.
			 	if(mThread.getState() == Thread.State.TERMINATED){
			 		mThread = new GameThread(holder, mContext);
			 		mThread.setDaemon(true);
			 	}
			 	mThread.start();
			 }
			 @Override
			 public void surfaceChanged(SurfaceHolder holder, int format,
			   int width, int height) {
			 }
			 @Override
			 public void surfaceDestroyed(SurfaceHolder holder) {
				 // Clearing runFlag lets the loop finish its current frame and exit. join waits
				 // for that, retrying after interrupts, so nothing draws on the surface after this
				 // returns.
				 mThread.runFlag = false;
				 boolean retry = true;
				 while(retry){
					 try {
						 mThread.join();
						 retry = false;
					  } catch (InterruptedException e) {
					  }
				 }
			 }
			 
			 public boolean onTouchEvent(MotionEvent event)
			 {
				 //circleRadius~willSize/2 영역안에 들어오는지 판별하는 것으로 이 안쪽에있어야만 회전한다.
				 float x = event.getX();
				 float y = event.getY();
				 
				 // The distance from the dial centre decides whether the touch is inside the ring.
				 // Example at width 480: circleRadius is 146, radius is 251, and width*150/600/2
				 // is 60 in integer math, so the ring spans 146 to 311 pixels.
				 double disFromCenter = Math.sqrt((centerX-x)*(centerX-x)+(centerY-y)*(centerY-y));
				 
				 synchronized(mHolder)	// the drawing thread clamps these angles under the same lock
				 {
				 if( disFromCenter > circleRadius && disFromCenter < radius+width*150/600/2 )
				 {
					 switch(event.getAction()){
					 case MotionEvent.ACTION_DOWN:
						 break;
					 // Lifting the finger folds the drag into totalDegree.
					 case MotionEvent.ACTION_UP:  
						 firstMove = true;
						 totalDegree += degree;
						 degree = 0;
						 break;
					 case MotionEvent.ACTION_MOVE:
						 // The first move of a drag becomes the anchor, so that move's own angle
						 // is zero.
						 if(firstMove){
							 pt2 = new fPoint(x, y);
							 firstMove = false;
						 }
						 pt1 = new fPoint(x, y);

						 // det and dot are the cross and dot products of the two touch points,
						 // taken as vectors from the view's top-left corner. atan2 of them gives
						 // the signed angle between the vectors, which is then tripled. Example:
						 // anchor (100,200) and point (110,200) give det 2000 and dot 51000, about
						 // 2.25 degrees, so degree is about 6.7.
						 double det = pt1.x*pt2.y - pt2.x*pt1.y;
						 double dot = pt2.x*pt1.x + pt2.y*pt1.y;

						 degree = Math.atan2(det, dot)*180/Math.PI * 3;
						 break;
					 }
				 } else {
					 	firstMove = true;
						 totalDegree += degree;
						 degree = 0;						 
				 }
				 }
				 
				 return true;
			 }

			 public boolean onTouch(View v, MotionEvent event) 
			 {
				 // Touches are ignored until the drawing thread has built the items.
				 if(mThread != null && isAfterItemsAdd) {
					 float x = event.getX();
					 float y = event.getY();
					 switch(event.getAction()){
					 // Marks the item under the finger as pressed and clears the rest. If no item
					 // is hit, startIndex keeps its old value.
					 case MotionEvent.ACTION_DOWN:
						 downX = x;
						 downY = y;
						 //down이다 아이템 다움+스타트 아이템 인덱스 설정
						 for(int i=0; i < items.size(); i++){
							 MainMenuItem item = items.get(i);
							 if(item.rect.contains(x,y)){
								 startIndex = i;
								 item.isDown = true;
							 } else {
								 item.isDown = false;
							 }							 
						 }
						 startMove = true;   //down 최초
						 break;
					 case MotionEvent.ACTION_UP: //문 열어야함
						 // A launch needs three things: the item is still pressed, the finger is
						 // still over it, and it has travelled less than width*15/480 pixels since
						 // the press, which is 15 at width 480. The drawing thread is stopped
						 // before the new screen opens, and the break leaves the loop after the
						 // first launch.
						 for(int i=0; i < items.size(); i++){
							 MainMenuItem item = items.get(i);
							 if(item.isDown && item.rect.contains(x,y)){
								 boolean afterAction = false;
								 if( width*15/480.0f > Math.sqrt((x-downX)*(x-downX)+(y-downY)*(y-downY)) ){
									 afterAction = true;
									 								 
								 }
								 if(afterAction){
									 mThread.runFlag = false;
									 Intent in = new Intent(MainActivity.this, cls[i]);
									 startActivity(in);
									 break;	 									 
								 } 							 
							 }
							 item.isDown = false;
						 }
						 break;
					 // Once the finger travels past the tap threshold, the pressed item is
					 // released, so the drag only turns the dial.
					 case MotionEvent.ACTION_MOVE:
						 //move면서 무빙안한상태(무빙 최초) > 문 안열어야함
						 if(startMove && width*15/480.0f < Math.sqrt((x-downX)*(x-downX)+(y-downY)*(y-downY)) ){	
							 items.get(startIndex).isDown = false;
							 startMove = false;
						 }
						 break;
					 }
				 }
				 // Returning false passes the event on to onTouchEvent for rotation.
				 return false;
			 }			 
			 
			 /**
			  * Draws one frame per pass of the loop while runFlag is set. The first frame also
			  * computes the layout from the canvas size and builds the menu items, which is why
			  * onTouch waits for isAfterItemsAdd.
			  */
			 class GameThread extends Thread {
			  SurfaceHolder mHolder;
			  Context mContext;
			  boolean firstRun;
			  /**
			   * Declared volatile so that a false written from the UI thread is seen by the loop.
			   */
			  volatile boolean runFlag;
			  /**
			   * The icon order must match cls in MainActivity. The pressed set uses the same
			   * order.
			   */
			  int[] bmpRes = {R.drawable.main10_doorlock, R.drawable.main01_information, R.drawable.main02_check, R.drawable.main03_road
					  ,R.drawable.chagyebu, R.drawable.main08_setting};
			  
			  int[] bmpRes_pressed = {R.drawable.main10_doorlock_pressed, R.drawable.main01_information_pressed, R.drawable.main02_check_pressed, R.drawable.main03_road_pressed
						,R.drawable.chagyebu_pressed, R.drawable.main08_setting_pressed};
			  
			  int[] weatherRes={R.drawable.weather01, R.drawable.weather02, R.drawable.weather03, R.drawable.weather04
					  ,R.drawable.weather05, R.drawable.weather06, R.drawable.weather07, R.drawable.weather08
					  ,R.drawable.weather09};
			  
			  RectF rectBg, rectCircle, weatherRect; 
			  RectF bluetooth_rect, gps_rect, obd_rect;
			  Paint timeTextPaint, degreeTextPaint;
			  float timeX, timeY, tempX, tempY; 
			  Calendar cal;
			  BitmapFactory.Options options;
			  
			  Bundle b = new Bundle();
			 
			  int smallIconSize;
			 
			/**
			 * Decodes the shared background, dial and status bitmaps into the activity's fields,
			 * replacing those of any earlier thread. setFocusable here acts on the enclosing view.
			 */
			public GameThread(SurfaceHolder holder, Context context) {
				mHolder = holder;
				mContext = context;
				firstRun = true;
				runFlag = true;
				
				options = new BitmapFactory.Options();
				options.inSampleSize = 2;			

				Resources res = getResources();
				bg = BitmapFactory.decodeResource(res, R.drawable.bg_scar);
				circle = BitmapFactory.decodeResource(res, R.drawable.circle_test);
				bluetooth_off = BitmapFactory.decodeResource(res, R.drawable.bluetooth_off);
				bluetooth_on = BitmapFactory.decodeResource(res, R.drawable.bluetooth_on);
				gps_off = BitmapFactory.decodeResource(res, R.drawable.gps_off);
				gps_on = BitmapFactory.decodeResource(res, R.drawable.gps_on);
				obd_off = BitmapFactory.decodeResource(res, R.drawable.obd_off);
				obd_on = BitmapFactory.decodeResource(res, R.drawable.obd_on);
								
				setFocusable(true);
			 }
			 public void run(){
			  while(runFlag)
			  {
			   // lockCanvas can return null while the surface is unavailable. The loop then tries
			   // again without drawing.
			   Canvas canvas = mHolder.lockCanvas();
			   if(canvas != null)
			   {
			    try{
			     // The lock is held for the whole frame, so a touch handled in onTouchEvent waits
			     // until the frame is drawn.
			     synchronized(mHolder){
			      int i;
			      
			      if(firstRun){
			    	  // Layout is expressed as fractions of the canvas. Example at 480x800: the
			    	  // centre is (408, 645.2), circleRadius is 146 and radius is 251. The status
			    	  // icons are 40 pixels wide at x 16, 64 and 112, with y 128.
			    	  width = canvas.getWidth();
			    	  height = canvas.getHeight();
			    	  centerX = width*510/600.0f;
			    	  centerY = height*806.5f/1000.0f;
			    	  circleRadius = width*365/600/2.0f;
			    	  radius = circleRadius + width*105/480.0f;
			    	  
			    	  timeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			    	  timeTextPaint.setARGB(255, 205, 207, 208);
			    	  timeTextPaint.setTextSize(width*67.5f/480.0f);
			    	  timeTextPaint.setTextAlign(Paint.Align.CENTER);
			    	  timeTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
			    	  
			    	  degreeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			    	  degreeTextPaint.setARGB(255, 205, 207, 208);
			    	  degreeTextPaint.setTextSize(width*33/480.0f);
			    	  degreeTextPaint.setTextAlign(Paint.Align.CENTER);
			    	  degreeTextPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));
			    	  
			    	  smallIconSize = width*50/600;
			    	  
			    	  bluetooth = bluetooth_off;
			    	  gps = gps_off;
			    	  obd = obd_off;
					  
			    	  for(i = 0 ; i < weatherImgs.length ; i++){
			    		  weatherImgs[i] = BitmapFactory.decodeResource(getResources(), weatherRes[i]);
			    	  }
			    	  
			    	  // a thread started again after another screen builds the items anew
			    	  items.clear();
			    	  for(i = 0; i < bmpRes.length; i++){
			    		Bitmap itemBmp = BitmapFactory.decodeResource(getResources(), bmpRes[i]);
			    		Bitmap itemBmp_pressed = BitmapFactory.decodeResource(getResources(), bmpRes_pressed[i]);
			    		// Item i starts at 360 - i*30 degrees, giving 360, 330, 300, 270, 240 and
			    		// 210, measured clockwise from straight up.
			    		MainMenuItem item = new MainMenuItem(itemBmp, itemBmp_pressed, width, height, 360 - i*30);
			    	  	items.add(item);
			    	  }
			    	  
			    	  isAfterItemsAdd = true;
			    	  
			    	  rectBg = new RectF(0, 0, width, height);
			    	  rectCircle = new RectF(centerX - circleRadius, centerY - circleRadius, centerX - circleRadius + circleRadius*2, centerY - circleRadius + circleRadius*2); 
			    	  weatherRect = new RectF(width*410/600.0f, height*645/1000.0f, width*410/600.0f + width*120/480.0f, height*645/1000.0f + width*120/480.0f);
			    	  bluetooth_rect = new RectF(width*20/600.0f, height*160/1000.0f, width*20/600.0f + smallIconSize, height*160/1000.0f + smallIconSize);
			    	  gps_rect = new RectF(width*80/600.0f, height*160/1000.0f, width*80/600.0f + smallIconSize, height*160/1000.0f + smallIconSize);
			    	  obd_rect = new RectF(width*140/600.0f, height*160/1000.0f, width*140/600.0f + smallIconSize, height*160/1000.0f + smallIconSize);
			    	  
			    	  // At 480x800 this puts the temperature at (432, 657.2) and the clock at
			    	  // about (386.6, 724.7).
			    	  tempX = width*90/100;
			    	  tempY = centerY +  height *15/1000;
			    	  timeX = width - (width - (centerX - circleRadius))*3.0f/7.0f;
			    	  timeY = centerY + timeTextPaint.getTextSize() + height*15/1000;
			    	  
			    	  firstRun = false;
			      }
			      
			      // 서비스에서 날씨 정보를 가져온다
			      if(mSender!=null)
			      {
				      // The bundle's weatherResIndex indexes weatherImgs, so it must lie in 0..8.
				      b = mSender.getWeather();
				      weatherResIndex = b.getInt("weatherResIndex");
				      temp = b.getString("temp");		      
			      }
			      
			      canvas.drawBitmap(bg, null, rectBg,null);
			      canvas.drawBitmap(circle, null, rectCircle, null);
			      
			      canvas.drawBitmap(weatherImgs[weatherResIndex], null, weatherRect, null);
			      canvas.drawText(temp, tempX, tempY, degreeTextPaint);
			      cal = Calendar.getInstance();
			      String min;
			      
			      // Minutes are zero-padded and hours are not, so the clock shows 9:05 rather than
			      // 09:05.
			      if(cal.get(Calendar.MINUTE) < 10){
			    	  min = "0" + cal.get(Calendar.MINUTE);
			      } else {
			    	  min = cal.get(Calendar.MINUTE) + "";
			      }
			      String time = cal.get(Calendar.HOUR_OF_DAY) + ":" + min;
			      canvas.drawText(time, timeX, timeY, timeTextPaint);
			      
			      // Rotation is clamped to 0..60 degrees. A negative sum resets everything to 0,
			      // and a sum above 60 stops at 60. In both cases pt2 moves to pt1, so the rest of
			      // the drag is measured from where the finger is now. Example: totalDegree 50 and
			      // degree 15 give 65, which becomes 60.
			      double totalAdd = (totalDegree + degree)%360;
			      if(totalAdd < 0){
			    	  totalAdd = totalDegree = degree = 0;
			    	  pt2 = pt1;
			      }
			      if(totalAdd > 60){
			    	  totalAdd = totalDegree = 60;
			    	  degree = 0;
			    	  pt2 = pt1;
			      }
			      
			      for(i = 0; i < bmpRes.length; i++){
			    	  MainMenuItem item = items.get(i);
			    	  double totalAngle = item.angle + totalAdd;

			    	  // Places each icon's centre on a circle of radius around the dial centre and
			    	  // resets its rect every frame, so onTouch tests hits against the positions
			    	  // last drawn. Example at width 480 with no rotation: item 0 at 360 degrees
			    	  // gets left 348 and top 334.2, as a 120-pixel square.
			    	  float menuLeft = centerX + radius * (float)Math.sin(Math.PI*totalAngle/180) - width*150/600/2.0f;
			    	  float menuTop = centerY - radius * (float)Math.cos(Math.PI*totalAngle/180) - width*150/600/2.0f;
			    	  item.rect.set(menuLeft, menuTop, menuLeft + width*150/600.0f, menuTop + width*150/600.0f);	    	  
			    	  
			    	  if(item.isDown){
			    		  canvas.drawBitmap(item.bmp_pressed, null, item.rect, null);
			    	  } else {  
			    		  canvas.drawBitmap(item.bmp, null, item.rect, null);
			    	  }
			      }
			      
			      // Status icons are polled every frame. The OBD icon keeps its last state while
			      // the service is unbound.
			      if(BluetoothAdapter.getDefaultAdapter().isEnabled()){
			    	  bluetooth = bluetooth_on;
			      	}else{
			      		bluetooth = bluetooth_off;
			      	}
			      
			      if(locman.isProviderEnabled("gps")){
			    	  gps = gps_on;
			    	} else {
			      		gps = gps_off;
			    	}
			      
					if(mSender != null) {
						if(mSender.isObdConnected()){
							obd = obd_on;
						} else {
							obd = obd_off;
						}
					}
			      
			      canvas.drawBitmap(bluetooth, null, bluetooth_rect, null);
			      canvas.drawBitmap(gps, null, gps_rect, null);
			      canvas.drawBitmap(obd, null, obd_rect, null);
			     }
			    }finally{
			     // Posts the canvas even if drawing threw, so the surface is not left locked.
			     if(canvas!= null)
			      mHolder.unlockCanvasAndPost(canvas);
			    }
			   }
			  }
			 }
			}

		/**
		 * Holds a touch position used for the drag angle.
		 */
		class fPoint
		{
			float x, y;
			
			fPoint(float x, float y)
			{
				this.x = x;
				this.y = y;
			}
		}
	}
	
}
