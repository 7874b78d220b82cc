/*
 * Declares the account book's SQLite schema in scar3.db: four tables, each keyed by an
 * autoincrement _id. Dates are kept as separate year, month and day integers, except in table_etc,
 * which keeps one etc_time integer. juyu_quantity is the only real column.
 */
package com.braronia.sang.sjh.scar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The car account book: fuel (table_juyu), maintenance (table_jungbi), other costs (table_etc)
 * and the car's total distance (table_scar).
 */
public class SCarDatabaseHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "scar3.db";
	private static final int DB_VERSION = 1;

	public SCarDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// juyu_iscard is stored as an integer, since SQLite has no boolean type.
		db.execSQL("create table table_juyu (_id integer primary key autoincrement, juyuso_name text, juyu_year integer, juyu_month integer, juyu_day integer,"
				+ " juyu_total_cost integer, juyu_price integer, juyu_quantity real, juyu_distance integer, juyu_iscard integer)");
		db.execSQL("create table table_jungbi (_id integer primary key autoincrement, jungbi_year integer, jungbi_month integer, jungbi_day integer,"
				+ " jungbi_money integer, jungbi_col text, jungbi_cycle integer, jungbi_distance integer)");
		db.execSQL("create table table_etc (_id integer primary key autoincrement, etc_col text, etc_time integer, etc_cost integer)");
		db.execSQL("create table table_scar (_id integer primary key autoincrement, scar_distance integer)");
	}

	/**
	 * Empty: at version 1 there is nothing to migrate, and raising DB_VERSION without code here
	 * would leave the existing tables unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
