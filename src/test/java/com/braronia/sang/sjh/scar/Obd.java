/*
 * Stands in for an OBD-II adapter under Robolectric. The constructor enables the shadow Bluetooth
 * adapter, names the remote device and stores the protocol flag and address in default
 * preferences. listen puts a daemon thread on a socket that records each command line and writes
 * back what script returns. start wires that to a freshly started BackgroundService and waits for
 * the link. Tests then read commands, broadcasts and notifications, and must use until for
 * anything the service's handler does, since only until runs the main looper.
 */
package com.braronia.sang.sjh.scar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * The OBD-II adapter on the other end of ShadowBluetoothSocket: it reads the app's commands and
 * answers each with what the test's script gives (null: no answer).
 */
class Obd {
	static final String ADDR = "00:11:22:33:44:55";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every command line as received, repeats included; adapter threads write it and tests read
	 * it, so every access holds its lock.
	 */
	final List<String> commands = new ArrayList<String>();
	BackgroundService service;
	/**
	 * Read afresh for each command, so a test may swap it while a link is live.
	 */
	volatile Function<String, String> script = cmd -> null;
	/**
	 * When set, an answer of 13 bytes goes out as 6 bytes, then 7 bytes 30 ms later, so the app
	 * has to join pieces of one answer.
	 */
	volatile boolean splitAnswers;

	Obd(boolean elm327, String deviceName) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR)).setName(deviceName);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putBoolean("pref_elm327", elm327).putString("pref_remote_device_macaddr", ADDR).commit();
	}

	/** The socket the app gets next; a new one after the previous was closed. */
	BluetoothSocket socket() throws IOException {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR)
			.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	static void newSocketNextTime() {
		// The shadow device hands out the socket held in this static field; clearing it makes the
		// next socket() build a new one instead of returning the closed one.
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
	}

	Obd start() throws IOException {
		// Listening comes first because the service connects to this same cached socket during
		// startCommand, and its first command must find the adapter thread already reading.
		listen(socket());
		service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1).get();
		until(() -> service.mSender.isObdConnected());
		return this;
	}

	/** Answers the app's commands on this socket, line by line ("\r\n" or "\r" ends one). */
	void listen(BluetoothSocket socket) throws IOException {
		// The adapter sees each command as soon as it is written.
		PipedInputStream fromApp = new PipedInputStream();
		shadowOf(socket).setOutputStream(new PipedOutputStream(fromApp) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				super.write(b, off, len);
				// Flushing after every write wakes the reader blocked in read at once, so a
				// command is seen as soon as the app writes it.
				flush();
			}
		});
		OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
		Thread adapter = new Thread(() -> {
			StringBuilder line = new StringBuilder();
			try {
				for (int c; (c = fromApp.read()) >= 0; ) {
					if (c != '\r' && c != '\n') { line.append((char) c); continue; }
					// A "\r\n" ending leaves an empty line after the \r; skipping it keeps every
					// recorded command non-empty.
					if (line.length() == 0) continue;
					String cmd = line.toString();
					line.setLength(0);
					synchronized (commands) { commands.add(cmd); }
					String answer = script.apply(cmd);
					if (answer == null) continue;
					byte[] bytes = answer.getBytes();
					int half = splitAnswers ? bytes.length / 2 : bytes.length;
					toApp.write(bytes, 0, half);
					toApp.flush();
					if (half < bytes.length) {
						Thread.sleep(30);
						toApp.write(bytes, half, bytes.length - half);
						toApp.flush();
					}
				}
			} catch (IOException | InterruptedException e) {
				// the link is gone
			}
		});
		// Daemon, so a thread still blocked in read cannot keep the JVM alive; the loop ends on
		// end of stream or when the pipe fails.
		adapter.setDaemon(true);
		adapter.start();
	}

	void feed(BluetoothSocket socket, String text) throws IOException {
		shadowOf(socket).getInputStreamFeeder().write(text.getBytes());
		shadowOf(socket).getInputStreamFeeder().flush();
	}

	/** The commands sent, a command repeated while its answer was on the way counted once. */
	List<String> commands() {
		// Only neighbours collapse: [010C, 010C, 010D, 010C] becomes [010C, 010D, 010C]. The
		// result is a fresh list callers may edit.
		List<String> distinct = new ArrayList<String>();
		synchronized (commands) {
			for (String c : commands)
				if (distinct.isEmpty() || !distinct.get(distinct.size() - 1).equals(c)) distinct.add(c);
		}
		return distinct;
	}

	List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction())) found.add(i);
		return found;
	}

	/** Runs the main looper, where the service's handler lives, until the condition holds. */
	static void until(BooleanSupplier condition) {
		// After 15 seconds fail throws; until then the main looper is drained every 10 ms so
		// posted handler work runs before the next check.
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { return; }
		}
	}

	void stop() {
		// Null when no service was started or a test already destroyed it, so onDestroy runs at
		// most once from here.
		if (service != null) service.onDestroy();
	}
}
