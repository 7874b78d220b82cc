/*
 * Feeds the gauge screens, the PID log screen and the door lock the same broadcasts
 * BackgroundService sends. Results are checked through fields, started activities and pixels of
 * drawn frames; native graphics mode makes getPixel return real colours. Each frame comes from
 * Frames.draw with the screen's own GameThread and a callback that clears its loop flag. The door
 * lock test binds a running service fed by Obd, so button clicks reach the adapter as commands.
 */
package com.braronia.sang.sjh.scar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The screens that show and drive the OBD-II link: gauges and door lock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObdScreensTest {
	final Application app = RuntimeEnvironment.getApplication();

	void broadcastInfo(Bundle b) {
		app.sendBroadcast(new Intent(BackgroundService.ACTION_BR_INFO_MESSAGE).putExtra(BackgroundService.INFO_DATA_BUNDLE, b));
		// Receivers run on the main looper, so a broadcast has no effect until it is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@Config(qualifiers = "+land")
	public void gaugesShowWhatTheLinkBroadcastsAndSwipesMoveOn() throws Exception {
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		InfoScreen1 s1 = Robolectric.buildActivity(InfoScreen1.class).setup().get();
		Bundle b = new Bundle();
		b.putFloat("rpm", 5000);
		b.putInt("speed", 60);
		b.putBoolean("isObdConnected", true);
		b.putDouble("kpl", 15.0);
		broadcastInfo(b);
		assertEquals(112f, s1.csv1.targetDegree, 1e-3);
		// The second needle's target is the speed itself, 60.
		assertEquals(60f, s1.csv1.targetDegree2, 0);
		InfoScreen1.InfoCSV1.GameThread t1 = s1.csv1.mThread;
		t1.setLoop(true);
		Bitmap frame = Frames.draw(t1, dm.widthPixels, dm.heightPixels, () -> t1.setLoop(false));
		RectF check = t1.check_rect;
		// Masking with 0xFFFFFF drops alpha so only RGB is compared.
		assertEquals("engine lamp on", 0xF39C12, frame.getPixel((int) check.centerX(), (int) (check.top + check.height() / 8)) & 0xFFFFFF);

		// A drag from x 250 to x 50 within 10 ms is a leftward swipe, which opens the ELM327 fuel
		// screen.
		s1.csv1.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 100, 0));
		s1.csv1.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 100, 0));
		assertEquals(InfoScreen2_ELM327.class.getName(), shadowOf(s1).getNextStartedActivity().getComponent().getClassName());

		InfoScreen2_ELM327 s2 = Robolectric.buildActivity(InfoScreen2_ELM327.class).setup().get();
		broadcastInfo(b);
		InfoScreen2_ELM327.InfoCSV2_ELM327.GameThread t2 = s2.csv2.mThread;
		t2.setLoop(true);
		frame = Frames.draw(t2, dm.widthPixels, dm.heightPixels, () -> t2.setLoop(false));
		// One pixel inside the top-left corner of kpl_good, which is drawn centred on pxKPL,
		// pyKPL.
		int x = (int) (t2.pxKPL - t2.kpl_good.getWidth() / 2) + 1, y = (int) (t2.pyKPL - t2.kpl_good.getHeight() / 2) + 1;
		assertEquals("15 km/L is good", 0x2ECC71, frame.getPixel(x, y) & 0xFFFFFF);

		InfoScreen2 s2s = Robolectric.buildActivity(InfoScreen2.class).setup().get();
		b.putDouble("kpl", 9.0);
		broadcastInfo(b);
		// The arc's current angle is set directly rather than waiting for it to move.
		s2s.csv2.currentDegree = 90;
		InfoScreen2.InfoCSV2.GameThread t2s = s2s.csv2.mThread;
		t2s.setLoop(true);
		frame = Frames.draw(t2s, dm.widthPixels, dm.heightPixels, () -> t2s.setLoop(false));
		float band = dm.widthPixels * 0.23f;
		// Both samples lie on a circle of radius 0.23 of the screen width around pxKPL, pyKPL. At
		// 210 degrees the sample falls within the 9 km/L arc; at 330 degrees it lies past its end,
		// where only 0x111111 should show.
		int inside = frame.getPixel((int) (t2s.pxKPL + band * Math.cos(Math.toRadians(210))), (int) (t2s.pyKPL + band * Math.sin(Math.toRadians(210))));
		int past = frame.getPixel((int) (t2s.pxKPL + band * Math.cos(Math.toRadians(330))), (int) (t2s.pyKPL + band * Math.sin(Math.toRadians(330))));
		assertTrue("9 km/L arc shows on the band", (inside & 0xFFFFFF) != 0x111111 && (inside & 0xFFFFFF) != 0x2C3E50);
		assertEquals("nothing past the arc's end", 0x111111, past & 0xFFFFFF);

		InfoScreen4 s4 = Robolectric.buildActivity(InfoScreen4.class).setup().get();
		app.sendBroadcast(new Intent(BackgroundService.ACTION_BR_COMMAND_MESSAGE).putExtra(BackgroundService.COMMAND_DATA, "00:410C1AF8\n"));
		app.sendBroadcast(new Intent(BackgroundService.ACTION_BR_COMMAND_MESSAGE).putExtra(BackgroundService.COMMAND_DATA, "00:410D3C\n"));
		shadowOf(Looper.getMainLooper()).idle();
		// The log lists the newest answer first.
		assertEquals("00:410D3C\n00:410C1AF8\n", ((TextView) s4.findViewById(R.id.pid_log)).getText().toString());
		// Down and up at the same point make a tap, which opens InfoScreen3.
		s4.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
		s4.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 300, 0));
		assertEquals(InfoScreen3.class.getName(), shadowOf(s4).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void doorLockSendsUnlockAndLockAndSwapsImages() throws Exception {
		DoorLock unbound = Robolectric.buildActivity(DoorLock.class).create().get();
		unbound.findViewById(R.id.btn_unlock).performClick();
		// With no bound service the click leaves the unlock image unchanged.
		assertEquals(R.drawable.btn_unlock, shadowOf(unbound.findViewById(R.id.btn_unlock).getBackground()).getCreatedFromResId());

		Obd obd = new Obd(false, "SCAR").start();
		try {
			// Binding to BackgroundService now returns the running service's binder, so DoorLock
			// reaches the live link.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), obd.service.onBind(null));
			DoorLock door = Robolectric.buildActivity(DoorLock.class).setup().get();
			Button unlock = (Button) door.findViewById(R.id.btn_unlock);
			Button lock = (Button) door.findViewById(R.id.btn_lock);

			unlock.performClick();
			// Unlock reaches the adapter as FF and lock as FE.
			Obd.until(() -> obd.commands().contains("FF"));
			assertEquals(R.drawable.btn_unlocked, shadowOf(unlock.getBackground()).getCreatedFromResId());
			assertEquals(R.drawable.btn_lock, shadowOf(lock.getBackground()).getCreatedFromResId());

			lock.performClick();
			Obd.until(() -> obd.commands().contains("FE"));
			assertEquals(R.drawable.btn_locked, shadowOf(lock.getBackground()).getCreatedFromResId());
			assertEquals(R.drawable.btn_unlock, shadowOf(unlock.getBackground()).getCreatedFromResId());
			assertTrue(obd.commands().indexOf("FF") < obd.commands().indexOf("FE"));
		} finally {
			obd.stop();
		}
	}
}
