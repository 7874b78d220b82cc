/*
 * Shows one recorded trip on a map. On start it sizes the map and the panel below it from the
 * screen size, then opens RoadManagerDialog so a trip can be picked. onActivityResult reads that
 * trip's rows from table_kpl and fills the date, start-time, duration and average-fuel-economy
 * labels. It then turns each kept GPS row into a coloured PointItem and hands the list to a
 * MyOverlay on the map. redKPL and greenKPL come from Prefs, can be changed from the options menu
 * and set the colour scale; the Handler h trims the zoom after the map has been fitted to the
 * points.
 */
package com.braronia.sang.sjh.scar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RoadManager extends SCarDBMapActivity_KPL {
	/**
	 * Request code for every launch of RoadManagerDialog; onActivityResult only acts on results
	 * that carry this code.
	 */
	private static final int ROAD_REQUEST_CODE_1 = 0;

	MapController mControl;
	MapView mv;
	FrameLayout frame_mv;
	/**
	 * Route points of the trip shown last, rebuilt on each pick and passed to MyOverlay.
	 */
	ArrayList<PointItem> al;
	
	ViewGroup dialog_root;
	TextView tv10, tv11, tv12, tv13;
	TextView tv20, tv21, tv22, tv23;
	
	Prefs myprefs = null;
	/**
	 * Fuel economy (km/L) below which a point is drawn pure red; from greenKPL up a point is pure
	 * green, and halfway between the two it is yellow.
	 */
	float redKPL;
	float greenKPL;
	
	
	
	/**
	 * Caps the map zoom: a message with what 0 lowers the zoom to arg1 only when the map is zoomed
	 * in further, so this step never zooms in on a route fitted by zoomToSpan.
	 */
	Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (mv.getZoomLevel() > msg.arg1) {
					mControl.setZoom(msg.arg1);
				}
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.road_manager);
		
		myprefs = new Prefs(getApplicationContext());
		redKPL = myprefs.getRedKPL();
		greenKPL = myprefs.getGreenKPL();
		
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		
		dialog_root = (ViewGroup) findViewById(R.id.layout_root);
		
		tv10 = (TextView) findViewById(R.id.tv10);
		tv11 = (TextView) findViewById(R.id.tv11);
		tv12 = (TextView) findViewById(R.id.tv12);
		tv13 = (TextView) findViewById(R.id.tv13);
		
		tv20 = (TextView) findViewById(R.id.tv20);
		tv21 = (TextView) findViewById(R.id.tv21);
		tv22 = (TextView) findViewById(R.id.tv22);
		tv23 = (TextView) findViewById(R.id.tv23);
		
		tv10.setPaintFlags(tv10.getPaintFlags()
				| Paint.FAKE_BOLD_TEXT_FLAG);
		tv11.setPaintFlags(tv11.getPaintFlags()
				| Paint.FAKE_BOLD_TEXT_FLAG);
		tv12.setPaintFlags(tv12.getPaintFlags()
				| Paint.FAKE_BOLD_TEXT_FLAG);
		tv13.setPaintFlags(tv13.getPaintFlags()
				| Paint.FAKE_BOLD_TEXT_FLAG);
		
		tv20.setPaintFlags(tv20.getPaintFlags()
				| Paint.FAKE_BOLD_TEXT_FLAG);
		tv21.setPaintFlags(tv21.getPaintFlags()
				| Paint.FAKE_BOLD_TEXT_FLAG);
		tv22.setPaintFlags(tv22.getPaintFlags()
				| Paint.FAKE_BOLD_TEXT_FLAG);
		tv23.setPaintFlags(tv23.getPaintFlags()
				| Paint.FAKE_BOLD_TEXT_FLAG);
		
		tv10.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tv11.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tv12.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tv13.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		
		tv20.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tv21.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tv22.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tv23.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

		
		// width is an int, so width*56/283 is integer division before the result becomes a float;
		// a 720-pixel width gives 40320/283 = 142. The map gets what is left below a top band of
		// 12 percent of the height: for a height of 1280 that is 1280 - (153 + 142) = 985.
		float frameHeight = width*56/283;
		float mvHeight = height - (height*120/1000+frameHeight);
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)mvHeight);
		// The top margin uses float math (153.6, cast to 153) while mvHeight used integer math, so
		// the two can differ by a pixel.
		rp.setMargins(0, (int) (height*120/1000.0f), 0, 0);
	
		frame_mv = (FrameLayout)findViewById(R.id.frame_mapview);
		frame_mv.setLayoutParams(rp);
		
		mv = (MapView)findViewById(R.id.road_mapview);
		
		ImageView road_good_bad = (ImageView)findViewById(R.id.road_good_bad);
		// Scaled from a 720 x 1280 layout: on such a screen the image is 336 x 80 with a 30-pixel
		// left and top margin.
		LinearLayout.LayoutParams lin = new LinearLayout.LayoutParams((int)(width*336/720.0f), (int)(height*80/1280.0f));
		int good_bad_margin = (int) (width*30/720.0f);
		lin.setMargins(good_bad_margin, good_bad_margin, 0, 0);
		road_good_bad.setLayoutParams(lin);
		
		
		
		FrameLayout frame1 = (FrameLayout)findViewById(R.id.frame1);
		RelativeLayout.LayoutParams rp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)frameHeight);
		// Places frame1 directly under the map: top band plus map height, 153.6 + 985 cast to 1138
		// on a 720 x 1280 screen.
		rp2.setMargins(0, (int) (height*120/1000.0f + mvHeight), 0, 0);
		frame1.setLayoutParams(rp2);
		
		
		// The trip list opens at once, so no route is drawn until a trip is picked; leaving the
		// list with Back closes this screen.
		Intent dialog_intent = new Intent(this, RoadManagerDialog.class);
		startActivityForResult(dialog_intent, ROAD_REQUEST_CODE_1);		
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		switch(requestCode) {
		case ROAD_REQUEST_CODE_1:
			if (resultCode == RESULT_OK) {	// 어댑터 아이템이 선택된 경우
				// The dialog also returns RESULT_OK when it is left with Back and marks that case
				// with onBackPressed true; this screen then closes as well.
				if (intent.getBooleanExtra("onBackPressed", false) == true) {
					finish();
				} else {
					int tripIndex = intent.getExtras().getInt("tripIndex");
				
					// 선택된 아이템에 관한 데이터 처리 -> 화면에 나타내기!
					SQLiteDatabase db = helper.getReadableDatabase();
					// Every row of the picked trip, in the order the query returns them; the first
					// row gives the start time, and the last row gives the end time and the
					// average.
					Cursor c = db.rawQuery("select * from table_kpl " + "where trip_index = " + tripIndex, null);
					
					long startTime = 0;
					
					if (c.moveToFirst()) {
						startTime = c.getLong(c.getColumnIndex("road_time"));
						DateFormat df1 = new SimpleDateFormat("M / d");
						tv11.setText(df1.format(startTime));
						DateFormat df2 = new SimpleDateFormat("HH:mm:ss");
						tv21.setText(df2.format(startTime));
					}
					if (c.moveToLast()) {
						long endTime = c.getLong(c.getColumnIndex("road_time"));
						// The difference in milliseconds becomes whole seconds and is then split;
						// 125000 ms gives 125 s, shown as 2 minutes 5 seconds.
						int minute = (int) ((endTime - startTime)/1000.0f)/60;
						int second = (int) ((endTime - startTime)/1000.0f)%60;
						tv13.setText(minute+"분 " + second + "초");
						
						// kpl_average is read from the last row only.
						double kpl_ave = c.getDouble(c.getColumnIndex("kpl_average"));
						String kpl_ave_str = String.format("%.1f km/L", kpl_ave);
						tv23.setText(kpl_ave_str);
					}
					
					al = new ArrayList<PointItem>();
					
					Location previousLoc = null;
					Location nowLoc;
					float distance;
					
					if (c.moveToFirst()) {
						while (c.isAfterLast() == false) {
							nowLoc = new Location("Current Location");
							nowLoc.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
							nowLoc.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
							
							// The first row has no predecessor, so its distance is 0 and it is
							// always kept.
							if (previousLoc == null)
								distance = 0.0f;
							else 
								distance = previousLoc.distanceTo(nowLoc);
							
							// previousLoc moves only to kept points, so after a jump every later
							// row is measured against the last kept point and stays dropped until
							// one lies within 500 m of it.
							if (distance > 500.0f) { // 거리가 500 m가 넘는 location은 배제한다.
								c.moveToNext();
								continue;
							}
							else
								previousLoc = nowLoc;
							
							PointItem pi = new PointItem();
							// GeoPoint takes microdegrees, so degrees are multiplied by 1E6 and
							// truncated to int.
							pi.gp = new GeoPoint((int)(nowLoc.getLatitude()*1E6), (int)(nowLoc.getLongitude()*1E6));
							double kpl = c.getDouble(c.getColumnIndex("kpl_gps"));
							// With redKPL 5 and greenKPL 15, midKPL is 10: a kpl of 7.5 gives
							// rgb(255, 127, 0) and 12.5 gives rgb(127, 255, 0), so the colour runs
							// red, yellow, green as kpl rises.
							float midKPL = (redKPL + greenKPL)/2;
							if (kpl < redKPL)
								pi.color = Color.RED;
							if (kpl >= redKPL && kpl < midKPL)   // red ~ Y
								pi.color = Color.rgb(255, (int)(255*(kpl-redKPL)/(midKPL-redKPL)), 0);
							if (kpl >= midKPL && kpl < greenKPL)  // Y ~ green
								pi.color = Color.rgb((int)(255*(greenKPL-kpl)/(greenKPL-midKPL)), 255, 0);
							if (kpl >= greenKPL)
								pi.color = Color.GREEN;
							al.add(pi);
							
							c.moveToNext();
						}
					}
					c.close();
					db.close();
					
					mControl = mv.getController();
					mv.setBuiltInZoomControls(true);
					mv.setSatellite(false); // 위성지도 설정
					
					
					// 모든 지점이 보이도록 확대/중심 조정
					int minLatitude = Integer.MAX_VALUE;
					int maxLatitude = Integer.MIN_VALUE;
					int minLongitude = Integer.MAX_VALUE;
					int maxLongitude = Integer.MIN_VALUE;
					GeoPoint item;
					for (int i=0; i<al.size(); ++i) {
						item = al.get(i).gp;
						int lat = item.getLatitudeE6();
						int lon = item.getLongitudeE6();
						
						maxLatitude = Math.max(lat, maxLatitude);
						minLatitude = Math.min(lat, minLatitude);
						maxLongitude = Math.max(lon, maxLongitude);
						minLongitude = Math.min(lon, minLongitude);
					}
					// The span is widened by 20 percent so the outermost points sit inside the map
					// edge; the centre is the midpoint of the bounding box, not the mean of the
					// points.
					mControl.zoomToSpan((int)(Math.abs(maxLatitude - minLatitude)*1.2f), (int)(Math.abs(maxLongitude - minLongitude)*1.2f));
					GeoPoint geoCenter = new GeoPoint((minLatitude+maxLatitude)/2, (minLongitude+maxLongitude)/2);
					mControl.animateTo(geoCenter);
					
					List<Overlay> overlays = mv.getOverlays();
					// Clearing first means that picking another trip replaces the drawn route
					// instead of adding to it.
					overlays.clear();					
					overlays.add(new MyOverlay(al));
					
					Message msg = new Message();
					msg.what = 0;
					// Satellite mode was turned off a few lines above, so the cap is 19 here; the
					// 100 ms delay posts the check after zoomToSpan and animateTo have been
					// issued.
					msg.arg1 = mv.isSatellite()?16:19;
					h.sendMessageDelayed(msg, 100);
				}
			}
		}
		
	}
	
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        // Reopens the trip list; its result arrives in onActivityResult, as it does on start.
        case R.id.track_choose:
        	Intent dialog_intent = new Intent(this, RoadManagerDialog.class);
    		startActivityForResult(dialog_intent, ROAD_REQUEST_CODE_1);
        	return true;
        case R.id.set_red_green:
        	final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    		View layout = inflater.inflate(R.layout.road_custom_dialog_1, dialog_root);
    		final EditText et_red_kpl = (EditText) layout.findViewById(R.id.et_red_kpl);
    		final EditText et_green_kpl = (EditText) layout.findViewById(R.id.et_green_kpl);
    		// The inputs start from the thresholds in use now.
    		et_red_kpl.setText(""+redKPL);
    		et_green_kpl.setText(""+greenKPL);
    		
    		new AlertDialog.Builder(this).setView(layout)
    		.setPositiveButton("확인", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				// If either value fails to parse, a toast is shown and redKPL and greenKPL
    				// keep their previous values. The trip list opens again in both cases, and new
    				// colours apply only once a trip is drawn again.
    				try {
    					myprefs.setRedKPL(Float.parseFloat(et_red_kpl.getText().toString()));
        				myprefs.setGreenKPL(Float.parseFloat(et_green_kpl.getText().toString()));
        				myprefs.save();
        				redKPL = myprefs.getRedKPL();
        				greenKPL = myprefs.getGreenKPL();
    				} catch (NumberFormatException e) {
    					Toast.makeText(getApplicationContext(), "숫자 형식이 맞지 않습니다.", Toast.LENGTH_SHORT).show();
    				}
    				
    				Intent dialog_intent = new Intent(RoadManager.this, RoadManagerDialog.class);
    	    		startActivityForResult(dialog_intent, ROAD_REQUEST_CODE_1);
    			}
    		}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				// Cancel only closes the dialog, and the route stays drawn with the old
    				// colours.
    				dialog.cancel();
    			}
    		}).show();
        	return true;
		}
        // Any other menu item is left unhandled.
        return false;
	}
	
	
	
}
