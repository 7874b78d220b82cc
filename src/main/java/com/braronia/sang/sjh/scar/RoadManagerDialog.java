/*
 * Builds the list of recorded trips, highest trip index first, and returns the picked trip to the
 * activity that started it. For each distinct trip_index in table_kpl, a second query reads that
 * trip's rows to get its start time, duration, distance and average fuel economy; trips whose
 * average is 0 are left out. The adapter stores each trip index as the row view's tag, and the
 * click listener reads it back into the result. A pick and Back both end with RESULT_OK and are
 * told apart by the onBackPressed extra.
 */
package com.braronia.sang.sjh.scar;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RoadManagerDialog extends SCarDBActivity_KPL {
	/**
	 * Shared by the click listener and onBackPressed; it carries tripIndex and onBackPressed back
	 * to the caller.
	 */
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
		if (c1.moveToFirst()) {
			while (c1.isAfterLast() == false) {
				mi = new MyTripItem();
				mi.tripIndex = c1.getInt(c1.getColumnIndex("trip_index"));

				SQLiteDatabase db2 = helper.getReadableDatabase();
				query = "select * from table_kpl " + "where trip_index = "
						+ mi.tripIndex;
				Cursor c2 = db2.rawQuery(query, null);

				long startTime = 0;

				if (c2.moveToFirst()) {
					startTime = c2.getLong(c2.getColumnIndex("road_time"));
					DateFormat df1 = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
					mi.startDateTime = df1.format(startTime);
				}

				if (c2.moveToLast()) {
					float dist = c2.getFloat(c2
							.getColumnIndexOrThrow("total_dist"));
					String dist_str = String.format("%.1f", dist);

					long endTime = c2.getLong(c2.getColumnIndex("road_time"));
					// 125000 ms gives 2 minutes 5 seconds, followed by the distance to one
					// decimal, such as 12.3 km.
					int minute = (int) ((endTime - startTime) / 1000.0f) / 60;
					int second = (int) ((endTime - startTime) / 1000.0f) % 60;
					mi.tripTime = minute + "분 " + second + "초  " + dist_str
							+ " km";

					double kpl_ave = c2.getDouble(c2
							.getColumnIndex("kpl_average"));
					
					//kpl_average == 0인 경우 continue
					if (kpl_ave == 0.0f) {
						// c1.moveToNext() must run before continue; without it the loop would read
						// the same trip again without end.
						c2.close();
						c1.moveToNext();
						db2.close();
						continue;
					}
					
					mi.aveKPL = String.format("%.1f", kpl_ave);
				}

				arItems.add(mi);
				c1.moveToNext();

				c2.close();
				db2.close();
			}
		}
		c1.close();
		db.close();

		MyMyListAdapter MyAdapter = new MyMyListAdapter(this,
				R.layout.custom_list_item1, arItems);
		list1.setAdapter(MyAdapter);
		list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				extra.putInt("tripIndex",
						Integer.parseInt(view.getTag().toString()));
				resultIntent.putExtras(extra);
				// finishingByBackPressed
				resultIntent.putExtra("onBackPressed", false);
				setResult(RESULT_OK, resultIntent);
				finish();
				// Passing 0 for both animations turns off the closing transition.
				overridePendingTransition(0, 0);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back still returns RESULT_OK; the caller checks this flag to tell it apart from a pick.
		resultIntent.putExtra("onBackPressed", true);
		setResult(RESULT_OK, resultIntent);
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true marks every touch that reaches this activity as handled.
		return true; // Consume every touch on the dialog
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
			// Returns the trip index rather than the item; getItemId returns the position.
			return arSrc.get(position).tripIndex;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a view is inflated only when none is passed in, and every field
			// and the tag are set again on each call so no stale trip shows.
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
