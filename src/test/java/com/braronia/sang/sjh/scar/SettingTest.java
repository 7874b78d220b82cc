/*
 * Opens the Setting activity with two paired devices and drives its four table rows. Each row
 * opens a dialog whose choice is written to default preferences at once and echoed in the row's
 * second cell. The last two tests tie the screen to BackgroundService: the impulse limit moves
 * checkCollision's threshold, and picking another device makes a running service reconnect to it.
 */
package com.braronia.sang.sjh.scar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen: the four values the service reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	static final String OTHER = "66:77:88:99:AA:BB";
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	Setting open() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Insertion order fixes the list order: Obd.ADDR is item 0, and OTHER is item 1, the one
		// the tests click.
		Set<BluetoothDevice> paired = new LinkedHashSet<BluetoothDevice>();
		paired.add(adapter.getRemoteDevice(Obd.ADDR));
		paired.add(adapter.getRemoteDevice(OTHER));
		// This name is what the reconnect notification must show.
		shadowOf(adapter.getRemoteDevice(OTHER)).setName("ELM327 v1.5");
		shadowOf(adapter).setBondedDevices(paired);
		return Robolectric.buildActivity(Setting.class).setup().get();
	}

	TableRow row(Setting s, int i) {
		return (TableRow) ((TableLayout) s.findViewById(R.id.tl)).getChildAt(i);
	}

	String shown(Setting s, int i) {
		// Column 1 of a row holds the value shown.
		return ((TextView) row(s, i).getChildAt(1)).getText().toString();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachChoiceIsSavedAtOnceAndShownInItsRow() {
		Setting s = open();
		row(s, 0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals(OTHER, prefs.getString("pref_remote_device_macaddr", null));
		assertEquals(OTHER, shown(s, 0));

		row(s, 1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertTrue(prefs.getBoolean("pref_elm327", false));
		assertEquals("ELM327 어댑터", shown(s, 1));

		row(s, 2).performClick();
		AlertDialog number = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(number).getView()).setText("01012345678");
		number.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("01012345678", prefs.getString("recipient01", null));
		assertEquals("01012345678", shown(s, 2));

		row(s, 3).performClick();
		Dialog slider = ShadowDialog.getLatestDialog();
		// The slider starts at 5, the value used while impulse_limit is unset.
		assertEquals("5", ((TextView) slider.findViewById(R.id.rate_value)).getText().toString());
		((SeekBar) slider.findViewById(R.id.seek_rate)).setProgress(8);
		// The label follows the bar at once; only confirm writes the preference.
		assertEquals("8", ((TextView) slider.findViewById(R.id.rate_value)).getText().toString());
		slider.findViewById(R.id.confirm).performClick();
		assertEquals(8, prefs.getInt("impulse_limit", 5));
		assertEquals("8", shown(s, 3));
	}

	@Test
	public void sliderLeftWithCancelChangesNothing() {
		Setting s = open();
		row(s, 3).performClick();
		Dialog slider = ShadowDialog.getLatestDialog();
		((SeekBar) slider.findViewById(R.id.seek_rate)).setProgress(1);
		slider.findViewById(R.id.cancel).performClick();
		// Cancel writes nothing, so the key stays absent and the row keeps showing 5.
		assertFalse(prefs.contains("impulse_limit"));
		assertEquals("5", shown(s, 3));
		assertFalse(slider.isShowing());
	}

	@Test
	public void impulseLimitSetHereMovesTheServicesCollisionThreshold() {
		BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
		// The service reads the same preferences the screen writes to.
		service.mPref = prefs;
		String jumpOfOne = "0.00/1.00:0.00/0.00:0.00/0.00";
		// Flagged under the default limit, but no longer once the limit is 10.
		assertTrue(service.checkCollision(jumpOfOne));
		Setting s = open();
		row(s, 3).performClick();
		Dialog slider = ShadowDialog.getLatestDialog();
		((SeekBar) slider.findViewById(R.id.seek_rate)).setProgress(10);
		slider.findViewById(R.id.confirm).performClick();
		assertFalse(service.checkCollision(jumpOfOne));
	}

	@Test
	public void serviceDropsItsLinkAndConnectsToTheNewAdapter() throws Exception {
		Obd obd = new Obd(false, "SCAR").start();
		try {
			// A new listening socket must be ready before the device changes, since the reconnect
			// takes the next socket.
			Obd.newSocketNextTime();
			obd.listen(obd.socket());
			Setting s = open();
			row(s, 0).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			idle();
			// The running service has the new address as soon as the choice is saved, without
			// being restarted.
			assertEquals(OTHER, obd.service.mRemoteAddr);
			Obd.until(() -> "BT Connected To : ELM327 v1.5".equals(
					shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(81519).tickerText.toString()));
		} finally {
			obd.stop();
		}
	}
}
