/*
 * Test helper that writes account book rows straight into scar3.db through SCarDatabaseHelper and
 * reads query results back as text. Every call opens its own writable database and closes it
 * again, so the rows are stored before the code under test runs. The row helpers date each entry
 * in the current year and month, read once when the class loads.
 */
package com.braronia.sang.sjh.scar;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Rows of the account book, written and read as the app's tables hold them. */
class Book {
	static final Calendar NOW = Calendar.getInstance();
	/**
	 * Calendar months count from 0, hence the +1 to match the stored month columns.
	 */
	static final int YEAR = NOW.get(Calendar.YEAR), MONTH = NOW.get(Calendar.MONTH) + 1;

	static SQLiteDatabase db() {
		return new SCarDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	/**
	 * Arguments alternate column name and value, so their count must be even. The value's runtime
	 * type picks the ContentValues put, and any value that is not an Integer, Long or Double is
	 * cast to String.
	 */
	static void insert(String table, Object... columnsAndValues) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			Object v = columnsAndValues[i + 1];
			if (v instanceof Integer) cv.put((String) columnsAndValues[i], (Integer) v);
			else if (v instanceof Long) cv.put((String) columnsAndValues[i], (Long) v);
			else if (v instanceof Double) cv.put((String) columnsAndValues[i], (Double) v);
			else cv.put((String) columnsAndValues[i], (String) v);
		}
		SQLiteDatabase db = db();
		// insertOrThrow makes a schema mismatch fail the test instead of returning -1.
		db.insertOrThrow(table, null, cv);
		db.close();
	}

	static void fill(String station, int day, int money, int price, double liters, int distance) {
		// Every fuel row has juyu_iscard set to 1.
		insert("table_juyu", "juyuso_name", station, "juyu_year", YEAR, "juyu_month", MONTH, "juyu_day", day,
				"juyu_total_cost", money, "juyu_price", price, "juyu_quantity", liters, "juyu_distance", distance, "juyu_iscard", 1);
	}

	static void part(String name, int cycle, int distance, int money) {
		// Maintenance rows are all dated day 1 of the current month.
		insert("table_jungbi", "jungbi_year", YEAR, "jungbi_month", MONTH, "jungbi_day", 1, "jungbi_money", money,
				"jungbi_col", name, "jungbi_cycle", cycle, "jungbi_distance", distance);
	}

	static void cost(String category, int cost, long time) {
		insert("table_etc", "etc_col", category, "etc_time", time, "etc_cost", cost);
	}

	static void distance(int km) {
		insert("table_scar", "scar_distance", km);
	}

	/** Each row of the query as text, columns joined by "|". */
	static List<String> rows(String sql, String... args) {
		List<String> rows = new ArrayList<String>();
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery(sql, args);
		while (c.moveToNext()) {
			StringBuilder sb = new StringBuilder();
			// Columns are read with getString and joined with "|": a row holding "A" and 3 becomes
			// A|3, and a null column appends the text null.
			for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? "" : "|").append(c.getString(i));
			rows.add(sb.toString());
		}
		c.close();
		db.close();
		return rows;
	}
}
