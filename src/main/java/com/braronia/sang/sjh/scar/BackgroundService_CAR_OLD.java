/*
 * Keeps a Bluetooth link to an OBD-II adapter that takes AT commands, drives its command sequence,
 * and turns replies into broadcasts and running fuel and distance estimates. A background thread
 * keeps reconnecting to the address stored in preferences. BluetoothService reports state changes
 * and received bytes to mHandler. Once connected, each complete reply either advances the
 * initialization steps or is parsed as a PID answer that chooses the next request, cycling 010C,
 * 010D, 0111, 0105, 0114, 0101. Location fixes add up GPS distance under the same service lock
 * used by the fuel math.
 */
package com.braronia.sang.sjh.scar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

public class BackgroundService_CAR_OLD extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, LocationListener {
	/**
	 * Created in onStartCommand, queried for the highest trip_index on each connect, and closed in
	 * onDestroy.
	 */
	protected SCarDatabaseHelper_KPL helper = null;
	private static final boolean D = true;
	/**
	 * Collects received fragments until the adapter's ">" prompt arrives; it is emptied after each
	 * complete reply and in onStartCommand.
	 */
	public String mTotalReadMessage;
	private String mConnectedDeviceName = null;
	BluetoothService mBTservice = null;
	/**
	 * Volatile because mAutoPairing reads it while onDestroy clears it from another thread; the
	 * loop ends at its next check, after any sleep in progress.
	 */
	volatile boolean mbAutoPairing = true;
	boolean mbBlockSignal = false;
	/**
	 * Cleared when a complete reply reaches initialization step 1, which ends the ATZ repeat
	 * thread started on connect.
	 */
	volatile boolean mbFirstQueryNotYetSucceeded = true;
	/**
	 * A fresh bundle is made on each RPM (0x0C) answer, the other PIDs add their keys to it, and
	 * the 0x01 answer broadcasts it. One full polling cycle therefore yields one bundle.
	 */
	Bundle obdBundle = null;
	/**
	 * Text shown in the status notification; the STATE_NONE branch also compares against it to
	 * announce a disconnect only once.
	 */
	String mBTstate = "BT Disconnected";

	public static final String INCOMING_DATA = "read_msg";
	public static final String ROAD_DATA = "road_msg";
	public static final String OUTGOING_DATA = "write_msg";
	public static final String INFO_DATA_BUNDLE = "info_msg";

	public static final String ACTION_BR_READ_MESSAGE = "com.braronia.sang.sjh.obdii.READ_MSG";
	public static final String ACTION_BR_ROAD_MESSAGE = "com.braronia.sang.sjh.obdii.ROAD_MSG";
	public static final String ACTION_BR_WRITE_MESSAGE = "com.braronia.sang.sjh.obdii.WRITE_MSG";
	public static final String ACTION_BR_INFO_MESSAGE = "com.braronia.sang.sjh.obdii.INFO_MSG";

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_EMERGENCY_OCCURRED = 6;

	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	public static final String CMD_TERMINATOR = "\r";
	public int mIntroCount;
	final private static String TAG = "BackgroundService";

	/**
	 * Instance initializers run in textual order, so mBinder already exists when mSender is cast
	 * from it. Bound clients and the handler then share the same sender object.
	 */
	private final IBinder mBinder;
	{
		mBinder = new CmdSender();
	};
	CmdSender mSender = (CmdSender) mBinder;

	public class CmdSender extends Binder {

		/**
		 * Commands are dropped without notice when the link is not connected or the text is empty.
		 * Otherwise a carriage return is appended before writing the bytes.
		 */
		public void sendMessage(String strCmd) {
			if (mBTservice.getState() == BluetoothService.STATE_CONNECTED) {
				if (strCmd.length() > 0) {
					byte[] send = (strCmd + CMD_TERMINATOR).getBytes();
					mBTservice.write(send);
				}
			}
		}

		boolean isObdConnected() {
			if (mBTservice == null) {
				return false;
			}
			return (mBTservice != null && mBTservice.getState() == BluetoothService.STATE_CONNECTED);
		}
	}

	/**
	 * Waits one second first, then loops. With no usable address it sleeps 5 s. While connecting
	 * it waits 8 s. While connected it re-checks every second for up to 30 s. In any other state
	 * it starts a connection and waits 2 s.
	 */
	Thread mAutoPairing = new Thread(new Runnable() {
		public void run() {
			int bt_status;

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
			}

			while (mbAutoPairing) {
				// The value "none" is treated the same as a missing address.
				if (mRemoteAddr == null || mRemoteAddr.length() == 0 || mRemoteAddr.equals("none")) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				switch (bt_status = mBTservice.getState()) {
				case BluetoothService.STATE_CONNECTING:
					try {
						Thread.sleep(8000);
					} catch (InterruptedException e) {
					}
					break;
				case BluetoothService.STATE_CONNECTED:
					// Poll the connection state every second, for at most 30 seconds
					for (int i = 0; i < 30 && bt_status == BluetoothService.STATE_CONNECTED; i++) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						bt_status = mBTservice.getState();
					}
					break;
				case BluetoothService.STATE_LISTEN:
				default:
					// Android's getRemoteDevice accepts only uppercase hex addresses, so a
					// lowercase stored address would be rejected without toUpperCase.
					mBTservice.connect(BluetoothAdapter
							.getDefaultAdapter().getRemoteDevice(mRemoteAddr.toUpperCase()));
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
					break;
				}
			}
		}
	});

	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			boolean isConnected = false;
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				case BluetoothService.STATE_CONNECTED:
					// The max() aggregate returns a row even for an empty table, so maxTripIndex
					// comes from the cursor in the usual case.
					SQLiteDatabase db = helper.getReadableDatabase();
					Cursor cursor = db.rawQuery("select max(trip_index) from table_kpl", null);
					if (cursor.moveToFirst()) {
						maxTripIndex = cursor.getInt(0);
					} else {
						maxTripIndex = 0;
					}
					cursor.close();
					db.close();

					if (D)
						Log.i(TAG, "MESSAGE_STATE_CHANGE: STATE_CONNECTED");
					mBTstate = "BT Connected To : " + mConnectedDeviceName;
					isConnected = true;
					// Fixes arrive at most every 10 s and after 10 m of movement, from both
					// providers, and go to onLocationChanged.
					locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, BackgroundService_CAR_OLD.this);
					locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, BackgroundService_CAR_OLD.this);
					previousTime = System.currentTimeMillis();
					// Zero marks "no previous throttle reply", so the first 0x11 answer after a
					// reconnect counts no fuel for the time the link was down.
					fc_prev_time = 0;
					Calendar c_now = Calendar.getInstance();
					c_now.setTimeZone(TimeZone.getTimeZone("GMT+9:00"));
					// startTime names the file written by writeLogToSD. It is built with kk, an
					// hour field running 1 to 24.
					startTime = DateFormat.format("yyMMdd_kk시_mm분_ss초", c_now).toString();
					// For other devices, ATZ is resent every 200 ms until a reply reaches step 1
					// or the link drops. Setting mIntroCount to 1 makes that first reply send ATE0
					// next.
					if (!mConnectedDeviceName.startsWith("SCAR")) {
						Log.i(TAG, "SEND FIRST QUERY");
						mIntroCount = 1;
						mbFirstQueryNotYetSucceeded = true;
						new Thread() {
							public void run() {
								while (mbFirstQueryNotYetSucceeded && mSender.isObdConnected()) {
									mSender.sendMessage("ATZ");
									try {
										Thread.sleep(200);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}.start();
					}
					break;
				case BluetoothService.STATE_CONNECTING:
					if (D)
						Log.i(TAG, "MESSAGE_STATE_CHANGE: STATE_CONNECTING");
					mBTstate = "BT Connecting";
					break;
				case BluetoothService.STATE_LISTEN:
					if (D)
						Log.i(TAG, "MESSAGE_STATE_CHANGE: STATE_LISTEN");
					break;
				case BluetoothService.STATE_NONE:
					if (D)
						Log.i(TAG, "MESSAGE_STATE_CHANGE: STATE_NONE");
					// A repeated STATE_NONE returns before building a notification, so a
					// disconnect is announced once.
					if (!mBTstate.equals("BT Disconnected")) {
						mBTstate = "BT Disconnected";
					}
					else {
						return;
					}
					break;
				}
				// Each handled state change replaces the previous notification under the same id.
				// Sound plays only for a successful connect.
				mNotification = new Notification(R.drawable.ic_launcher, mBTstate, System.currentTimeMillis());
				if (isConnected) {
					mNotification.defaults |= Notification.DEFAULT_SOUND;
				}

				mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				mNotification.setLatestEventInfo(BackgroundService_CAR_OLD.this, ("S-Car BT Connection"), ("(" + mBTstate + ")"),
						mContentIntent);
				mNotifyMan.notify(NOTIFICATION_BT_STATUS, mNotification);
				break;
			case MESSAGE_WRITE:
				byte[] writeBuf = (byte[]) msg.obj;
				String writeMessage = new String(writeBuf);
				Intent intent_write = new Intent();
				intent_write.putExtra(OUTGOING_DATA, writeMessage);
				intent_write.setAction(ACTION_BR_WRITE_MESSAGE);
				sendBroadcast(intent_write);
				break;
			case MESSAGE_READ:
				byte[] readBuf = (byte[]) msg.obj;
				// arg1 carries the number of valid bytes in the buffer.
				String readMessage = new String(readBuf, 0, msg.arg1);

				mTotalReadMessage += readMessage;

				if (mTotalReadMessage.endsWith(">")) {
					if (mTotalReadMessage.contains("ING")) {
						// Drops everything up to two characters past the first "."; with no "."
						// present, indexOf gives -1 and only the first two characters are dropped.
						mTotalReadMessage = mTotalReadMessage.substring(mTotalReadMessage.indexOf(".") + 3, mTotalReadMessage.length());
					}
					mTotalReadMessage = mTotalReadMessage.trim();
					boolean endsWithPED = mTotalReadMessage.endsWith("PED >");
					boolean startsWithGT = mTotalReadMessage.startsWith(">");
					boolean startsWithO1 = mTotalReadMessage.startsWith("01");

					// A reply that starts with ">", echoes a "01" request, or ends with "PED >"
					// restarts the sequence from ATZ.
					if (endsWithPED || startsWithGT || startsWithO1) {
						mIntroCount = 0;
					}
					// Initialization commands first, then cyclic polling of OBD PIDs
					switch (mIntroCount) {
					case 0:
						mIntroCount++;
						mSender.sendMessage("ATZ");
						break;
					case 1:
						mbFirstQueryNotYetSucceeded = false;
						mIntroCount++;
						mSender.sendMessage("ATE0");
						break;
					case 2:
						mIntroCount++;
						mSender.sendMessage("ATSP0");
						break;
					case 3:
						mIntroCount++;
						mSender.sendMessage("010C");
						break;
					case 4:
						String rtnCmd = "010C";
						try {
							// A reply such as "41 0C 1A F8" has the PID at characters 3 to 4, byte
							// A at 6 to 7 and byte B at 9 to 10.
							int ansPID = Integer.parseInt(mTotalReadMessage.substring(3, 5), 16);
							switch (ansPID) {
							case 0x01:
								int A = Integer.parseInt(mTotalReadMessage.substring(6, 8), 16);
								// Bit 7 of byte A sets the dtc flag; for example, A = 0x83 gives
								// true and A = 0x03 gives false.
								if (A >= 0x80) {
									obdBundle.putBoolean("dtc", true);
								} else {
									obdBundle.putBoolean("dtc", false);
								}
								obdBundle.putBoolean("isObdConnected", mSender.isObdConnected());

								Intent intent_info = new Intent();
								intent_info.putExtra(INFO_DATA_BUNDLE, obdBundle);
								intent_info.setAction(ACTION_BR_INFO_MESSAGE);
								sendBroadcast(intent_info);
								rtnCmd = "010C";
								break;
							case 0x05:
								// For example, A = 0x7B = 123 gives 123 - 40 = 83.
								int coolant = Integer.parseInt(mTotalReadMessage.substring(6, 8), 16) - 40;
								obdBundle.putInt("coolant", coolant);
								rtnCmd = "0114";
								break;
							case 0x0C:
								int A1 = Integer.parseInt(mTotalReadMessage.substring(6, 8), 16);
								int B1 = Integer.parseInt(mTotalReadMessage.substring(9, 11), 16);
								// For example, A = 0x1A = 26 and B = 0xF8 = 248 give (6656 + 248)
								// / 4 = 1726 rpm.
								rpm = (A1 * 256 + B1) / 4f;
								obdBundle = new Bundle();
								obdBundle.putFloat("rpm", rpm);
								rtnCmd = "010D";
								break;
							case 0x0D:
								// The speed value is byte A as-is, and it feeds the distance
								// estimate on the next throttle reply.
								speed = Integer.parseInt(mTotalReadMessage.substring(6, 8), 16);
								obdBundle.putInt("speed", speed);
								rtnCmd = "0111";
								break;
							case 0x11:
								// Locks the service so these shared totals do not interleave with
								// onLocationChanged.
								synchronized (BackgroundService_CAR_OLD.this) {
									// For example, A = 0x80 = 128 gives about 50.2, which is
									// stored as the integer 50.
									float tps = 100 * (float) Integer.parseInt(mTotalReadMessage.substring(6, 8), 16) / 255;
									obdBundle.putInt("tps", (int) tps);
									// Milliseconds since the previous throttle reply, or 0 for the
									// first one after a connect.
									fc_interval = (fc_prev_time == 0) ? 0 : (System.currentTimeMillis() - fc_prev_time);
									fc_prev_time = System.currentTimeMillis();
									// Fuel consumption estimated from RPM and throttle position
									double fcRpm = (1.337E-10 * rpm * rpm) - (1.986E-7 * rpm) + 0.0001021;
									double fcTps = (1.522E-5d * tps) - (1.013E-4d);
									fc = (fcRpm + fcTps) / 2.0d;
									obdCycleFC = (fc * fc_interval / 1000d) * 10.0 * 2;

									gpsCycleFC += obdCycleFC;
									totalFuel += obdCycleFC;

									// Speed times seconds divided by 3600; for example, 60 over
									// 1000 ms gives about 0.0167.
									obd_dist = (speed * fc_interval / 1000f) / 3600f;
									obd_total_dist += obd_dist;
									gpsCycleObdDist += obd_dist;
									
									// Both ratios are guarded by a zero distance test, so they
									// stay 0 before any movement is counted.
									kpl_obd_cycle = (obd_dist==0)? 0.0d : (obd_dist/ obdCycleFC);
									kpl_obd_ave = (obd_total_dist==0f) ? 0.0 :  (obd_total_dist / totalFuel);
								}
								rtnCmd = "0105";
								break;
							case 0x14:
								float factor = Integer.parseInt(mTotalReadMessage.substring(6, 8), 16);
								// For example, A = 0x5A = 90 gives 0.45.
								float osv = factor / 200f;
								obdBundle.putFloat("osv", osv);
								rtnCmd = "0101";
								break;
							}
						} catch (NumberFormatException nfe) {
						} catch (StringIndexOutOfBoundsException e) {
						} finally {
							// Runs even after a parse error or an unknown PID. rtnCmd then stays
							// "010C", so polling restarts from RPM instead of stalling.
							mSender.sendMessage(rtnCmd);
						}
						break;
					default:
						break;
					}
					// Emptied after every complete reply so the next one is parsed on its own.
					mTotalReadMessage = "";
				}

				break;
			case MESSAGE_DEVICE_NAME:
				// The STATE_CONNECTED branch reads this name, so the name message must arrive
				// before the connected state.
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				break;
			case MESSAGE_TOAST:
				break;
			}
		}
	};

	long previousTime = 0;
	Location previousLoc = null;
	float mDistance = 0f;
	SharedPreferences mPref;
	LocationManager locMan;
	String mRemoteAddr;
	int maxTripIndex;
	String startTime;

	/**
	 * A fixed id, so each status notification replaces the last one.
	 */
	static final int NOTIFICATION_BT_STATUS = 81518;
	NotificationManager mNotifyMan;
	Notification mNotification;
	PendingIntent mContentIntent;

	int speed;
	float obd_dist;
	float rpm;
	double kpl_obd_ave;
	double kpl_obd_cycle;
	long fc_interval;
	double fc;
	double obdCycleFC;
	long fc_prev_time;

	double gpsCycleFC;
	double totalFuel;

	float obd_total_dist;
	float gpsCycleObdDist;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mPref.registerOnSharedPreferenceChangeListener(this);
		mRemoteAddr = mPref.getString("pref_remote_device_macaddr", null);

		helper = new SCarDatabaseHelper_KPL(this.getApplicationContext());

		// A repeated start command keeps the link it has.
		if (mBTservice == null)
			mBTservice = new BluetoothService(this, mHandler);
		locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		mNotifyMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification(R.drawable.ic_launcher, "BT Status Changed", System.currentTimeMillis());
		mNotification.defaults |= Notification.DEFAULT_SOUND;
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent temp_intent = new Intent(this, MainActivity.class);
		temp_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		// Tapping the notification opens MainActivity, reusing an instance already on top.
		mContentIntent = PendingIntent.getActivity(this, 0 , temp_intent, 0 );

		if (!mAutoPairing.isAlive())
			mAutoPairing.start();

		mTotalReadMessage = "";

		rpm = 0;
		speed = 0;

		fc_prev_time = 0;
		fc_interval = 0;
		fc = 0d;
		kpl_obd_cycle = 0;
		kpl_obd_ave = 0;
		obdCycleFC = 0;

		gpsCycleFC = 0;
		totalFuel = 0;
		obd_dist = 0f;
		obd_total_dist = 0f;
		gpsCycleObdDist = 0f;
		maxTripIndex = 0;

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// Stops location and preference callbacks, lets the pairing loop end, closes the link and
		// database, and removes the notification.
		locMan.removeUpdates(this);
		mPref.unregisterOnSharedPreferenceChangeListener(this);
		mbAutoPairing = false;
		if (mBTservice != null) {
			mBTservice.stop();
		}

		if (helper != null) {
			helper.close();
		}

		mNotifyMan.cancel(NOTIFICATION_BT_STATUS);
		if (D)
			Log.i(TAG, "SaferServices.onDestroy()");
		super.onDestroy();
	}

	void sendSOS(String phoneNumber, String message) {
		// A null or empty number sends nothing; no sent or delivery callbacks are requested.
		if (phoneNumber != null && phoneNumber.length() != 0) {
			SmsManager sms = SmsManager.getDefault();
			sms.sendTextMessage(phoneNumber, null, message, null, null);
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("pref_remote_device_macaddr")) {
			mRemoteAddr = sharedPreferences.getString(key, null);
			// Stopping the current link lets the pairing thread see a non-connected state and
			// connect to the new address.
			if (mBTservice != null) {
				mBTservice.stop();
			}
			if (D)
				Log.i(TAG, "device connection changed to " + mRemoteAddr);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			synchronized (BackgroundService_CAR_OLD.this) {
				float distance;

				if (previousLoc == null)
					distance = 0;
				else
					distance = previousLoc.distanceTo(location);

				// A jump over 1000 m between fixes is not added, and clearing previousLoc makes
				// the next fix count 0. For example, a 1500 m jump adds nothing, and counting
				// resumes from the fix after it.
				if (distance > 1000f) {
					previousLoc = null;
				} else {
					previousLoc = location;
					mDistance += distance;
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void writeLogToSD(String eventType) {

		// Appends the event text and a separator line to road_log_<startTime>.txt under external
		// storage. mkdir leaves an existing directory alone, and write errors are only printed.
		String mSDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File file = null;

		File dir = new File(mSDPath + "/road_log");
		dir.mkdir();
		file = new File(mSDPath + "/road_log/road_log_" + startTime + ".txt");

		try {
			FileOutputStream fos = new FileOutputStream(file, true);
			String tmpMsg = eventType + "\n--------------------------------------------------\n";
			try {
				fos.write(tmpMsg.getBytes());
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
