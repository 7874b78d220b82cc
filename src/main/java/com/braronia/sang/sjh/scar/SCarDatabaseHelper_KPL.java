/*
 * Declares the trip database scar3_kpl.db with its single table; trip_index groups the rows of one
 * trip, and each row holds a position, road_time, three kpl figures and total_dist.
 */
package com.braronia.sang.sjh.scar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Trip records: one table_kpl row per location fix while the OBD link is up.
 */
public class SCarDatabaseHelper_KPL extends SQLiteOpenHelper {
	public static final String DB_NAME = "scar3_kpl.db";
	private static final int DB_VERSION = 1;

	public SCarDatabaseHelper_KPL(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table table_kpl (_id integer primary key autoincrement, trip_index integer, latitude real, longitude real,"
				+ " road_time integer, kpl_gps real, kpl_obd real, kpl_average real, total_dist real)");
	}

	/**
	 * Empty at version 1; a version change would leave the table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
