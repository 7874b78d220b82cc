/*
 * Robolectric tests of CheckMyCar1, end to end and of decodeDtc alone. The end-to-end tests run a
 * fake link through the Obd helper, bind the activity to that link's service, click the check
 * button and wait for the list. They compare the listed codes, descriptions and levels; for an
 * ELM327 they also check that 03 was sent only once. Other tests feed decodeDtc each answer form,
 * and check that a click without a link only shows a toast and asks nothing.
 */
package com.braronia.sang.sjh.scar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The trouble-code check: asked over the link, decoded, described from dtc_code.db. */
@RunWith(RobolectricTestRunner.class)
public class CheckMyCarTest {
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void copyDtcDatabaseAsTheAppDoes() {
		// showCodes needs dtc_code.db on disk; creating MainActivity before each test is relied on
		// to put it there.
		Robolectric.buildActivity(MainActivity.class).create();
	}

	@Test
	public void codesAreAskedDecodedAndListedWithDescriptionsAndTints() throws Exception {
		Obd obd = new Obd(false, "SCAR");
		// 03 gets a fixed S-Car answer, and every other command goes to the ObdLinkTest.SCAR
		// table. After 43 come five codes and one 0000 pad: 0133 gives P0133, 4035 gives C0035,
		// 9000 gives B1000 because 0x90 >> 6 = 2, C100 gives U0100 because 0xC1 >> 6 = 3, and 0999
		// gives P0999.
		obd.script = cmd -> cmd.equals("03") ? "00:43013340359000C10009990000\r\n" : ObdLinkTest.SCAR.get(cmd);
		obd.start();
		try {
			// Any bind gets the binder of the service that holds the fake link.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), obd.service.onBind(null));
			CheckMyCar1 check = Robolectric.buildActivity(CheckMyCar1.class).setup().get();
			check.findViewById(R.id.dtc_intro_btn).performClick();
			assertEquals(View.VISIBLE, check.findViewById(R.id.dtc_intro_searching).getVisibility());
			Obd.until(() -> check.findViewById(R.id.dtc_list).getVisibility() == View.VISIBLE);

			assertEquals(View.GONE, check.findViewById(R.id.dtc_intro).getVisibility());
			assertEquals(5, ((ListView) check.findViewById(R.id.dtc_list)).getAdapter().getCount());
			String[] codes = { "P0133", "C0035", "B1000", "U0100", "P0999" };
			// Levels come from dtc_code.db; -1 marks P0999, which the database does not hold.
			int[] tints = { 1, 0, 0, 0, -1 };
			for (int i = 0; i < 5; i++) {
				assertEquals(codes[i], check.dtcItems.get(i).mCode);
				assertEquals(tints[i], check.dtcItems.get(i).mBgColor);
			}
			assertEquals("산소 센서 응답 느림 (뱅크1 센서1)", check.dtcItems.get(0).mDescription);
			assertEquals("등록되지 않은 코드입니다", check.dtcItems.get(4).mDescription);
		} finally {
			obd.stop();
		}
	}

	@Test
	public void elm327AnswerHoldingACodeIsHandedOnAndListed() throws Exception {
		// Seven bytes, an odd count, so nothing is taken for a count byte; the closing 0000 is
		// padding.
		assertEquals(Arrays.asList("P0133", "C0035"), elm327Lists("43 01 33 40 35 00 00 \r\r>"));
	}

	@Test
	public void elm327MultiFrameAnswerOfAnyLengthIsHandedOnOnceAndListed() throws Exception {
		// Two frames after a length header; the 04 after 43 is the count byte and is removed.
		assertEquals(Arrays.asList("P0133", "C0035", "P0217", "U0100"),
				elm327Lists("00A \r0: 43 04 01 33 40 35 \r1: 02 17 C1 00 00 00 00 \r\r>"));
	}

	/** The codes CheckMyCar1 lists when an ELM327 answers 03 so; 03 is asked once. */
	List<String> elm327Lists(String answer) throws Exception {
		Obd obd = new Obd(true, "OBDII");
		// Every command except 03 is answered by ObdLinkTest's ELM script.
		obd.script = ObdLinkTest.elmAnsweringOneAtz(cmd -> cmd.equals("03") ? answer : ObdLinkTest.elm(cmd));
		obd.start();
		try {
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), obd.service.onBind(null));
			CheckMyCar1 check = Robolectric.buildActivity(CheckMyCar1.class).setup().get();
			check.findViewById(R.id.dtc_intro_btn).performClick();
			Obd.until(() -> check.findViewById(R.id.dtc_list).getVisibility() == View.VISIBLE);
			// Read under the list's lock, because another thread adds commands to it.
			synchronized (obd.commands) { assertEquals(1, Collections.frequency(obd.commands, "03")); }
			List<String> listed = new ArrayList<String>();
			for (MyItem item : check.dtcItems) listed.add(item.mCode);
			return listed;
		} finally {
			obd.stop();
		}
	}

	@Test
	public void decodingElm327AnswersPaddingAndNoDtc() {
		assertEquals(Arrays.asList("P0133", "P0420"), CheckMyCar1.decodeDtc("43 01 33 04 20 00 00"));
		// On CAN a single frame carries a count byte after 43.
		assertEquals(Arrays.asList("P0133"), CheckMyCar1.decodeDtc("43 01 01 33 \r\r>"));
		assertEquals(Arrays.asList("P0133", "C0035"), CheckMyCar1.decodeDtc("43 02 01 33 40 35"));
		// Even count again: 00 is dropped as the count byte, which leaves no codes.
		assertEquals(Arrays.asList(), CheckMyCar1.decodeDtc("43 00 \r\r>"));
		// Three frames, six codes in total, and the padding in the last frame is skipped.
		assertEquals(Arrays.asList("P0133", "C0035", "P0217", "U0100", "B1000", "P0420"), CheckMyCar1.decodeDtc(
				"00E \r0: 43 06 01 33 40 35 \r1: 02 17 C1 00 90 00 04 \r2: 20 00 00 00 00 00 00 \r\r>"));
		// An answer made only of padding gives no codes.
		assertEquals(Arrays.asList(), CheckMyCar1.decodeDtc("43 00 00 00 00 00 00"));
		// No 43 prefix means no codes; the screen then shows nodata instead of the list.
		assertEquals(Arrays.asList(), CheckMyCar1.decodeDtc("NO DTC!"));

		CheckMyCar1 check = Robolectric.buildActivity(CheckMyCar1.class).setup().get();
		app.sendBroadcast(new Intent(BackgroundService.ACTION_BR_DTC_MESSAGE).putExtra(BackgroundService.DTC_DATA, "NO DTC!"));
		// Broadcasts are delivered on the main looper, so it must be idled before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, check.findViewById(R.id.nodata).getVisibility());
		assertEquals(View.GONE, check.findViewById(R.id.dtc_list).getVisibility());
	}

	@Test
	public void notConnectedSaysSoAndAsksNothing() {
		BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
		// A new BluetoothService starts in STATE_NONE, so the service behind the binder has no
		// link.
		service.mBTservice = new BluetoothService(service, service.mHandler);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), service.onBind(null));
		CheckMyCar1 check = Robolectric.buildActivity(CheckMyCar1.class).setup().get();
		check.findViewById(R.id.dtc_intro_btn).performClick();
		assertEquals(app.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
		// The click returned before setDtcQuerying, so the flag stays false and the searching view
		// stays hidden.
		assertFalse(service.dtc_querying);
		assertEquals(View.GONE, check.findViewById(R.id.dtc_intro_searching).getVisibility());
	}
}
