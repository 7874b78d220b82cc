/*
 * Drives BackgroundService against Obd's scripted adapter in both protocols: the plain one with
 * pref_elm327 off, and ELM327 with its AT start-up. Each test sets a script, brings the link up
 * and then waits with Obd.until on broadcasts, commands or ticker text rather than on time.
 * Waiting this way is needed because answers arrive on the adapter thread and take effect only
 * when the main looper runs. tearDown stops whatever service a test left running.
 */
package com.braronia.sang.sjh.scar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BackgroundService's link to the OBD-II adapter, in both protocols. */
@RunWith(RobolectricTestRunner.class)
public class ObdLinkTest {
	Obd obd;

	@After
	public void tearDown() {
		if (obd != null) obd.stop();
	}

	String notified() {
		NotificationManager nm = (NotificationManager) obd.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(81519);
		// Null while no notification with this id is posted; otherwise the ticker text, which
		// changes as the link connects, drops and returns.
		return n == null ? null : n.tickerText.toString();
	}

	@Test
	public void linkNotifiesBroadcastsAndLogsAndReconnectsAfterLoss() throws Exception {
		obd = new Obd(false, "OBDII");
		obd.script = cmd -> cmd.equals("010C") ? "00:410C1AF8\r\n" : null;
		BluetoothSocket first = obd.socket();
		// Holding connect keeps the link pending long enough to see the Connecting ticker;
		// unblocking then completes it.
		shadowOf(first).blockConnect();
		obd.listen(first);
		obd.service = org.robolectric.Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1).get();
		Obd.until(() -> "BT Connecting".equals(notified()));
		shadowOf(first).unblockConnect();
		Obd.until(() -> "BT Connected To : OBDII".equals(notified()));

		Obd.until(() -> !obd.broadcasts(BackgroundService.ACTION_BR_COMMAND_MESSAGE).isEmpty());
		// The broadcast carries the answer with its "\r\n" ending turned into "\n".
		assertEquals("00:410C1AF8\n", obd.broadcasts(BackgroundService.ACTION_BR_COMMAND_MESSAGE).get(0).getStringExtra(BackgroundService.COMMAND_DATA));
		assertEquals("010C\r\n", obd.broadcasts(BackgroundService.ACTION_BR_WRITE_MESSAGE).get(0).getStringExtra(BackgroundService.OUTGOING_DATA));
		// The file name comes from the running service's startTime, so the test reads it from the
		// service.
		File log = new File(Environment.getExternalStorageDirectory(), "road_log/road_log_" + obd.service.startTime + ".txt");
		String logged = new String(Files.readAllBytes(log.toPath()));
		assertTrue(logged, logged.contains("SEND : 010C\r\n") && logged.contains("00:410C1AF8\n"));

		// A second listening socket must exist before the first dies, or the reconnect would get
		// only the closed one.
		Obd.newSocketNextTime();
		BluetoothSocket second = obd.socket();
		obd.listen(second);
		// Closing the feeder ends the app's reads on the first socket, which the service takes as
		// loss of the link.
		shadowOf(first).getInputStreamFeeder().close();
		Obd.until(() -> "BT Disconnected".equals(notified()));
		Obd.until(() -> "BT Connected To : OBDII".equals(notified()));
		assertTrue(obd.service.mSender.isObdConnected());
	}

	/**
	 * By standard OBD-II scaling these give the values asserted below. 1A F8 is 6904 / 4 = 1726
	 * rpm, 3C is 60 km/h and 01 F4 is 500 / 100 = 5.0 g/s of air. 5A is 90 - 40 = 50 degrees of
	 * coolant, A0 is 160 / 200 = 0.8 V and 80 is 128 of 255 fuel level.
	 */
	static final Map<String, String> SCAR = new HashMap<String, String>();
	static {
		SCAR.put("010C", "00:410C1AF8\r\n");
		SCAR.put("010D", "00:410D3C\r\n");
		SCAR.put("0110", "00:411001F4\r\n");
		SCAR.put("0105", "00:41055A\r\n");
		SCAR.put("0114", "00:4114A0\r\n");
		SCAR.put("012F", "00:412F80\r\n");
		SCAR.put("0101", "00:410181\r\n");
	}

	@Test
	public void sCarCycleFillsInfoBundleFromAnswersSplitAcrossReads() throws Exception {
		obd = new Obd(false, "SCAR");
		obd.script = SCAR::get;
		obd.splitAnswers = true;
		obd.start();
		Obd.until(() -> !obd.broadcasts(BackgroundService.ACTION_BR_INFO_MESSAGE).isEmpty());

		// The first seven commands must be one full cycle in this order; later ones may already
		// follow.
		assertEquals(Arrays.asList("010C", "010D", "0110", "0105", "0114", "012F", "0101"), obd.commands().subList(0, 7));
		Bundle b = obd.broadcasts(BackgroundService.ACTION_BR_INFO_MESSAGE).get(0).getBundleExtra(BackgroundService.INFO_DATA_BUNDLE);
		assertEquals(1726f, b.getFloat("rpm"), 0);
		assertEquals(60, b.getInt("speed"));
		assertEquals(5.0f, b.getFloat("maf"), 0);
		assertEquals(10731.0 * 60 / 3600 / 5.0, b.getDouble("kpl"), 1e-9);
		assertEquals(50, b.getInt("coolant"));
		assertEquals(0.8f, b.getFloat("osv"), 1e-6);
		assertEquals(128 * 100 / 255.0f, b.getFloat("fuelLevel"), 1e-4);
		// The top bit of 0101's first data byte, 0x81, is set, so the trouble-code flag is on.
		assertTrue(b.getBoolean("dtc"));
		assertTrue(b.getBoolean("isObdConnected"));
	}

	@Test
	public void sCarQueryThreadPassesAPidTheCarLacksAndEndsWithTheService() throws Exception {
		obd = new Obd(false, "SCAR");
		// NO DATA for one PID must not stop the cycle: speed still arrives and fuelLevel is simply
		// absent.
		obd.script = cmd -> cmd.equals("012F") ? "NO DATA\r\n" : SCAR.get(cmd);
		obd.start();
		Obd.until(() -> !obd.broadcasts(BackgroundService.ACTION_BR_INFO_MESSAGE).isEmpty());
		Bundle b = obd.broadcasts(BackgroundService.ACTION_BR_INFO_MESSAGE).get(0).getBundleExtra(BackgroundService.INFO_DATA_BUNDLE);
		assertEquals(60, b.getInt("speed"));
		assertFalse(b.containsKey("fuelLevel"));

		obd.script = cmd -> null;
		synchronized (obd.commands) { obd.commands.clear(); }
		// Even with a silent adapter the query thread keeps sending, so two new commands prove it
		// is running before the service is destroyed.
		Obd.until(() -> { synchronized (obd.commands) { return obd.commands.size() >= 2; } });
		obd.service.onDestroy();
		obd.service.mQueryThread.join(2000);
		assertFalse(obd.service.mQueryThread.isAlive());
		// Already destroyed above; clearing service keeps tearDown from calling onDestroy again.
		obd.service = null;
	}

	@Test
	public void aSecondStartKeepsTheLinkAndTheSmsReceiver() throws Exception {
		obd = new Obd(false, "SCAR");
		obd.start();
		obd.service.onStartCommand(null, 0, 2);
		assertTrue(obd.service.mSender.isObdConnected());
		obd.app.sendBroadcast(new android.content.Intent("android.provider.Telephony.SMS_RECEIVED")
			.putExtra("pdus", new Object[] { FuelTest.pdu("국민카드승인\n50,000원\nSK에너지주유소") }));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(CarNote1_Insert.class.getName(), shadowOf(obd.app).getNextStartedActivity().getComponent().getClassName());
		// Exactly one activity for one SMS, so the second start left the link up and did not
		// register the receiver twice.
		assertEquals(null, shadowOf(obd.app).getNextStartedActivity());
	}

	static String elm(String cmd) {
		switch (cmd) {
		// Each reply ends with the '>' prompt; any other command gets null and so stays
		// unanswered.
		case "ATZ": return "\r\rELM327 v1.5\r\r>";
		case "ATE0": case "ATSP0": return "OK\r\r>";
		case "010C": return "41 0C 1A F8 \r\r>";
		case "010D": return "41 0D 3C \r\r>";
		case "0111": return "41 11 80 \r\r>";
		case "0105": return "41 05 5A \r\r>";
		case "0114": return "41 14 A0 FF \r\r>";
		case "0101": return "41 01 81 07 65 04 \r\r>";
		}
		return null;
	}

	/** The adapter resets once: only the first ATZ is answered. */
	static java.util.function.Function<String, String> elmAnsweringOneAtz(java.util.function.Function<String, String> rest) {
		// A one-element array lets the lambda flip the flag. Each call of this method makes its
		// own flag, so a new script after a reconnect answers one ATZ again.
		boolean[] reset = { false };
		return cmd -> {
			if (!cmd.equals("ATZ")) return rest.apply(cmd);
			if (reset[0]) return null;
			reset[0] = true;
			return elm(cmd);
		};
	}

	@Test
	public void elm327InitialisesThenChainsPidsAndHandsOnFuelUse() throws Exception {
		obd = new Obd(true, "OBDII");
		obd.script = elmAnsweringOneAtz(ObdLinkTest::elm);
		obd.start();
		Obd.until(() -> obd.broadcasts(BackgroundService.ACTION_BR_INFO_MESSAGE).size() >= 2);

		List<String> sent = obd.commands();
		// Unanswered ATZ may be repeated, so it is dropped before comparing.
		sent.removeIf("ATZ"::equals);
		// The ninth entry is 010C again: the chain starts over after 0101. Throttle is asked as
		// 0111 here, not 012F as in the plain protocol.
		assertEquals(Arrays.asList("ATE0", "ATSP0", "010C", "010D", "0111", "0105", "0114", "0101", "010C"), sent.subList(0, 9));
		Bundle b = obd.broadcasts(BackgroundService.ACTION_BR_INFO_MESSAGE).get(1).getBundleExtra(BackgroundService.INFO_DATA_BUNDLE);
		assertEquals(1726f, b.getFloat("rpm"), 0);
		assertEquals(60, b.getInt("speed"));
		// 0x80 is 128, and 128 * 100 / 255 is 50.2, stored as 50.
		assertEquals(50, b.getInt("tps"));
		assertEquals(50, b.getInt("coolant"));
		assertEquals(0.8f, b.getFloat("osv"), 1e-6);
		assertTrue(b.getBoolean("dtc"));
		// Fuel use per cycle comes from rpm and throttle; km/L is then the same whatever the cycle's length.
		double fc = ((1.337e-10 * 1726 * 1726) - (1.986e-7 * 1726) + 0.0001021 + (1.522e-5 * (100 * 128f / 255)) - 0.0001013) / 2;
		double kpl = (60 / 3600.0) / (fc * 10 * 2);
		// With these inputs fc is about 4.10e-4, so kpl is 0.01667 / 0.00820, about 2.03 km/L;
		// every cycle has the same inputs, so the average equals it.
		assertEquals(kpl, b.getDouble("kpl"), 0.01);
		assertEquals(kpl, b.getDouble("aveKpl"), 0.01);
	}

	@Test
	public void elm327StartsOverAfterAReconnect() throws Exception {
		obd = new Obd(true, "OBDII");
		obd.script = elmAnsweringOneAtz(ObdLinkTest::elm);
		BluetoothSocket first = obd.socket();
		obd.start();
		Obd.until(() -> obd.commands().contains("0101"));

		Obd.newSocketNextTime();
		obd.listen(obd.socket());
		// The first throttle answer of the new trip counts no time: not the minutes spent offline.
		long[] firstInterval = { -1, 0 };
		obd.script = elmAnsweringOneAtz(cmd -> {
			if (cmd.equals("ATE0")) firstInterval[1] = 1;
			if (cmd.equals("0105") && firstInterval[1] == 1 && firstInterval[0] < 0) firstInterval[0] = obd.service.fc_interval;
			return elm(cmd);
		});
		shadowOf(first).getInputStreamFeeder().close();
		// Waiting for the drop before clearing leaves only the new link's commands in the list.
		Obd.until(() -> !obd.service.mSender.isObdConnected());
		synchronized (obd.commands) { obd.commands.clear(); }
		Obd.until(() -> obd.commands().contains("0101"));
		List<String> sent = obd.commands();
		assertEquals("ATZ", sent.get(0));
		sent.removeIf("ATZ"::equals);
		assertEquals(Arrays.asList("ATE0", "ATSP0", "010C", "010D", "0111", "0105", "0114", "0101"), sent.subList(0, 8));
		assertEquals(0, firstInterval[0]);
	}

	@Test
	public void elm327SkipsSearchingAndStartsOverOnNoData() throws Exception {
		obd = new Obd(true, "OBDII");
		// The 010C answer is preceded by a SEARCHING... line that must be skipped to still read
		// 1726 rpm. NO DATA for 010D must send the service back to ATZ.
		obd.script = elmAnsweringOneAtz(cmd -> cmd.equals("010C") ? "SEARCHING...\r41 0C 1A F8 \r\r>"
				: cmd.equals("010D") ? "NO DATA\r\r>" : elm(cmd));
		obd.start();
		Obd.until(() -> obd.commands().contains("010D") && obd.commands().lastIndexOf("ATZ") > obd.commands().indexOf("010D"));
		assertEquals(1726f, obd.service.rpm, 0);
	}

	@Test
	public void nothingIsSentWhileNotConnected() {
		obd = new Obd(false, "OBDII");
		obd.service = org.robolectric.Robolectric.buildService(BackgroundService.class).create().get();
		// A BluetoothService that was never connected, put in place directly so sendMessage finds
		// no link.
		obd.service.mBTservice = new BluetoothService(obd.service, obd.service.mHandler);
		obd.service.mSender.sendMessage("010C");
		Obd.until(() -> true);
		assertFalse(obd.service.mSender.isObdConnected());
		assertTrue(obd.broadcasts(BackgroundService.ACTION_BR_WRITE_MESSAGE).isEmpty());
		obd.service = null;
	}
}
