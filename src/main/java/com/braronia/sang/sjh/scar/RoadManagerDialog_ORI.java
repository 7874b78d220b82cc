/*
 * Lists recorded trips, highest trip index first, and returns the tapped trip's index with
 * RESULT_OK to the activity that started it. A first query gets each distinct trip_index in
 * table_kpl. For each one, a second query over that trip's rows supplies the start time, duration,
 * distance and average fuel economy, and trips whose average is 0 are skipped. Cursors are
 * registered with startManagingCursor, and the adapter tags each row view with its trip index,
 * which the click listener parses into the result.
 */
package com.braronia.sang.sjh.scar;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RoadManagerDialog_ORI extends SCarDBActivity_KPL {
	Intent resultIntent;
	Bundle extra;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.road_manager_dialog);
		setTitle("Select Trip Item");
		extra = new Bundle();	
		resultIntent = new Intent();
		
		ListView list1 = (ListView) findViewById(R.id.list1);
		ArrayList<MyTripItem> arItems = new ArrayList<MyTripItem>();
		
		
		// 실제로 표시될 데이터를 가져오는 부분
		SQLiteDatabase db = helper.getReadableDatabase();
		MyTripItem mi;

		String query = "select distinct trip_index from table_kpl "
				+ "order by trip_index desc";

		Cursor c1 = db.rawQuery(query, null);
		// startManagingCursor ties the cursor to this activity's lifecycle, so the activity
		// deactivates and closes it along with itself.
		startManagingCursor(c1);
		if (c1.moveToFirst()) {
			while (c1.isAfterLast() == false) {
				mi = new MyTripItem();
				mi.tripIndex = c1.getInt(c1.getColumnIndex("trip_index"));

				SQLiteDatabase db2 = helper.getReadableDatabase();
				query = "select * from table_kpl " + "where trip_index = "
						+ mi.tripIndex;
				Cursor c2 = db2.rawQuery(query, null);
				startManagingCursor(c2);
				
				long startTime = 0;
				
				if (c2.moveToFirst()) {
					startTime = c2.getLong(c2.getColumnIndex("road_time"));
					DateFormat df1 = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
					mi.startDateTime = df1.format(startTime);
				}
				
                if (c2.moveToLast()) {
                	// total_dist, road_time and kpl_average all come from the trip's last row.
                	float dist = c2.getFloat(c2.getColumnIndex("total_dist"));
                	String dist_str = String.format("%.1f", dist);
    				
					long endTime = c2.getLong(c2.getColumnIndex("road_time"));
					// Milliseconds become whole seconds and are then split; 125000 ms gives 2
					// minutes 5 seconds.
					int minute = (int) ((endTime - startTime)/1000.0f)/60;
					int second = (int) ((endTime - startTime)/1000.0f)%60;
					mi.tripTime = minute+"분 " + second + "초  " + dist_str + " km";
					
					double kpl_ave = c2.getDouble(c2.getColumnIndex("kpl_average"));
					if (kpl_ave == 0.0f) {
						// Advancing c1 before continue keeps the loop moving; without it the same
						// trip would be read again without end.
						c1.moveToNext();
						db2.close();
						continue;
					}
					
					mi.aveKPL = String.format("%.1f", kpl_ave);
					
				}
                
				arItems.add(mi);
				c1.moveToNext();
				db2.close();
			}

		}
		db.close();
		
		
		MyMyListAdapter MyAdapter = new MyMyListAdapter(this,
				R.layout.custom_list_item1, arItems);
		list1.setAdapter(MyAdapter);
		list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tag holds the trip index set in getView; it is turned into a string and
				// parsed back to an int.
				extra.putInt("tripIndex", Integer.parseInt(view.getTag().toString()));
				resultIntent.putExtras(extra);
				// The result carries only the tripIndex extra.
				setResult(RESULT_OK, resultIntent);
				finish();
				// Passing 0 for both animations turns off the closing transition.
				overridePendingTransition(0, 0);
			}
		});
	}


	
	class MyMyListAdapter extends BaseAdapter {
		int layout;
		Context maincon;
		LayoutInflater Inflater;
		ArrayList<MyTripItem> arSrc;

		public MyMyListAdapter(Context context, int alayout,
				ArrayList<MyTripItem> aarSrc) {
			maincon = context;
			Inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		public int getCount() {
			return arSrc.size();
		}

		public Object getItem(int position) {
			// Returns the trip index rather than the item; item ids are positions.
			return arSrc.get(position).tripIndex;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycles convertView; all three fields and the tag are set again on each call.
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
			}

			TextView date_time1 = (TextView) convertView
					.findViewById(R.id.date_time1);
			TextView trip_time1 = (TextView) convertView
					.findViewById(R.id.trip_time1);
			TextView ave_kpl = (TextView)convertView.findViewById(R.id.ave_kpl);

			date_time1.setText(arSrc.get(position).startDateTime);
			trip_time1.setText(arSrc.get(position).tripTime);
			ave_kpl.setText(arSrc.get(position).aveKPL);
			// The typeface is loaded from the asset file on every getView call.
			ave_kpl.setTypeface(Typeface.createFromAsset(getAssets(), "impact.ttf"));

			convertView.setTag(arSrc.get(position).tripIndex);
			return convertView;
		}
	}

	
	/**
	 * Display text for one list row, plus the trip index returned on a click.
	 */
	class MyTripItem {
		int tripIndex;
		String startDateTime;
		String tripTime;
		String aveKPL;
	}
}
