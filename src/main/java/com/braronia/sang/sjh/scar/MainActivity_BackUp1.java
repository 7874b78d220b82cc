/*
 * Draws a car-dashboard home screen on a SurfaceView from a background render thread: a rotatable
 * arc of six menu icons around a circle, plus clock, temperature, weather icon and Bluetooth, GPS
 * and OBD status icons. The activity starts and binds BackgroundService, whose binder is polled
 * each frame for OBD state, and copies a bundled database asset into the databases directory.
 * UI-thread touch handlers and the render loop share the rotation angles, pressed flags and item
 * list under the surface holder's lock. A tap opens the screen at the icon's index in cls; a drag
 * along the ring rotates the arc within 0 to 60 degrees.
 */
package com.braronia.sang.sjh.scar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity_BackUp1 extends Activity {

	private static final String TAG = "MainActivity";
	private static final boolean D = true;
	/**
	 * Request code for the Bluetooth-enable prompt; onActivityResult matches on it to decide
	 * between starting the service and closing.
	 */
	final static int REQUEST_ENABLE_BT = 0;
	CustomSurfaceView csv;
	ArrayList<MainMenuItem> items;
	/**
	 * Start intent for BackgroundService; it stays null until Bluetooth is confirmed on, which is
	 * why onDestroy checks it before stopping the service.
	 */
	Intent mService;
	LocationManager locman;
	/**
	 * Binder from BackgroundService, set in onServiceConnected; the render thread reads it to pick
	 * the OBD icon, so it is null until the bind completes.
	 */
	BackgroundService.CmdSender mSender;

	// Intent(this,Class[i]),
	Class<?> cls[] = { DoorLock.class, InfoScreen1.class, CheckMyCar1.class, RoadManager.class,
			Setting.class, CarNote4_0.class ,
			CarNote1.class,CarNote2.class, CarNote3.class };

	double latPoint = 0.0, lngPoint = 0.0;
	/**
	 * Index into GameThread.weatherRes, so it must stay within 0 to 8; it is read only when a
	 * render thread lays out its first frame.
	 */
	int weatherResIndex = 0;
	/**
	 * Read by the render thread on every frame; setTemp replaces the whole string, so a new value
	 * shows on the next frame.
	 */
	String temp = "0℃";

	/**
	 * Rounds to one decimal and appends the Celsius sign, e.g. 23.46 becomes "23.5℃".
	 */
	void setTemp(double temp) {
		this.temp = String.format("%.1f℃", temp);
	}
	
	void setWeatherResIndex(int index)
	{
		// The weather bitmap is decoded once per render thread, so a new index takes effect only
		// after the surface is recreated.
		weatherResIndex=index;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view is built on the application context; items is filled later by the render thread
		// on its first frame.
		csv = new CustomSurfaceView(this.getApplicationContext());
		setContentView(csv);
		items = new ArrayList<MainMenuItem>();

		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// With Bluetooth off the service is not started here; onActivityResult starts it once the
		// user agrees, or closes the activity.
		if (!btAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		} else {
			mService = new Intent(this, BackgroundService.class);
			startService(mService);
		}

		locman = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		if (!locman.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			AlertDialog.Builder gpsbuilder = new AlertDialog.Builder(this);
			// The dialog cannot be dismissed by back or outside taps; "Yes" opens the system
			// location settings, "No" only closes it, and the GPS icon keeps showing off.
			gpsbuilder.setMessage(R.string.gps_disabled_message).setCancelable(false).setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							final Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
			final AlertDialog alert = gpsbuilder.create();
			alert.show();
		}

        // BIND_AUTO_CREATE creates the service for the binding even when startService was not
        // called above; conn receives the binder and onDestroy unbinds it.
        bindService(new Intent(this, BackgroundService.class), conn, Context.BIND_AUTO_CREATE);
        // Runs on every create, so the bundled database is copied again each launch.
        doCopyDB();
	}

	ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG,"on service");
			// Only stores the binder; disconnection leaves mSender unchanged.
			mSender = (BackgroundService.CmdSender)service;
		}
	};
	
    // Copies the bundled database from assets into the app's databases directory.
    public void doCopyDB()
    {
    	File path = new File("/data/data/"+getPackageName()+"/databases");
    	// mkdirs does nothing when the directory already exists.
    	path.mkdirs();
    	File outfile = new File(path,"scar3_kpl.db");
    	
    	InputStream myInput = null;
    	OutputStream myOutput = null;
    	try
    	{
    		myInput = getAssets().open("scar3_kpl.db");
        	int size = myInput.available();
        	// createNewFile returns false without error for an existing file, and FileOutputStream
        	// then truncates it, so each copy replaces the previous one.
        	outfile.createNewFile();
        	myOutput = new FileOutputStream(outfile);
        	
        	// The whole asset is read into one buffer sized by available() and written in a single
        	// call.
        	byte[] buffer = new byte[size];
        	myInput.read(buffer);
        	myOutput.write(buffer);
        	
        	myInput.close();
        	myOutput.close();
    	}
    	catch(Exception e)
    	{
    		// Failures are only logged; the activity goes on with whatever the databases directory
    		// already holds.
    		e.printStackTrace();
    	}
    	finally
    	{
    		try
    		{
    			// Closing here covers the path where an exception skipped the closes inside the
    			// try block.
    			if(myInput != null) myInput.close();
    			if(myOutput != null) myOutput.close();
    		}
    		catch(IOException e)
    		{
    			e.printStackTrace();
    		}
    	}
    }
	@Override
	protected void onDestroy() {
		// Frees the native pixel memory of each menu item's normal and pressed bitmaps built by
		// the render thread.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).bmp != null)
				items.get(i).bmp.recycle();
			if (items.get(i).bmp_pressed != null)
				items.get(i).bmp_pressed.recycle();
		}
		// mService is null when Bluetooth was never enabled, so only a started service is stopped.
		if (mService != null)
			stopService(mService);
		unbindService(conn);
		NotificationManager notificationManager = (NotificationManager) getSystemService(
				android.content.Context.NOTIFICATION_SERVICE);
		// Clears any notification shown under the service's Bluetooth-status ID so it does not
		// remain after the screen closes.
		notificationManager.cancel(BackgroundService.NOTIFICATION_BT_STATUS);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only REQUEST_ENABLE_BT is handled; other request codes cause no action.
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				mService = new Intent(this, BackgroundService.class);
				startService(mService);
			} else {
				// User did not enable Bluetooth or an error occurred
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
				// Declining Bluetooth ends the screen, since the service is started only with
				// Bluetooth on.
				finish();
			}
		}
	}

	// 현재주소 json파일 받아오는 부분 ↓↓↓↓↓↓↓↓
	public String readJson(double x, double y) {
		// Sends x as xPos and y as yPos, each with seven decimals (127.0 becomes 127.0000000), and
		// returns the body with line breaks dropped. A non-200 status or an I/O error yields an
		// empty string or the part read so far. The request blocks the calling thread.
		StringBuilder builder = new StringBuilder();
		// A new client per call; its connection manager is shut down in finally whatever the
		// outcome.
		HttpClient client = new DefaultHttpClient();

		HttpGet get = new HttpGet(String.format("http://map.naver.com/common2/getRegionByPosition.nhn?xPos=%.7f&yPos=%.7f", x, y));
		try{
			HttpResponse response = client.execute(get);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
			} else { Log.e(MainActivity_BackUp1.class.toString(), "Failed to download file"); }
		} catch (ClientProtocolException e) { e.printStackTrace(); } 
		catch (IOException e) { e.printStackTrace();}
		finally { client.getConnectionManager().shutdown(); }
		
		return builder.toString();
	}
	// ↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑ 현재주소 json파일 받아오는 부분

	public class CustomSurfaceView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
		public static final String TAG = "CustomSurfaceView";
		public static final boolean D = true;
		GameThread mThread;
		int width, height;
		SurfaceHolder mHolder;
		/**
		 * Set by the render thread once items is rebuilt; onTouch ignores input until then, so it
		 * never indexes an empty list.
		 */
		boolean isAfterListAdd;
		Context mContext;
		/**
		 * Committed arc rotation in degrees; degree holds the extra from the drag in progress, and
		 * the render thread draws their sum clamped to 0..60.
		 */
		double totalDegree = 0;
		double degree = 0;
		boolean firstMove = true;
		float downX = 0, downY = 0;
		/**
		 * Stays true until the finger passes the tap threshold, so the pressed item is cleared
		 * once per drag.
		 */
		boolean startMove = true;
		int startIndex = 0;
		/**
		 * These layout values are set by the render thread on its first frame and read by
		 * onTouchEvent.
		 */
		float centerX;
		float centerY;
		float circleRadius;
		float radius;
		/**
		 * pt1 is the current drag point and pt2 the reference point, both in view coordinates.
		 */
		fPoint pt1;
		fPoint pt2;

		public CustomSurfaceView(Context context) {
			super(context);
			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			mHolder = holder;
			mContext = context;
			isAfterListAdd = false;
			this.setOnTouchListener(this);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// An older thread is only asked to stop, not joined; the new thread rebuilds layout
			// and items on its first frame.
			if (mThread != null) {
				mThread.runFlag = false;
			}
			mThread = new GameThread(holder, mContext);
			mThread.start();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			boolean retry = true;
			// The render thread must finish before the surface goes away; an interrupted join is
			// retried until the thread has ended.
			mThread.runFlag = false;
			while (retry) {
				try {
					mThread.join();
					retry = false;
				} catch (InterruptedException e) {

				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			// Because onTouch returns false, each event also reaches this method, after the
			// listener.
			if (mThread != null) {

				float x = e.getX();
				float y = e.getY();
				double distance = Math.sqrt((centerX - x) * (centerX - x) + (centerY - y) * (centerY - y));
				synchronized (mHolder) { // the render thread clamps these angles under the same lock
				// Only the ring band counts: at width 600, circleRadius is 182.5, radius 313.75
				// and half an icon 75, so drags between 182.5 and 388.75 px from the centre
				// rotate; leaving the band commits the rotation as a finger-up would.
				if (distance > circleRadius && distance < radius + (width * 150 / 600) / 2) {
					switch (e.getAction()) {
					case MotionEvent.ACTION_MOVE:

						if (firstMove) {
							pt2 = new fPoint(x, y);
							firstMove = false;
						}

						pt1 = new fPoint(x, y);
						// Cross and dot products of the two points as vectors from the view's
						// top-left corner give, through atan2, the signed angle between them; it
						// is turned into degrees and tripled, and kept in degree until committed.
						double cross = pt1.x * pt2.y - pt2.x * pt1.y;
						double dot = pt2.x * pt1.x + pt2.y * pt1.y;
						double rad = Math.atan2(cross, dot);
						degree = rad * 180.0 / Math.PI * 3;

						break;
					case MotionEvent.ACTION_UP:
						firstMove = true;
						totalDegree += degree;
						degree = 0;
						break;
					}
				} else {
					firstMove = true;
					totalDegree += degree;
					degree = 0;

				}
				}
			}

			return true;
		}

		// Call back when touched
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			float x, y;
			synchronized (mHolder) {

				if (mThread != null && isAfterListAdd) {
					x = e.getX();
					y = e.getY();
					switch (e.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Marks only the item under the finger as pressed and keeps its index for
						// the drag check.
						downX = x;
						downY = y;
						for (int i = 0; i < items.size(); i++) {
							MainMenuItem m = items.get(i);
							if (m.rect.contains(x, y)) {
								startIndex = i;
								m.isDown = true;
							} else {
								m.isDown = false;
							}
						}
						startMove = true;

						break;
					case MotionEvent.ACTION_MOVE:
						// if dragged,
						// and moved distance is longer than width*15/480.0f,
						if (startMove && width * 15 / 480.0f < Math.sqrt((x - downX) * (x - downX) + (y - downY) * (y - downY))) {
							
							items.get(startIndex).isDown = false;
							// and remain false until finger was up.
							
							startMove = false;
						}
						break;
					case MotionEvent.ACTION_UP:
						// A release is a tap on item i only if it is still pressed, the finger is
						// inside its rectangle and the total move stays under the threshold.
						for (int i = 0; i < items.size(); i++) {
							MainMenuItem m = items.get(i);
							// if this item is still down and
							// this item still includes up-point,
							if (m.isDown && m.rect.contains(x, y)){
								
								// if it was not dragged,
								boolean isClicked = false;
								// if moved distance is shorter than width*15/480.0f,
								if (width * 15 / 480.0f > Math.sqrt((x - downX) * (x - downX) + (y - downY) * (y - downY))) {
									// it was just clicked.
									isClicked = true;
								}
								
								if (isClicked) {
									// Stops the render loop before opening cls[i]; items and cls
									// share indices, so with six items only cls[0] to cls[5] are
									// reached. The loop exits here, so this item and later ones
									// keep their pressed flags until the list is rebuilt.
									mThread.runFlag = false;
									Intent in = new Intent(MainActivity_BackUp1.this, cls[i]);
									startActivity(in);
									break;
								}
							}
							m.isDown = false;
						}

						break;
					}

				}
				// Returning false hands the same event on to onTouchEvent, which handles rotation.
				return false;
			}
		}

		/**
		 * Render loop: each pass locks the canvas, lays everything out on the first pass, draws
		 * background, circle, weather, temperature, time, the six icons at the current rotation
		 * and three status icons, then posts the frame. Passes run back to back with no delay.
		 */
		class GameThread extends Thread {

			SurfaceHolder mHolder;
			Context mContext;
			boolean firstRun;
			/**
			 * Written from the UI thread and checked once per frame, so the loop ends after the
			 * frame in progress.
			 */
			volatile boolean runFlag;
			BitmapFactory.Options options;
			Rect rectBg;
			RectF rectCircle;
			Bitmap bg, circle;
			Bitmap bluetooth_off, bluetooth_on;
			Bitmap gps_off, gps_on;
			Bitmap obd_off, obd_on;
			Bitmap bluetooth, gps, obd;
			Rect bluetooth_rect, gps_rect, obd_rect;

			Bitmap weather;
			Rect weatherRect;
			int smallIconSize;

			Paint paint, paint2;

			float tempX,tempY;
			float timeX,timeY;

			/**
			 * bmpRes and bmpRes_pressed are parallel: index i gives item i's normal and pressed
			 * images and the screen cls[i].
			 */
			int[] bmpRes = { R.drawable.main10_doorlock, R.drawable.main01_information, R.drawable.main02_check,
					R.drawable.main03_road, R.drawable.main08_setting, R.drawable.chagyebu };

			int[] bmpRes_pressed = { R.drawable.main10_doorlock_pressed, R.drawable.main01_information_pressed,
					R.drawable.main02_check_pressed, R.drawable.main03_road_pressed, R.drawable.main08_setting_pressed,
					R.drawable.chagyebu_pressed };

			int[] weatherRes = { R.drawable.weather01, R.drawable.weather02, R.drawable.weather03, R.drawable.weather04,
					R.drawable.weather05, R.drawable.weather06, R.drawable.weather07, R.drawable.weather08,R.drawable.weather09 };

			public GameThread(SurfaceHolder holder, Context context) {

				mHolder = holder;
				mContext = context;
				firstRun = true;
				runFlag = true;

				options = new BitmapFactory.Options();
				// Decodes bg and circle at half width and height; both are stretched to their
				// rectangles when drawn.
				options.inSampleSize = 2;
				Resources res = getResources();

				bg = BitmapFactory.decodeResource(res, R.drawable.bg_scar, options);
				circle = BitmapFactory.decodeResource(res, R.drawable.circle_test, options);

				bluetooth_off = BitmapFactory.decodeResource(res, R.drawable.bluetooth_off);
				bluetooth_on = BitmapFactory.decodeResource(res, R.drawable.bluetooth_on);

				gps_off = BitmapFactory.decodeResource(res, R.drawable.gps_off);
				gps_on = BitmapFactory.decodeResource(res, R.drawable.gps_on);

				obd_off = BitmapFactory.decodeResource(res, R.drawable.obd_off);
				obd_on = BitmapFactory.decodeResource(res, R.drawable.obd_on);

				// Thread has no setFocusable, so this calls the enclosing CustomSurfaceView's
				// method.
				setFocusable(true);
			}

			@Override
			public void run() {
				while (runFlag) {
					// lockCanvas can return null when the surface is not available; finally posts
					// only a canvas that was obtained.
					Canvas canvas = mHolder.lockCanvas();
					try {
						synchronized (mHolder) {

							if (firstRun) {
								// width x height of Canvas is set
								width = canvas.getWidth();
								height = canvas.getHeight();
								// At width 600 and height 1000 the centre is (510, 806.5);
								// circleRadius divides 365 by 2.0 for 182.5, and radius adds
								// 131.25 for 313.75.
								centerX = width * 510 / 600.0f;
								centerY = height * 806.5f / 1000.0f;
								circleRadius = width * 365 / 600 / 2.0f;
								radius = circleRadius + width * 105 / 480.0f;

								paint = new Paint(Paint.ANTI_ALIAS_FLAG);
								paint.setARGB(255, 205, 207, 208);
								paint.setTextSize(width * 67.5f / 480.0f);
								paint.setTextAlign(Paint.Align.CENTER);
								paint.setTypeface(Typeface.DEFAULT_BOLD);

								paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
								paint2.setARGB(255, 205, 207, 208);
								paint2.setTextSize(width * 33 / 480.0f);
								paint2.setTextAlign(Paint.Align.CENTER);
								paint2.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));

								smallIconSize = width * 50 / 600;

								bluetooth = bluetooth_off;
								gps = gps_off;
								obd = obd_off;
								
								Bitmap itemBmp;
								Bitmap itemBmp_pressed ;
								MainMenuItem item;
								// Management tabs of bmp are set; a thread started again after
								// another screen builds them anew
								items.clear();
								for (int i = 0; i < bmpRes.length; i++) {
									itemBmp = BitmapFactory.decodeResource(getResources(), bmpRes[i]);
									itemBmp_pressed = BitmapFactory.decodeResource(getResources(), bmpRes_pressed[i]);

									// Angles 360, 330, 300, 270, 240, 210 place the icons every 30
									// degrees from straight up toward the left, so at rotation 0
									// the first icon sits at the top.
									item = new MainMenuItem(itemBmp,itemBmp_pressed , width, height, 360 - i * 30);
									items.add(item);
								}
								
								// Set only after every item exists and while the lock is held, so
								// onTouch sees a full list.
								isAfterListAdd = true;
								rectBg = new Rect(0, 0, width, height);
								rectCircle = new RectF(centerX -circleRadius,centerY -circleRadius,centerX -circleRadius +2*circleRadius,centerY -circleRadius +2*circleRadius);
								
								
								weather = BitmapFactory.decodeResource(getResources(), weatherRes[weatherResIndex]);
								weatherRect = new Rect(width * 410 / 600, height * 645 / 1000, width * 410 / 600 + width * 120 / 480,
										height * 645 / 1000 + width * 120 / 480);
								bluetooth_rect = new Rect(width * 20 / 600, height * 160 / 1000, width * 20 / 600 + smallIconSize,
										height * 160 / 1000 + smallIconSize);
								gps_rect = new Rect(width * 80 / 600, height * 160 / 1000, width * 80 / 600 + smallIconSize,
										height * 160 / 1000 + smallIconSize);
								obd_rect = new Rect(width * 140 / 600, height * 160 / 1000, width * 140 / 600 + smallIconSize,
										height * 160 / 1000 + smallIconSize);

								tempX = width * 90 / 100;
								tempY = centerY + height * 15 / 1000;
								// At width 600 the circle's left edge is 327.5, so timeX = 600 -
								// 272.5 * 3/7 ≈ 483.2.
								timeX =width-(width-(centerX -circleRadius))*3/7.0f;
								timeY = centerY + paint.getTextSize() + height * 15 / 1000;
        

								firstRun = false;
							}
							
							canvas.drawBitmap(bg, null, rectBg, null);
							canvas.drawBitmap(circle, null, rectCircle, null);
							canvas.drawBitmap(weather, null, weatherRect, null);
							canvas.drawText(temp, tempX, tempY, paint2);
							// A new formatter each frame shows the time in 24-hour HH:mm.
							SimpleDateFormat sdfNow = new SimpleDateFormat("HH:mm");
							Date date = new Date(System.currentTimeMillis());
							String currentTime = sdfNow.format(date);
							canvas.drawText(currentTime, timeX, timeY, paint);
							MainMenuItem item;
							
							
							// Java's % keeps the sign: a negative sum resets to 0 and anything
							// above 60 is held at 60. E.g. totalDegree 50 plus degree 20 gives 70,
							// drawn as 60 with totalDegree 60 and degree 0; pt2 = pt1 makes the
							// ongoing drag measure from the current finger point.
							double totalAdd = (totalDegree + degree) % 360;
							if (totalAdd < 0){
								totalAdd = 0;
								totalDegree = 0;
								degree = 0;
								pt2 = pt1;
							}
							if (totalAdd > 60){
								totalAdd = 60;
								totalDegree = 60;
								degree = 0;
								pt2 = pt1;
							}

							// Loop for icons draw
							for (int i = 0; i < bmpRes.length; i++) {
								item = items.get(i);
								double fAngle = item.angle + totalAdd;

								// Angle 0 points straight up and grows clockwise on screen, since
								// y grows downward; a first icon at 360 plus 60 lands up and to
								// the right.
								float resultX = centerX + radius * (float) (Math.sin(Math.PI * fAngle / 180.0));
								float resultY = centerY - radius * (float) (Math.cos(Math.PI * fAngle / 180.0));
								// At width 600 each icon is 150 px square around its point;
								// setRectF stores the box that onTouch hit-tests.
								float halfwidth = (int) (width * 150 / 600 / 2.0f);
								float left = resultX - halfwidth;
								float top = resultY - halfwidth;
								
								
								RectF r = new RectF(left, top, left + (int) (width * 150 / 600.0f), top + (int) (width * 150 / 600.0f));
								item.setRectF(r);
								
								if(item.isDown)
									canvas.drawBitmap(item.bmp_pressed, null, item.rect, null);
								else
									canvas.drawBitmap(item.bmp, null, item.rect, null);
									
								
							}
							
							// Bluetooth and GPS state are polled on every frame.
							if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
								bluetooth = bluetooth_on;
							} else {
								bluetooth = bluetooth_off;
							}

							if (locman.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
								gps = gps_on;
							} else {
								gps = gps_off;
							}

							// Until the service is bound the OBD icon keeps its previous state,
							// off on the first frame.
							if (mSender != null) {
								if (mSender.isObdConnected()) {
									obd = obd_on;
								} else {
									obd = obd_off;
								}
							}
							canvas.drawBitmap(bluetooth, null, bluetooth_rect, null);
							canvas.drawBitmap(gps, null, gps_rect, null);
							canvas.drawBitmap(obd, null, obd_rect, null);

						}
					} finally {
						if (canvas != null) {
							mHolder.unlockCanvasAndPost(canvas);
						}
					}
				}

			}

		}

		class fPoint {
			float x, y;

			fPoint(float x, float y) {
				this.x = x;
				this.y = y;
			}
		};
	}

	@Override
	public void onBackPressed() {
		// Back leaves the app entirely: it stops the service, clears its notification, stops the
		// render loop, finishes and then ends the process.
		stopService(mService);
		NotificationManager notificationManager = (NotificationManager) getSystemService(
				android.content.Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(BackgroundService.NOTIFICATION_BT_STATUS);

		csv.mThread.runFlag = false;
		moveTaskToBack(true);
		super.onBackPressed();
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());

	}

}
