/*
 * Tests the launcher screen MainActivity under native graphics, so its drawing can be read back as
 * pixels. launch resolves the activity through the package's launcher intent and runs it through
 * setup. The main test checks the started service, the copied dtc_code.db, the colours drawn for
 * the menu wheel, that a second drawing thread does not duplicate items, and the screen each item
 * opens on a tap. A second test declines the Bluetooth request and expects the screen to finish.
 */
package com.braronia.sang.sjh.scar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The app's start: MainActivity as the launcher opens it, and its menu wheel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/**
	 * The class comes from the launcher intent, so the test follows whichever activity the
	 * manifest marks as launcher; the unchecked cast requires it to be a MainActivity.
	 */
	static ActivityController<MainActivity> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<MainActivity> cls = (Class<MainActivity>) Class.forName(launcher.getComponent().getClassName());
		return Robolectric.buildActivity(cls, launcher).setup();
	}

	@Test
	public void startsServiceCopiesDtcDatabaseDrawsWheelAndOpensEachItem() throws Exception {
		MainActivity main = launch().get();
		Application app = RuntimeEnvironment.getApplication();

		// Launching must have started BackgroundService.
		assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The asset must match the file at this path under the files directory byte for byte.
		File db = new File(main.getFilesDir().getPath() + main.getPackageName() + "/databases/dtc_code.db");
		try (InputStream asset = main.getAssets().open("dtc_code.db")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(db.toPath()));
		}

		// Renders one frame of the surface view's own thread into a 600×1000 bitmap; the stop
		// action clears runFlag once the frame is posted.
		Bitmap screen = Frames.draw(main.csv.mThread, 600, 1000, () -> main.csv.mThread.runFlag = false);
		// The frame leaves exactly six items, whose rects place the samples and taps below.
		assertEquals(6, main.items.size());
		int[] colors = { 0x2980B9, 0x16A085, 0xC0392B, 0x8E44AD, 0xD68910, 0x566573 };
		for (int i = 0; i < 5; i++) {
			MainMenuItem item = main.items.get(i);
			// Each of the first five items is sampled at its horizontal centre, a fifth of its
			// height below its top. Masking with 0xFFFFFF drops alpha, so only the RGB value is
			// compared.
			assertEquals(colors[i], screen.getPixel((int) item.rect.centerX(), (int) (item.rect.top + item.rect.height() / 5)) & 0xFFFFFF);
		}

		// Back from a screen: a new drawing thread builds the wheel again, not a second one beside it.
		MainActivity.CustomSurfaceView.GameThread again = main.csv.new GameThread(null, main);
		Frames.draw(again, 600, 1000, () -> again.runFlag = false);
		// Still six after the second frame, where appending would give twelve.
		assertEquals(6, main.items.size());

		Class<?>[] opens = { DoorLock.class, InfoScreen1.class, CheckMyCar1.class, RoadManager.class, CarNote4_0.class, Setting.class };
		for (int i = 0; i < 6; i++) {
			float x = main.items.get(i).rect.centerX(), y = main.items.get(i).rect.centerY();
			// A down and then an up at the same point, 10 ms apart, count as a tap on the item
			// there. Each tap must start the screen at the same index in opens.
			main.csv.onTouch(main.csv, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
			main.csv.onTouch(main.csv, MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
			assertEquals(opens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void decliningBluetoothClosesTheApp() throws Exception {
		MainActivity main = launch().get();
		// The first activity started for a result is the Bluetooth enable request.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// Answering it with RESULT_CANCELED must make the screen finish.
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}
}
