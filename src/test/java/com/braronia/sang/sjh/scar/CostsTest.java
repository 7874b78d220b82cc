/*
 * Tests the monthly statistics screen and the other-costs screen against rows written straight
 * into the database through Book. Each statistics test seeds fuel, maintenance and other costs,
 * builds CarNote4_0 through its full lifecycle, and reads its labels, the pie chart's angles and
 * the activities its buttons start. The other-costs test follows the category filter, which passes
 * through RedirectEtc before CarNote3 opens again. It then adds a cost through the options menu
 * and checks the stored row.
 */
package com.braronia.sang.sjh.scar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.util.Calendar;

/** The monthly chart and the other costs. */
@RunWith(RobolectricTestRunner.class)
public class CostsTest {

	/**
	 * Reads a TextView's current text by id; the cast fails if the id belongs to another kind of
	 * view.
	 */
	String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Empties all three cost tables first, so each call sees only the amounts passed in; an amount
	 * of zero adds no row for that category. The activity is built after the rows exist, so setup
	 * reads them.
	 */
	CarNote4_0 chart(int juyu, int jungbi, int etc) {
		Book.db().execSQL("delete from table_juyu");
		Book.db().execSQL("delete from table_jungbi");
		Book.db().execSQL("delete from table_etc");
		if (juyu > 0) Book.fill("SK주유소", 3, juyu, 1600, 20.0, 12000);
		if (jungbi > 0) Book.part("엔진오일", 5000, 12000, jungbi);
		if (etc > 0) Book.cost("주차", etc, System.currentTimeMillis());
		return Robolectric.buildActivity(CarNote4_0.class).setup().get();
	}

	@Test
	public void monthlyChartTotalsThisMonthAndItsTabsOpenTheBook() {
		// Book.MONTH % 12 + 1 is a different month of the same year (12 wraps to 1), so this row
		// must stay out of this month's totals.
		Book.insert("table_juyu", "juyuso_name", "지난달", "juyu_year", Book.YEAR, "juyu_month", Book.MONTH % 12 + 1, "juyu_total_cost", 99000);
		// This month a year ago is not this month.
		Book.insert("table_juyu", "juyuso_name", "작년", "juyu_year", Book.YEAR - 1, "juyu_month", Book.MONTH, "juyu_total_cost", 99000);
		// The maintenance row from a year ago and the parking cost dated a year back test the same
		// year filter for the other two tables.
		Book.insert("table_jungbi", "jungbi_col", "작년", "jungbi_year", Book.YEAR - 1, "jungbi_month", Book.MONTH, "jungbi_money", 99000);
		Calendar yearAgo = Calendar.getInstance();
		yearAgo.add(Calendar.YEAR, -1);
		Book.cost("주차", 99000, yearAgo.getTimeInMillis());
		Book.fill("SK주유소", 3, 60000, 1600, 37.5, 12000);
		Book.part("엔진오일", 5000, 12000, 30000);
		Book.cost("주차", 30000, System.currentTimeMillis());
		CarNote4_0 stats = Robolectric.buildActivity(CarNote4_0.class).setup().get();
		assertEquals(Book.MONTH + "월 차계부", text(stats, R.id.stats_main_title_tv));
		// 60,000 + 30,000 + 30,000 = 120,000; the four 99,000 rows from other months or years add
		// nothing.
		assertEquals("이번 달 총액 : 120,000원", text(stats, R.id.c4_total));
		assertEquals("총 주유 비용 : 60,000원", text(stats, R.id.c4_juyu));
		assertEquals("총 정비 비용 : 30,000원", text(stats, R.id.c4_jungbi));
		assertEquals("총 기타 비용 : 30,000원", text(stats, R.id.c4_etc));
		CustomViewPieChart pie = (CustomViewPieChart) stats.findViewById(R.id.stats_main_chart);
		// Each category's angle is its share of 360: 60,000 of 120,000 gives 180, and each 30,000
		// gives 90. degree1 to degree3 are checked as the view holds them.
		assertEquals("180.0 90.0 90.0 | 90.0 180.0 0.0", pie.juyuCostDegree + " " + pie.jungbiCostDegree + " " + pie.etcCostDegree
				+ " | " + pie.degree1 + " " + pie.degree2 + " " + pie.degree3);
		// Each draw keeps one redraw every 100 ms going, not one more.
		shadowOf(Looper.getMainLooper()).idle();
		// Pending messages on the main queue stand for scheduled redraws. The queue is drained
		// first, so the count after one draw is a clean baseline.
		ShadowPausedMessageQueue queue = (ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue());
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		pie.draw(canvas);
		int queued = queue.internalGetSize();
		pie.draw(canvas);
		pie.draw(canvas);
		// Two more draws must leave the queue the same size, so a draw may not add a redraw on top
		// of one already waiting.
		assertEquals(queued, queue.internalGetSize());

		int[] tabs = { R.id.juyu_btn_juyu4, R.id.juyu_btn_jungbi4, R.id.juyu_btn_etc4 };
		Class<?>[] opens = { CarNote1.class, CarNote2.class, CarNote3.class };
		// Tab i must start opens[i]; getNextStartedActivity consumes each intent, so each check
		// sees only its own click.
		for (int i = 0; i < 3; i++) {
			stats.findViewById(tabs[i]).performClick();
			assertEquals(opens[i].getName(), shadowOf(stats).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/**
	 * An empty month must give end angles of all zero. With 10,000 fuel and 30,000 other costs the
	 * ends are 180, 0, 0; with 10,000, 40,000 and 10,000 they are 60, 120, 180.
	 */
	@Test
	public void pieEndAnglesForEachShareOfTheMonth() {
		CarNote4_0 none = chart(0, 0, 0);
		assertEquals("0.0 0.0 0.0", none.degree1 + " " + none.degree2 + " " + none.degree3);
		CarNote4_0 mostlyEtc = chart(10000, 0, 30000);
		assertEquals("180.0 0.0 0.0", mostlyEtc.degree1 + " " + mostlyEtc.degree2 + " " + mostlyEtc.degree3);
		CarNote4_0 mostlyJungbi = chart(10000, 40000, 10000);
		assertEquals("60.0 120.0 180.0", mostlyJungbi.degree1 + " " + mostlyJungbi.degree2 + " " + mostlyJungbi.degree3);
	}

	@Test
	public void otherCostsListNewestFirstPerCategoryAndTheMenuAddsOne() {
		// Timestamps a second apart fix the order: 기타 is newest, then 통행료, then 주차.
		long t = System.currentTimeMillis();
		Book.cost("주차", 3000, t - 3000);
		Book.cost("통행료", 2500, t - 2000);
		Book.cost("기타", 10000, t - 1000);
		CarNote3 all = Robolectric.buildActivity(CarNote3.class).setup().get();
		TableLayout table = (TableLayout) all.findViewById(R.id.etc_table);
		// Six children are expected for three costs. Child 0 is not a cost row, so child 1 holds
		// the newest entry, with its amount and 원 in column 2.
		assertEquals(6, table.getChildCount());
		assertEquals("기타", ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(0)).getText().toString());
		assertEquals("10000원", ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(2)).getText().toString());

		// The category button does not filter in place: it starts RedirectEtc, which on create
		// starts CarNote3 again. That second intent is built into a fresh activity so its extras
		// apply.
		all.findViewById(R.id.etc_parking).performClick();
		Intent redirect = shadowOf(all).getNextStartedActivity();
		RedirectEtc hop = Robolectric.buildActivity(RedirectEtc.class, redirect).create().get();
		Intent again = shadowOf(hop).getNextStartedActivity();
		assertEquals(CarNote3.class.getName(), again.getComponent().getClassName());
		CarNote3 parking = Robolectric.buildActivity(CarNote3.class, again).setup().get();
		table = (TableLayout) parking.findViewById(R.id.etc_table);
		// Under the filter, only the single parking cost of 3000 is left.
		assertEquals(2, table.getChildCount());
		assertEquals("3000원", ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(2)).getText().toString());

		// Menu item 0 opens the add dialog; spinner position 1 stands for 통행료, as the stored row
		// shows.
		shadowOf(parking).clickMenuItem(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.et_etc_insert_col_spinner)).setSelection(1);
		// Idling lets the spinner's selection listener run before the amount is typed and the
		// dialog is confirmed.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) dialog.findViewById(R.id.et_etc_insert_cost)).setText("1800");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Book.rows joins each row's columns with | and lists the rows, so one match prints as
		// [통행료|1800].
		assertEquals("[통행료|1800]", Book.rows("select etc_col, etc_cost from table_etc where etc_cost = ?", "1800").toString());
		// After saving, the screen starts CarNote3 again to show the new cost.
		assertEquals(CarNote3.class.getName(), shadowOf(parking).getNextStartedActivity().getComponent().getClassName());
	}
}
