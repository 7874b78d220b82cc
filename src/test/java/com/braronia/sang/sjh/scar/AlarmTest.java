/*
 * Robolectric tests of the collision and rollover alarms. A shadow geocoder returns one fixed
 * address for any position except 0, 0, so the test can wait for the service's currentLoc. The Obd
 * helper drives a non-ELM link whose lines the service reads. The tests check which alarm screen
 * starts, the SOS text and its recipient, and that a second event during an alarm is ignored. They
 * also check the alarm screen's vibration, sound and blinking, and the thresholds of
 * checkCollision and checkSinking.
 */
package com.braronia.sang.sjh.scar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Collision and rollover: the service's check of the accelerometer line, the SOS text, the alarm screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlarmTest.KnownAddress.class)
public class AlarmTest {
	/**
	 * Address text the service must end up holding as currentLoc and putting into each SOS text.
	 */
	static final String ADDRESS = "서울특별시 중구 세종대로 110";

	/** The host's geocoder, knowing one address; none at sea, at 0, 0. */
	@Implements(Geocoder.class)
	public static class KnownAddress {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// 0, 0 gets an empty list, a position with no address.
			if (latitude == 0 && longitude == 0) return new java.util.ArrayList<Address>();
			Address a = new Address(Locale.KOREA);
			a.setAddressLine(0, ADDRESS);
			return Arrays.asList(a);
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	Obd obd;

	@Before
	public void setUp() {
		// Every test starts with a stored SOS recipient, which the SMS assertions compare against.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("recipient01", "01012345678").commit();
		// Every media source reports a 300 ms length with no preparation delay, so the alarm sound
		// can start under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	@After
	public void tearDown() {
		// Stops the fake link if a test started one.
		if (obd != null) obd.stop();
	}

	/** The S-Car device sends a line; the main looper runs until the service has read it. */
	void send(String line) throws Exception {
		// Counts command broadcasts first, so the wait below ends only on a broadcast caused by
		// this line.
		int before = obd.broadcasts(BackgroundService.ACTION_BR_COMMAND_MESSAGE).size();
		obd.feed(obd.socket(), line + "\r\n");
		Obd.until(() -> obd.broadcasts(BackgroundService.ACTION_BR_COMMAND_MESSAGE).size() > before);
	}

	void startLinkAtKnownPlace() throws Exception {
		obd = new Obd(false, "SCAR").start();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.5663);
		here.setLongitude(126.9779);
		// The simulated fix reaches the service's location updates; the wait ends once the
		// geocoded address is stored.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		Obd.until(() -> ADDRESS.equals(obd.service.currentLoc));
	}

	@Test
	public void collisionOpensAlarmAndTextsTheAddressOnce() throws Exception {
		startLinkAtKnownPlace();
		// Three slash pairs joined by colons; the 1.50 in the first pair is above the collision
		// threshold.
		send("0.10/1.50:0.10/0.10:0.10/0.10");
		assertEquals(Collision.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		SmsManager sms = SmsManager.getDefault();
		assertEquals("01012345678", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("충돌 감지\n" + ADDRESS, shadowOf(sms).getLastSentTextMessageParams().getText());

		shadowOf(sms).clearLastSentTextMessageParams();
		// The same collision again while the first alarm's flag is still up: no activity starts
		// and no text is sent.
		send("0.10/1.50:0.10/0.10:0.10/0.10");
		assertNull("no second alarm while one runs", shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(sms).getLastSentTextMessageParams());
	}

	@Test
	public void rolloverOpensSinkingAndTextsTheAddress() throws Exception {
		startLinkAtKnownPlace();
		send("0.10/0.10:0.10/0.10:0.10/0.50");
		assertEquals(Sinking.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("전복 감지\n" + ADDRESS, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

		// A new Sinking screen must reach a red background on its blink view.
		Sinking sinking = Robolectric.buildActivity(Sinking.class).setup().get();
		Obd.until(() -> sinking.findViewById(R.id.sinking_blink).getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) sinking.findViewById(R.id.sinking_blink).getBackground()).getColor() == Color.RED);
	}

	@Test
	public void alarmScreenBlinksVibratesPlaysThenClosesAndClearsTheFlag() {
		BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
		// Any bind gets this service's binder, so the alarm screen talks to the service whose flag
		// is raised below.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), service.onBind(null));
		// The flag is raised by hand, so the test can see the alarm screen clear it when it
		// closes.
		service.mSender.setDoingAlarm(true);

		Collision alarm = Robolectric.buildActivity(Collision.class).setup().get();
		// The screen must vibrate for 3000 ms and start its sound as soon as it is set up.
		assertEquals(3000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(alarm.mp).getState());
		// The background must show white and then red; after that the screen finishes by itself
		// and the service's flag drops.
		Obd.until(() -> alarm.layout.getBackground() instanceof ColorDrawable && ((ColorDrawable) alarm.layout.getBackground()).getColor() == Color.WHITE);
		Obd.until(() -> ((ColorDrawable) alarm.layout.getBackground()).getColor() == Color.RED);
		Obd.until(alarm::isFinishing);
		Obd.until(() -> !service.mSender.isDoingAlarm());
	}

	@Test
	public void collisionThresholdFollowsImpulseLimitAndMalformedLinesRaiseNothing() {
		BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
		// mPref is set by hand so that the test controls the preferences checkCollision reads and
		// can change the limit between checks.
		service.mPref = PreferenceManager.getDefaultSharedPreferences(app);
		// The threshold rises with impulse_limit: at 0 the boundary lies between 0.61 and 0.62 in
		// the first pair, and at 10 it lies between 1.23 and 1.24 in the second pair.
		service.mPref.edit().putInt("impulse_limit", 0).commit();
		assertTrue(service.checkCollision("0.00/0.62:0.00/0.00:0.00/0.00"));
		assertFalse(service.checkCollision("0.00/0.61:0.00/0.00:0.00/0.00"));
		service.mPref.edit().putInt("impulse_limit", 10).commit();
		assertTrue(service.checkCollision("0.00/0.00:0.00/1.24:0.00/0.00"));
		assertFalse(service.checkCollision("0.00/0.00:0.00/1.23:0.00/0.00"));

		// A number that does not parse makes each check return false instead of throwing.
		assertFalse(service.checkCollision("ab.c/1.50:0.10/0.10:0.10/0.10"));
		assertFalse(service.checkSinking("0.10/0.10:0.10/0.10:ab.c/0.50"));
		// The rollover boundary lies between 0.27 and 0.29 in the third pair's second value.
		assertFalse(service.checkSinking("0.10/0.10:0.10/0.10:0.10/0.27"));
		assertTrue(service.checkSinking("0.10/0.10:0.10/0.10:0.10/0.29"));
	}
}
