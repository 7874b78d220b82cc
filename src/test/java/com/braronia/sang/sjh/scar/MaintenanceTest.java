/*
 * Tests the maintenance screen CarNote2, its dialogs and menu, and the add screen CarNote2_Add,
 * all against rows seeded through Book. The seed sets a current distance of 15000 and four parts,
 * from which the list's distance left and the warning alert follow. Each test builds the screen
 * and idles the main looper so posted work and dialogs settle. It then drives dialogs through
 * their buttons and checks both the list rows and the stored table values.
 */
package com.braronia.sang.sjh.scar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Maintenance parts: the list with distance left, the alarm, the edits, the entry screen. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

	/**
	 * Distance left is the last change plus the cycle minus 15000: 12000 + 5000 − 15000 = 2000,
	 * 5500 + 10000 − 15000 = 500, 6000 + 10000 − 15000 = 1000, and 14000 + 40000 − 15000 = 39000.
	 */
	static void seed() {
		Book.distance(15000);
		Book.part("엔진오일", 5000, 12000, 50000);
		Book.part("에어필터", 10000, 5500, 20000);
		Book.part("배터리", 10000, 6000, 90000);
		Book.part("타이어", 40000, 14000, 400000);
	}

	/**
	 * Renders each adapter row with no view to reuse and reduces it to its name, its cycle text
	 * and whether its icon came from jungbi_bad.
	 */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			int icon = shadowOf(((ImageView) row.findViewById(R.id.goodorbad)).getDrawable()).getCreatedFromResId();
			rows.add(((TextView) row.findViewById(R.id.tv_jungbi_col)).getText() + " " + ((TextView) row.findViewById(R.id.tv_jungbi_cycle)).getText()
					+ (icon == R.drawable.jungbi_bad ? " bad" : " good"));
		}
		return rows;
	}

	@Test
	public void partsShowDistanceLeftWarnUnderTheAlarmAndFilterByCycle() {
		seed();
		ActivityController<CarNote2> shown = Robolectric.buildActivity(CarNote2.class).setup();
		CarNote2 screen = shown.get();
		shadowOf(Looper.getMainLooper()).idle();
		// 500 of 10000 is 5%, under the default 10%, so only 에어필터 is named; 배터리, at exactly 10%,
		// is not.
		assertEquals("에어필터의 교체시기까지 거리가 10% 미만 남았습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ListView list = (ListView) screen.findViewById(R.id.jungbi_list);
		// The bad icon follows the same rule, so only 에어필터 is marked.
		assertEquals(List.of("엔진오일 2000km 남음 / 5000km good", "에어필터 500km 남음 / 10000km bad",
				"배터리 1000km 남음 / 10000km good", "타이어 39000km 남음 / 40000km good"), rows(list));

		// Back to the screen: the same parts, named once.
		shown.pause().resume();
		// After a pause and resume the list still holds four parts, and the alert names the part
		// once.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("에어필터의 교체시기까지 거리가 10% 미만 남았습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((Spinner) screen.findViewById(R.id.spin1)).setSelection(3);
		// Spinner position 3 keeps only the part with the 40000 cycle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("타이어 39000km 남음 / 40000km good"), rows(list));
		((Spinner) screen.findViewById(R.id.spin1)).setSelection(1);
		// Position 1 keeps three of the four parts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void partDialogEditsAndResetsAndLongPressDeletesAndRecomputesDistance() {
		seed();
		// A fill at 13000 adds a second recorded distance, which competes when the largest is
		// recomputed after the delete.
		Book.fill("SK주유소", 3, 50000, 1600, 31.25, 13000);
		CarNote2 screen = Robolectric.buildActivity(CarNote2.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) screen.findViewById(R.id.jungbi_list);

		// The change button on the first row opens that part's edit dialog.
		list.getAdapter().getView(0, null, list).findViewById(R.id.change).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.jungbi_dialog_et_name)).setText("오일");
		((EditText) dialog.findViewById(R.id.jungbi_dialog_et_cycle)).setText("");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// An empty cycle is refused with the error toast, and neither the list nor the stored name
		// and cycle change.
		assertEquals("입력값이 잘못되었습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("엔진오일 2000km 남음 / 5000km good", rows(list).get(0));
		assertEquals("[엔진오일|5000]", Book.rows("select jungbi_col, jungbi_cycle from table_jungbi where _id = 1").toString());

		list.getAdapter().getView(0, null, list).findViewById(R.id.change).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.jungbi_dialog_et_cycle)).setText("6000");
		// Only the cycle becomes 6000; the distance at the last change stays 12000.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[6000|12000]", Book.rows("select jungbi_cycle, jungbi_distance from table_jungbi where jungbi_col = ?", "엔진오일").toString());

		list.getAdapter().getView(0, null, list).findViewById(R.id.change).performClick();
		// The neutral button resets the part's last change to the current distance, 15000.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[15000]", Book.rows("select jungbi_distance from table_jungbi where jungbi_col = ?", "엔진오일").toString());

		// A long press on the fourth row, once confirmed, deletes 타이어.
		list.getChildAt(3).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[]", Book.rows("select * from table_jungbi where jungbi_col = ?", "타이어").toString());
		// The largest distance left in either table: 엔진오일's reset 15000 over the fill's 13000.
		assertEquals("[15000]", Book.rows("select scar_distance from table_scar").toString());
	}

	@Test
	public void menuAddsAPartResetsAllDistancesAndSetsTheAlarmPercentage() {
		seed();
		CarNote2 screen = Robolectric.buildActivity(CarNote2.class).setup().get();
		// Menu item 2 opens the alarm percentage dialog; an empty entry leaves the stored value at
		// its default of 10.
		shadowOf(screen).clickMenuItem(2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_jungbi_alarm_dialog)).setText("");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(10, new Prefs(RuntimeEnvironment.getApplication()).getJungbiRemainPercentage());

		shadowOf(screen).clickMenuItem(2);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_jungbi_alarm_dialog)).setText("50");
		// Idling after the save lets the dialog's work finish before 50 is read back.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50, new Prefs(RuntimeEnvironment.getApplication()).getJungbiRemainPercentage());

		// Menu item 1 resets every part's last change to 15000 and starts CarNote2 again.
		shadowOf(screen).clickMenuItem(1);
		assertEquals("[15000, 15000, 15000, 15000]", Book.rows("select jungbi_distance from table_jungbi").toString());
		assertEquals(CarNote2.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		CarNote2 again = Robolectric.buildActivity(CarNote2.class).setup().get();
		// On a fresh screen, menu item 0 opens the add screen.
		shadowOf(again).clickMenuItem(0);
		assertEquals(CarNote2_Add.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Types the four fields on a new add screen and presses done, returning the screen so callers
	 * can read what it started.
	 */
	CarNote2_Add entry(String name, String cycle, String distance, String money) {
		CarNote2_Add add = Robolectric.buildActivity(CarNote2_Add.class).setup().get();
		((EditText) add.findViewById(R.id.jungbi_col)).setText(name);
		((EditText) add.findViewById(R.id.jungbi_cycle)).setText(cycle);
		((EditText) add.findViewById(R.id.jungbi_distance)).setText(distance);
		((EditText) add.findViewById(R.id.jungbi_money)).setText(money);
		add.findViewById(R.id.done_jungbi).performClick();
		return add;
	}

	@Test
	public void entryChecksFieldsRefusesADuplicateRaisesTheTotalAndReturns() {
		seed();
		// A blank cycle is refused with an alert.
		entry("브레이크", "", "16000", "80000");
		assertEquals("교환주기를 입력하세요", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A name already in the table is refused, and 타이어 still has only one row.
		entry("타이어", "40000", "16000", "80000");
		assertEquals("이미 있는 항목입니다", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, Book.rows("select * from table_jungbi where jungbi_col = ?", "타이어").size());

		CarNote2_Add add = entry("브레이크", "30000", "16000", "80000");
		assertEquals("[30000|16000|80000]", Book.rows("select jungbi_cycle, jungbi_distance, jungbi_money from table_jungbi where jungbi_col = ?", "브레이크").toString());
		// 16000 is above the total of 15000, so table_scar gains a second row holding it.
		assertEquals("[15000, 16000]", Book.rows("select scar_distance from table_scar order by _id").toString());
		assertEquals(CarNote2.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());

		// Under the total (though over the first distance recorded): the total stays.
		entry("와이퍼", "10000", "15500", "20000");
		// 와이퍼 at 15500 is below the 16000 now held, so table_scar keeps its two rows.
		assertEquals("[15000, 16000]", Book.rows("select scar_distance from table_scar order by _id").toString());
		Robolectric.buildActivity(CarNote2.class).setup();
		// Against 16000, by the same sum as the list, 에어필터 has 15500 − 16000 = −500 km left and
		// 배터리 16000 − 16000 = 0, both under 10% of 10000. 엔진오일 keeps 1000 of 5000, which is 20%.
		assertEquals("에어필터, 배터리의 교체시기까지 거리가 10% 미만 남았습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
