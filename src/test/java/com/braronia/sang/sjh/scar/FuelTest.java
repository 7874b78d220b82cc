/*
 * Tests the fuel log CarNote1, its entry screen CarNote1_Insert, and the path from an incoming
 * card-approval SMS to a prefilled entry. Fills are seeded through Book, screens are built with
 * Robolectric, and the main looper is idled where views or receivers act after a post. The
 * calendar grid is checked cell by cell against its DayInfo items, and the private month builder
 * is reached by reflection. For the SMS path the test builds a raw PDU, broadcasts it while
 * BackgroundService runs, and opens the activity that gets started.
 */
package com.braronia.sang.sjh.scar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TableLayout;
import android.widget.TextView;

import calender.scar.soosang.sjh.DayInfo;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The fuel log, its entry screen and the card-approval text that fills it. */
@RunWith(RobolectricTestRunner.class)
public class FuelTest {
	/**
	 * The application object, used to send the SMS broadcast and to read activities started from
	 * outside any activity.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void monthLogSumsAveragesMarksFillDaysAndOpensTheOtherScreens() {
		// Two fills this month, on days 3 and 10, with odometer readings of 12000 and 12450.
		Book.fill("SK주유소", 3, 50000, 1600, 31.25, 12000);
		Book.fill("GS칼텍스", 10, 40000, 1600, 25.0, 12450);
		// The fill days are marked once the grid is laid out, however long that takes.
		org.robolectric.android.controller.ActivityController<CarNote1> shown = Robolectric.buildActivity(CarNote1.class).create().start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		CarNote1 log = shown.visible().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));

		assertEquals(5, ((TableLayout) log.findViewById(R.id.juyu_table_1)).getChildCount());
		// 50,000 + 40,000 = 90,000 won, and 31.25 + 25.0 = 56.25 L.
		assertEquals(" 주유금액 : 90,000 원", text(log, R.id.tb2_money));
		assertEquals("주유량 : 56.25 L ", text(log, R.id.tb2_liter));
		assertEquals(" 주유횟수 : 2 회", text(log, R.id.tb2_count));
		// 8.0 matches the 450 km between the two readings divided by all 56.25 L.
		assertEquals("평균연비 : 8.0 km/L ", text(log, R.id.tb2_ave_kpl));

		GridView grid = (GridView) log.findViewById(R.id.gv_calendar_activity_calendar);
		// Six weeks of seven days, whatever the month.
		assertEquals(42, grid.getChildCount());
		int[] at = new int[2];
		grid.getChildAt(6).getLocationOnScreen(at);
		// The seventh column, index 6, must end within the window's width rather than run off
		// screen.
		assertTrue("Saturday column inside the screen", at[0] + grid.getChildAt(6).getWidth() <= log.getWindow().getDecorView().getWidth());
		int third = -1;
		for (int i = 0; i < 42; i++) {
			DayInfo d = (DayInfo) grid.getItemAtPosition(i);
			// A cell without a ColorDrawable background counts as 0, which means unmarked.
			int bg = grid.getChildAt(i).getBackground() instanceof ColorDrawable ? ((ColorDrawable) grid.getChildAt(i).getBackground()).getColor() : 0;
			// Only in-month cells for days 3 and 10 are orange. Leading or trailing days with the
			// same number, from a neighbouring month, stay unmarked.
			boolean fillDay = d.isInMonth() && (d.getDay().equals("3") || d.getDay().equals("10"));
			assertEquals("cell " + i, fillDay ? Color.argb(255, 255, 136, 0) : 0, bg);
			if (fillDay && d.getDay().equals("3")) third = i;
		}
		// Clicking the day-3 cell shows a toast with that day's fill, including its amount and
		// station name.
		grid.performItemClick(grid.getChildAt(third), third, third);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("금액 : 50000") && ShadowToast.getTextOfLatestToast().contains("주유소이름 : SK주유소"));

		// Each button must start the activity at the same index in opens.
		int[] buttons = { R.id.juyu_insert, R.id.iv_near_oil, R.id.juyu_btn_stats, R.id.juyu_btn_jungbi, R.id.juyu_btn_etc };
		Class<?>[] opens = { CarNote1_Insert.class, CarNote1_Map.class, CarNote4_0.class, CarNote2.class, CarNote3.class };
		for (int i = 0; i < buttons.length; i++) {
			log.findViewById(buttons[i]).performClick();
			assertEquals(opens[i].getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/**
	 * The average stays 0.0 with no fills and with a single fill, though that one fill is still
	 * counted.
	 */
	@Test
	public void averageNeedsTwoFillsAndFuel() {
		CarNote1 empty = Robolectric.buildActivity(CarNote1.class).setup().get();
		assertEquals("평균연비 : 0.0 km/L ", text(empty, R.id.tb2_ave_kpl));
		Book.fill("SK주유소", 3, 50000, 1600, 31.25, 12000);
		CarNote1 one = Robolectric.buildActivity(CarNote1.class).setup().get();
		assertEquals("평균연비 : 0.0 km/L ", text(one, R.id.tb2_ave_kpl));
		assertEquals(" 주유횟수 : 1 회", text(one, R.id.tb2_count));
	}

	/**
	 * Calls the private getCalendar by reflection with two months and reads mDayList after each
	 * call.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void calendarHas42CellsWhetherTheMonthStartsOnSundayOrNot() throws Exception {
		CarNote1 log = Robolectric.buildActivity(CarNote1.class).setup().get();
		Method getCalendar = CarNote1.class.getDeclaredMethod("getCalendar", Calendar.class);
		getCalendar.setAccessible(true);
		java.lang.reflect.Field field = CarNote1.class.getDeclaredField("mDayList");
		field.setAccessible(true);
		// The list is read once, before both calls, so the checks hold only if getCalendar refills
		// this same list in place rather than replacing the field.
		ArrayList<DayInfo> days = (ArrayList<DayInfo>) field.get(log);

		Calendar february = Calendar.getInstance();
		february.set(2026, Calendar.FEBRUARY, 1);
		// This month begins on a Sunday, so row one is a full week of the previous month, day 1
		// sits at index 7, and index 35 is already past the month.
		getCalendar.invoke(log, february);
		assertEquals(42, days.size());
		assertEquals("25", days.get(0).getDay());
		assertEquals("1", days.get(7).getDay());
		assertTrue(days.get(7).isInMonth());
		assertFalse(days.get(35).isInMonth());

		Calendar april = Calendar.getInstance();
		april.set(2026, Calendar.APRIL, 1);
		// This month begins on a Wednesday: three leading days, day 1 at index 3, day 30 at 3 + 29
		// = 32, and nine trailing days in indices 33 to 41.
		getCalendar.invoke(log, april);
		assertEquals(42, days.size());
		assertEquals("29", days.get(0).getDay());
		assertEquals("1", days.get(3).getDay());
		assertEquals("30", days.get(32).getDay());
		assertEquals("9", days.get(41).getDay());
	}

	/**
	 * Builds a fresh entry screen and types four fields; liters is left for the screen to work
	 * out.
	 */
	CarNote1_Insert entry(String name, String money, String price, String distance) {
		CarNote1_Insert in = Robolectric.buildActivity(CarNote1_Insert.class).setup().get();
		((EditText) in.findViewById(R.id.et_juyu_name)).setText(name);
		((EditText) in.findViewById(R.id.et_juyu_money)).setText(money);
		((EditText) in.findViewById(R.id.et_juyu_price)).setText(price);
		((EditText) in.findViewById(R.id.et_juyu_distance)).setText(distance);
		return in;
	}

	@Test
	public void entryChecksFieldsWorksOutLitersStoresAndReturns() {
		// With the station name blank, pressing done shows an alert instead of saving.
		CarNote1_Insert blank = entry("", "50000", "1600", "12000");
		blank.findViewById(R.id.done).performClick();
		assertEquals("주유소명을 입력하세요", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		CarNote1_Insert in = entry("SK주유소", "50000", "1600", "12000");
		// 50000 / 1600 = 31.25 liters, shown to one decimal as 31.3.
		assertEquals("31.3", ((EditText) in.findViewById(R.id.et_juyu_liter)).getText().toString());
		in.findViewById(R.id.done).performClick();
		assertEquals(CarNote1.class.getName(), shadowOf(in).getNextStartedActivity().getComponent().getClassName());
		// The stored row takes this month, the rounded 31.3 liters, and 1 in juyu_iscard because
		// the cash button was not pressed.
		assertEquals("[SK주유소|" + Book.MONTH + "|50000|1600|31.3|12000|1]",
				Book.rows("select juyuso_name, juyu_month, juyu_total_cost, juyu_price, juyu_quantity, juyu_distance, juyu_iscard from table_juyu").toString());

		CarNote1_Insert byLiters = entry("GS칼텍스", "50000", "", "12400");
		EditText liters = (EditText) byLiters.findViewById(R.id.et_juyu_liter);
		// The touch makes liters the field being typed, so the price is worked out from it: 50000
		// / 25 = 2000.
		liters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		liters.setText("25");
		assertEquals("2000", ((EditText) byLiters.findViewById(R.id.et_juyu_price)).getText().toString());
		// The cash button makes the saved row carry 0 in juyu_iscard.
		byLiters.findViewById(R.id.cash).performClick();
		byLiters.findViewById(R.id.done).performClick();
		assertEquals("[0]", Book.rows("select juyu_iscard from table_juyu where juyuso_name = ?", "GS칼텍스").toString());
	}

	@Test
	public void badNumberRollsTheEntryBack() {
		// 12,000 with a comma is not a number, so saving shows the error toast, stores no row and
		// keeps the screen open.
		CarNote1_Insert in = entry("SK주유소", "50000", "1600", "12,000");
		in.findViewById(R.id.done).performClick();
		assertEquals("입력값이 잘못되었습니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(Book.rows("select * from table_juyu").isEmpty());
		assertFalse(in.isFinishing());

		// A lone decimal point, on the way to typing a price or liters, is no number yet.
		CarNote1_Insert typing = entry("SK주유소", "50000", ".", "12000");
		// A price of "." yields no liters, so that field stays empty.
		assertEquals("", text(typing, R.id.et_juyu_liter));
		EditText liters = (EditText) typing.findViewById(R.id.et_juyu_liter);
		liters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		liters.setText(".");
		// In the other direction, liters of "." leaves the price as typed.
		assertEquals(".", text(typing, R.id.et_juyu_price));
	}

	/** An SMS-DELIVER PDU in UCS-2, as the phone hands it to the receiver. */
	static byte[] pdu(String body) {
		// The body goes out as UTF-16BE after a fixed header. The byte just before it holds the
		// body's byte count, and write keeps only the low eight bits, so a body longer than 127
		// characters would not fit.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
		out.write(0x00);
		out.write(0x04);
		out.write(4);
		out.write(0x81);
		out.write(0x51);
		out.write(0x88);
		out.write(0x00);
		out.write(0x08);
		out.writeBytes(new byte[] { 0x62, 0x21, 0x61, 0x01, 0x03, 0x00, 0x23 });
		out.write(ud.length);
		out.writeBytes(ud);
		return out.toByteArray();
	}

	CarNote1_Insert cardText(String body) {
		// The service is created and started before the broadcast, so it is running when the
		// message arrives.
		BackgroundService service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1).get();
		// The PDU travels in the pdus extra as an array of byte arrays, one per message part.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu(body) }));
		// Idling delivers the broadcast and runs anything it posts before the started activity is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// The entry screen is started from outside any activity, so it is read from the
		// application's shadow.
		Intent opened = shadowOf(app).getNextStartedActivity();
		// The service is ended after its one message, so each call works with a service of its
		// own.
		service.onDestroy();
		assertEquals(CarNote1_Insert.class.getName(), opened.getComponent().getClassName());
		// The started intent, with its extras, builds the entry screen that the assertions read.
		return Robolectric.buildActivity(CarNote1_Insert.class, opened).setup().get();
	}

	@Test
	public void cardApprovalTextOpensEntryWithAmountAndStation() {
		// The amount loses its comma and 원, so 50,000원 becomes 50000, and the station is the last
		// line as written.
		CarNote1_Insert in = cardText("국민카드승인\n홍*동\n50,000원 일시불\nSK에너지주유소");
		assertEquals("50000", text(in, R.id.et_juyu_money));
		assertEquals("SK에너지주유소", text(in, R.id.et_juyu_name));

		// Here the amount follows other text on the same line, and the station name keeps its
		// inner space.
		CarNote1_Insert shinhan = cardText("신한카드승인\n홍*동   65,400원\n일시불 12/16\nGS칼텍스 주유소");
		assertEquals("65400", text(shinhan, R.id.et_juyu_money));
		assertEquals("GS칼텍스 주유소", text(shinhan, R.id.et_juyu_name));
	}
}
