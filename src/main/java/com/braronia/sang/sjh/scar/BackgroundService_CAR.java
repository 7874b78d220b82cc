/*
 * Runs as a started Android service that keeps a Bluetooth link to a saved OBD-II adapter,
 * initializes and polls it, derives fuel-economy figures, and logs each GPS fix with those figures
 * to SQLite. onStartCommand sets up preferences, the BluetoothService, an SMS receiver, the
 * notification, the auto-pairing thread and location updates. The auto-pairing thread reconnects
 * whenever the link is down. BluetoothService reports to mHandler, which rebuilds replies until
 * the '>' prompt, steps an init sequence and then cycles through PIDs. onLocationChanged consumes
 * the per-fix fuel and distance accumulators under the same lock the throttle branch uses, while
 * bound clients send commands through CmdSender.
 */
package com.braronia.sang.sjh.scar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.telephony.SmsMessage;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fields below are touched from the main-thread handler, the auto-pairing thread, the ATZ resend
 * thread and the location callback, which is why some are volatile and the fuel math is
 * synchronized on this instance.
 */
public class BackgroundService_CAR extends Service implements
		SharedPreferences.OnSharedPreferenceChangeListener, LocationListener

{
	// Debugging
	private static final String TAG = "BackgroundService";
	/**
	 * Gates the Log.i calls in the handler and preference listener.
	 */
	private static final boolean D = true;

	// Notification
	static final int NOTIFICATION_BT_STATUS = 81518;

	// Database
	protected SCarDatabaseHelper_KPL helper = null;

	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * For MESSAGE_READ the handler takes msg.obj as the byte buffer and msg.arg1 as the count of
	 * valid bytes in it.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_EMERGENCY_OCCURRED = 6;

	/**
	 * This class broadcasts WRITE from the handler, INFO after a full polling round and WEATHER on
	 * each location fix.
	 */
	public static final String ACTION_BR_READ_MESSAGE = "com.braronia.sang.sjh.obdii.READ_MSG";
	public static final String ACTION_BR_WRITE_MESSAGE = "com.braronia.sang.sjh.obdii.WRITE_MSG";
	public static final String ACTION_BR_DTC_MESSAGE = "com.braronia.sang.sjh.obdii.DTC_MSG";
	public static final String ACTION_BR_INFO_MESSAGE = "com.braronia.sang.sjh.obdii.INFO_MSG";
	public static final String ACTION_BR_WEATHER_MESSAGE = "com.braronia.sang.sjh.obdii.WEATHER_MSG";
	public static final String ACTION_BR_COMMAND_MESSAGE = "com.braronia.sang.sjh.obdii.COMMAND_MSG";

	// Key names used in handler messages and broadcasts
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	public static final String INCOMING_DATA = "read_msg";
	public static final String OUTGOING_DATA = "write_msg";
	public static final String WEATHER_DATA = "weather_msg";
	public static final String DTC_DATA = "dtc_msg";
	/**
	 * Key for the Bundle that is filled across one polling round (rpm, speed, tps, coolant, osv,
	 * dtc).
	 */
	public static final String INFO_DATA_BUNDLE = "info_msg";
	public static final String COMMAND_DATA = "command_msg";
	public static final String ROAD_DATA = "road_msg";

	/**
	 * CmdSender.sendMessage appends this carriage return to every command before writing it.
	 */
	public static final String CMD_TERMINATOR = "\r";

	// Name of the connected device
	private String mConnectedDeviceName = null;

	// Bluetooth connection service
	BluetoothService mBTservice = null;
	String mRemoteAddr;
	SharedPreferences mPref;
	/**
	 * Read by the auto-pairing loop each pass; onDestroy clears it so the loop ends.
	 */
	volatile boolean mbAutoPairing = true;
	boolean mbBlockSignal = false;
	/**
	 * Init step counter used by the read handler: 0 to 3 walk ATZ, ATE0, ATSP0, 010C, and 4 is the
	 * steady polling state.
	 */
	public int mIntroCount;
	/**
	 * Collects read chunks until one ends with the '>' prompt, then is cleared after that reply is
	 * handled.
	 */
	public String mTotalReadMessage;
	/**
	 * Volatile because the ATZ resend thread polls it while the handler clears it at init step 1.
	 */
	volatile boolean mbFirstQueryNotYetSucceeded = true;
	/**
	 * Both are set only through CmdSender.setDtcQuerying.
	 */
	boolean dtc_querying = false;
	boolean dtc_result_ok = false;

	// common information
	public int weatherResIndex = 0;
	/**
	 * Returned with weatherResIndex by CmdSender.getWeather.
	 */
	public String temp = "0.0℃";
	/**
	 * Latest rpm and speed, kept so the throttle reply can compute fuel and distance from them.
	 */
	float rpm;
	int speed;
	/**
	 * Zero means no earlier throttle sample, which makes the next interval zero.
	 */
	long fc_prev_time;
	long fc_interval;
	double fc;
	double obdCycleFC;
	/**
	 * gpsCycleFC and gpsCycleObdDist accumulate between location fixes and are reset in
	 * onLocationChanged; totalFuel and obd_total_dist accumulate since the last start command.
	 */
	double gpsCycleFC;
	double totalFuel;
	float obd_total_dist;
	float gpsCycleObdDist;
	float obd_dist;
	double kpl_obd_cycle;
	double kpl_obd_ave;
	/**
	 * Created anew on each rpm reply, which starts a polling round, and broadcast on the PID 01
	 * reply that ends it.
	 */
	Bundle infoBundle = null;
	/**
	 * Written into every logged row; set to the last stored trip_index plus one when a link comes
	 * up.
	 */
	int tripIndex;
	/**
	 * Set at connect time; names the file writeLogToSD appends to.
	 */
	String startTime;
	/**
	 * Text shown in the notification; the STATE_NONE case compares against it to avoid repeating
	 * the disconnect notice.
	 */
	String mBTstate = "BT Disconnected";

	/**
	 * Binder handed to bound clients; the handler also uses it through mSender to send commands.
	 */
	public class CmdSender extends Binder {
		/**
		 * Drops the command silently when the link is not connected or the text is empty.
		 */
		public void sendMessage(String message) {
			// Check that we're actually connected before trying anything
			if (mBTservice.getState() != BluetoothService.STATE_CONNECTED)
				return;
			// Check that there's actually something to send
			if (message.length() > 0) {
				// Get the message bytes and tell the BluetoothService to
				// write
				byte[] send = (message + CMD_TERMINATOR).getBytes();
				// Example: "ATZ" is written as the bytes of "ATZ\r" in the platform default
				// charset.
				mBTservice.write(send);
			}
		}

		/**
		 * Returns false rather than failing when no BluetoothService exists yet.
		 */
		boolean isObdConnected() {
			if (mBTservice == null)
				return false;
			else
				return (mBTservice.getState() == BluetoothService.STATE_CONNECTED);
		}

		/**
		 * Copies the current weather fields into a new Bundle under "weatherResIndex" and "temp".
		 */
		Bundle getWeather() {
			Bundle weatherBundle = new Bundle();
			weatherBundle.putInt("weatherResIndex", weatherResIndex);
			weatherBundle.putString("temp", temp);
			return weatherBundle;
		}

		/**
		 * Starting or ending a DTC query always clears the earlier result flag.
		 */
		void setDtcQuerying(boolean isQueryingDtc) {
			dtc_querying = isQueryingDtc;
			dtc_result_ok = false;
		}
	}

	/**
	 * The same object is returned by onBind and cast into mSender below.
	 */
	private final IBinder mBinder = new CmdSender();
	CmdSender mSender = (CmdSender) mBinder;
	PendingIntent mContentIntent;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * May run more than once; only the BluetoothService and SMS receiver are guarded, while
	 * preferences, helper, notification, counters and location requests are set up again on each
	 * call.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mPref.registerOnSharedPreferenceChangeListener(this);
		// The pairing thread treats null, empty or "none" here as no device to connect.
		mRemoteAddr = mPref.getString("pref_remote_device_macaddr", null);

		helper = new SCarDatabaseHelper_KPL(getApplicationContext());

		// A repeated start command keeps the link and the SMS receiver it has.
		if (mBTservice == null) {
			mBTservice = new BluetoothService(this, mHandler);
			// Only broadcasters holding BROADCAST_SMS can deliver to this receiver.
			registerReceiver(rcvIncoming, new IntentFilter(
					"android.provider.Telephony.SMS_RECEIVED"),
					"android.permission.BROADCAST_SMS", null);
		}

		locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		mNotifyMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotification = new Notification(R.drawable.ic_launcher,
				"BT Status Changed", System.currentTimeMillis());
		mNotification.defaults |= Notification.DEFAULT_SOUND;
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent temp_intent = new Intent(this, MainActivity.class);
		temp_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Opens MainActivity without stacking a new copy; reused by every status notification.
		mContentIntent = PendingIntent
				.getActivity(this, 0, temp_intent, 0);

		// Avoids calling start on the pairing thread while it is still running.
		if (!mAutoPairing.isAlive())
			mAutoPairing.start();

		// Initialize common information
		mTotalReadMessage = "";
		rpm = 0.f;
		speed = 0;
		fc_prev_time = 0;
		fc_interval = 0;
		// Resets all fuel and distance accumulators so ratios start fresh.
		fc = obdCycleFC = gpsCycleFC = totalFuel = kpl_obd_cycle = kpl_obd_ave = 0.0;
		obd_dist = obd_total_dist = gpsCycleObdDist = 0.0f;

		tripIndex = 0;

		// Both providers feed onLocationChanged at most every 5000 ms or 5 m moved.
		locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				5000, 5, this);
		locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
				5000, 5, this);

		// START_STICKY asks the system to recreate the service if it is killed.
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

	/**
	 * Unregisters the receiver and listeners before stopping the link and closing the database, so
	 * no callback runs against closed resources.
	 */
	@Override
	public void onDestroy() {
		unregisterReceiver(rcvIncoming);

		locMan.removeUpdates(this);
		mPref.unregisterOnSharedPreferenceChangeListener(this);

		// The pairing loop sees this on its next check, which may be up to 8 s away while it
		// sleeps.
		mbAutoPairing = false;
		if (mBTservice != null)
			mBTservice.stop();

		if (helper != null)
			helper.close();

		mNotifyMan.cancel(NOTIFICATION_BT_STATUS);

		super.onDestroy();
	}

	/**
	 * Skips null or empty destinations; sends with no sent or delivery callbacks.
	 */
	void sendSOS(String dest, String msg) {
		if (dest == null || dest.length() == 0)
			return;
		SmsManager smsMgr = SmsManager.getDefault();
		smsMgr.sendTextMessage(dest, null, msg, null, null);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Stopping the link lets the pairing thread reconnect using the new address on a later
		// pass.
		if (key.equals("pref_remote_device_macaddr")) {
			mRemoteAddr = sharedPreferences.getString(key, null);
			if (mBTservice != null) {
				mBTservice.stop();
			}
			if (D)
				Log.i(TAG, "device connection changed to " + mRemoteAddr);
		}
	}

	/**
	 * Joins the parts of an incoming SMS and hands the text to CarNote1.
	 */
	BroadcastReceiver rcvIncoming = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d("SMS", "SMS received");

			Bundle bundle = intent.getExtras();

			if (bundle != null) {
				// "pdus" holds one raw PDU per part of a multipart message.
				Object[] pdus = (Object[]) bundle.get("pdus");
				if (pdus == null)
					return;
				SmsMessage[] messages = new SmsMessage[pdus.length];

				String body = "";
				String number = null;
				for (int i = 0; i < pdus.length; i++) {
					messages[i] = SmsMessage
							.createFromPdu((byte[]) pdus[i]);
					// Parts are appended in order, so a two-part message arrives as one body.
					body += messages[i].getDisplayMessageBody();
					if (number == null) {
						number = messages[i].getDisplayOriginatingAddress();
					}
				}

				// Reuses the received intent, so its original extras go along with "SMSMsg".
				intent.setClass(context, CarNote1.class);
				intent.putExtra("SMSMsg", body);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(intent);

			}
		}
	};

	// keeps reconnecting to the saved device while mbAutoPairing is set
	Thread mAutoPairing = new Thread(new Runnable() {

		@Override
		public void run() {
			try {
				// Waits one second before the first check.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}

			int bluetoothStatus;

			while (mbAutoPairing) {
				if (mRemoteAddr != null && mRemoteAddr.length() != 0
						&& !mRemoteAddr.equals("none")) {
					// having device information
					bluetoothStatus = mBTservice.getState();
					switch (bluetoothStatus) {
					// While connecting, waits 8 s to let the attempt finish before checking again.
					case BluetoothService.STATE_CONNECTING:
						try {
							Thread.sleep(8000);
						} catch (InterruptedException e) {
						}
						break;
					// While connected, checks the state once a second for up to 30 s and leaves
					// early on a drop, so a lost link is retried within about a second.
					case BluetoothService.STATE_CONNECTED:
						// 현재 연결 상태이므로 이 변수로 현재 연결 상태를 확인해서 조치한다.
						// 30회 검사 (30초)
						for (int i = 0; i < 30; i++) {
							// 1초마다 대기하면서 30초 대기
							if (bluetoothStatus == BluetoothService.STATE_CONNECTED) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}
								bluetoothStatus = mBTservice.getState();
							} else {
								break;
							}
						}
						break;
					// Any other state starts a connect; getRemoteDevice needs upper-case hex in
					// the address, hence toUpperCase.
					default:
						BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
								.getDefaultAdapter();
						mBTservice
								.connect(mBluetoothAdapter
										.getRemoteDevice(mRemoteAddr
												.toUpperCase(Locale.US)));
						// Gives the connect attempt 2 s before the state is read again.
						try {
							// maybe it is connecting
							Thread.sleep(2000);
						} catch (InterruptedException e) {
						}
						break;
					}
				} else {
					// No device saved yet, so checks again every 5 s.
					try {
						// no device information yet
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				}
			} // mAutoPairing
		}
	});

	/**
	 * Built with the no-argument Handler constructor on the thread that creates the service, so
	 * messages from BluetoothService are handled one at a time there.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BackgroundService_CAR.MESSAGE_STATE_CHANGE:
				boolean isConnected_Sound = false;
				switch (msg.arg1) {
				case BluetoothService.STATE_CONNECTED:
					if (D)
						Log.i(TAG, "MESSAGE_STATE_CHANGE: STATE_CONNECTED");
					mBTstate = "BT Connected To : " + mConnectedDeviceName;

					// New trip index is the last row's trip_index plus one, or 0 on an empty
					// table; e.g. last row 7 gives 8.
					SQLiteDatabase db = helper.getReadableDatabase();
					// 마지막 인덱스를 읽어 1을 더해주면 새로운 인덱스가 된다.
					Cursor c1 = db
							.rawQuery(
									"select trip_index from table_kpl order by _id desc limit 1",
									null);
					if (c1.moveToFirst())
						tripIndex = c1.getInt(0) + 1;
					else
						tripIndex = 0;
					c1.close();
					db.close();
					// Makes the first throttle reply after connect use an interval of zero.
					fc_prev_time = 0;

					isConnected_Sound = true;
					Calendar cal = Calendar.getInstance();
					cal.setTimeZone(TimeZone.getTimeZone("GMT+9:00"));
					startTime = DateFormat.format("yyMMdd_kk시_mm분_ss초", cal)
							.toString();

					// Devices named with the "ZZZSCAR" prefix skip the ATZ resend thread and init
					// sequence.
					if (!mConnectedDeviceName.startsWith("ZZZSCAR")) {
						if (D)
							Log.i(TAG, "SEND FIRST QUERY");
						mIntroCount = 1;
						mbFirstQueryNotYetSucceeded = true;
						new Thread() {
							@Override
							public void run() {
								// Resends ATZ every 200 ms until a reply moves mIntroCount past 1,
								// or the link is gone.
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
					// A repeated STATE_NONE returns before the notification step, so only the
					// first disconnect is announced.
					if (mBTstate.equals("BT Disconnected") == false) {
						mBTstate = "BT Disconnected";
					} else
						return;
				}
				// Rebuilt for each state change under one id so it replaces the last; sound plays
				// only on connect.
				mNotification = new Notification(R.drawable.ic_launcher,
						mBTstate, System.currentTimeMillis());
				if (isConnected_Sound)
					mNotification.defaults |= Notification.DEFAULT_SOUND;
				mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				mNotification.setLatestEventInfo(BackgroundService_CAR.this,
						"S-Car BT Connection", "(" + mBTstate + ")",
						mContentIntent);
				mNotifyMan.notify(NOTIFICATION_BT_STATUS, mNotification);
				break;
			// Echoes each written command as a WRITE broadcast.
			case BackgroundService_CAR.MESSAGE_WRITE:
				byte[] writeBuf = (byte[]) msg.obj;
				// construct a string from the buffer
				String writeMessage = new String(writeBuf);
				// Intent 객체 생성
				Intent intent_write = new Intent();
				// Intent 객체에 데이터 저장
				intent_write.putExtra(
						BackgroundService_CAR.OUTGOING_DATA,
						writeMessage);// 데이터
				// Intent 객체에 액션 저장
				intent_write
						.setAction(BackgroundService_CAR.ACTION_BR_WRITE_MESSAGE);
				// BroadCast 전송
				sendBroadcast(intent_write);
				break;
			case BackgroundService_CAR.MESSAGE_READ:
				byte[] readBuf = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				String readMessage = new String(readBuf, 0, msg.arg1);
				mTotalReadMessage += readMessage;
				// A reply is handled only once the '>' prompt has arrived; partial chunks keep
				// building up.
				if (mTotalReadMessage.endsWith(">")) {
					// Drops text up to two chars past the first '.'; e.g. "SEARCHING...\r41 0C 1A
					// F8" has its first '.' at index 9, so text from index 12 is kept and then
					// trimmed.
					if (mTotalReadMessage.contains("ING"))
						mTotalReadMessage = mTotalReadMessage
								.substring(mTotalReadMessage.indexOf(".") + 3,
										mTotalReadMessage.length());

					mTotalReadMessage = mTotalReadMessage.trim();

					// any of these responses restarts the init sequence with ATZ
					boolean bFirstResponseForATZ_1 = mTotalReadMessage
							.endsWith("PED >");
					boolean bFirstResponseForATZ_2 = mTotalReadMessage
							.startsWith(">");
					boolean bFirstResponseForATZ_3 = mTotalReadMessage.startsWith("01");

					if (bFirstResponseForATZ_1 || bFirstResponseForATZ_2
							|| bFirstResponseForATZ_3) {
						mIntroCount = 0;
					}

					String cmd;
					// Each handled reply advances one step; step 1 also stops the ATZ resend
					// thread, since a reply to ATZ has arrived.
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
						// Default resend when the reply cannot be parsed or carries an unlisted
						// PID, so polling never stalls.
						cmd = "010C";
						try {
							// Characters 3 and 4 are the PID byte; e.g. "41 0C 1A F8" gives "0C",
							// which is 12.
							switch (Integer
									.parseInt(mTotalReadMessage.substring(3, 5),
											16)) {
							case 1:
								// Bit 7 of byte A is tested: 0x83 gives true and 0x7F gives false.
								int aa = Integer.parseInt(mTotalReadMessage
										.substring(6, 8), 16);
								boolean isDtc;
								if (aa >= 0x80)
									isDtc = true;
								else
									isDtc = false;
								infoBundle.putBoolean("dtc", isDtc);
								infoBundle.putBoolean("isObdConnected", mSender
										.isObdConnected());

								// Intent 객체 생성
								Intent intent_info = new Intent();
								// Intent 객체에 데이터 저장
								intent_info.putExtra(INFO_DATA_BUNDLE,
										infoBundle);
								// Intent 객체에 액션 저장
								intent_info.setAction(ACTION_BR_INFO_MESSAGE);
								// BroadCast 전송
								sendBroadcast(intent_info);
								cmd = "010C";
								break;
							case 5:
								// Coolant is byte A minus 40; e.g. 0x7B (123) gives 83.
								int bb = Integer.parseInt(mTotalReadMessage
										.substring(6, 8), 16) - 40;
								infoBundle.putInt("coolant", bb);
								cmd = "0114";
								break;
							case 0xC:
								int aa_rpm = Integer.parseInt(mTotalReadMessage
										.substring(6, 8), 16);
								int bb_rpm = Integer.parseInt(mTotalReadMessage
										.substring(9, 11), 16);
								// 1/4 rpm
								rpm = (aa_rpm * 256 + bb_rpm) / 4.0f;
								infoBundle = new Bundle();
								infoBundle.putFloat("rpm", rpm);
								cmd = "010D";
								break;
							case 0xD:
								speed = Integer.parseInt(mTotalReadMessage
										.substring(6, 8), 16);
								infoBundle.putInt("speed", speed);
								cmd = "0111";
								break;
							case 0x11:
								// Locked because onLocationChanged reads and resets the GPS-cycle
								// accumulators under the same monitor.
								synchronized (BackgroundService_CAR.this) {
									float aa_ap = Integer
											.parseInt(mTotalReadMessage
													.substring(6, 8), 16);
									// Byte A scaled to percent; e.g. 0x80 (128) gives 50.2, stored
									// as 50.
									float ap = aa_ap * 100.0f / 255.0f;
									infoBundle.putInt("tps", (int) ap);

									// Milliseconds since the previous throttle reply, or 0 for the
									// first after connect.
									fc_interval = (fc_prev_time == 0) ? 0
											: System.currentTimeMillis()
													- fc_prev_time;
									fc_prev_time = System.currentTimeMillis();
									// Averages a quadratic rpm model and a linear throttle model;
									// e.g. rpm 1726 gives about 1.58E-4 and throttle 50.2 about
									// 6.63E-4, so fc is about 4.10E-4, and a 1000 ms interval
									// gives obdCycleFC = 4.10E-4 * 1 * 10 * 2, about 8.2E-3.
									double fc_from_rpm = 1.337E-10d * rpm
											* rpm - 1.986E-07d * rpm
											+ 1.021E-04d;
									double fc_from_throttle = 1.522E-05d * ap
											- 1.013E-04d;
									fc = (fc_from_rpm + fc_from_throttle) / 2;
									obdCycleFC = fc * fc_interval / 1000.0d
											* 10.0d * 2;
									gpsCycleFC += obdCycleFC;
									totalFuel += obdCycleFC;
									// km/h * ms / 1000 / 3600 = km
									obd_dist = speed * fc_interval / 1000.0f
											/ 3600.0f;
									obd_total_dist += obd_dist;
									gpsCycleObdDist += obd_dist;
									// Zero checks skip division when no distance was covered; e.g.
									// 0.0167 / 0.0082 is about 2.03.
									kpl_obd_cycle = (obd_dist == 0) ? 0
											: (obd_dist / obdCycleFC);
									kpl_obd_ave = (obd_total_dist == 0) ? 0
											: (obd_total_dist / totalFuel);

									cmd = "0105";
								}
								break;
							case 0x14:
								float aa_o2s = Integer.parseInt(mTotalReadMessage
										.substring(6, 8), 16);
								float o2s = aa_o2s / 200f;
								infoBundle.putFloat("osv", o2s);
								cmd = "0101";
								break;
							}
						} catch (NumberFormatException e) {
						} catch (StringIndexOutOfBoundsException e) {
						} finally {
							// Runs even after a parse error so the next command always goes out.
							mSender.sendMessage(cmd);
						}
						break;
					default:
						break;
					}
					// Clearing here means each complete reply is parsed once.
					mTotalReadMessage = "";
				}
				break;
			case BackgroundService_CAR.MESSAGE_DEVICE_NAME:
				// Must arrive before STATE_CONNECTED, which reads this name.
				mConnectedDeviceName = msg.getData().getString(
						BackgroundService_CAR.DEVICE_NAME);
				break;
			case BackgroundService_CAR.MESSAGE_TOAST:
				break;
			}
		}
	};

	long previousTime = 0;
	Location previousLoc = null;
	float mDistance = 0;
	LocationManager locMan;
	Notification mNotification;
	NotificationManager mNotifyMan;

	/**
	 * Ignored while the link is down, so rows are only logged during an OBD session.
	 */
	@Override
	public void onLocationChanged(Location loc) {
		if (loc == null || mBTservice.getState() != BluetoothService.STATE_CONNECTED)
			return;
		synchronized (BackgroundService_CAR.this) {
			float inst_dist;
			if (previousLoc == null) {
				inst_dist = 0;
			} else {
				// Distance in meters between the last two fixes; the first fix adds zero.
				inst_dist = previousLoc.distanceTo(loc);
			}
			previousLoc = loc;

			mDistance += inst_dist;

			double latPoint = loc.getLatitude();
			double lngPoint = loc.getLongitude();

			// Intent 객체 생성
			Intent intent_weather = new Intent();
			// Intent 객체에 데이터 저장
			intent_weather.putExtra("lat", latPoint);
			intent_weather.putExtra("lng", lngPoint);
			// Intent 객체에 액션 저장
			intent_weather.setAction(ACTION_BR_WEATHER_MESSAGE);
			// BroadCast 전송
			sendBroadcast(intent_weather);

			long time_gps = loc.getTime();

			// Ratio of OBD distance to fuel since the previous fix; reset right after so the next
			// fix starts from zero.
			double kpl_gps = (gpsCycleObdDist == 0) ? 0 : (gpsCycleObdDist / gpsCycleFC);

			gpsCycleFC = 0;
			gpsCycleObdDist = 0;

			// write to sqlite
			SQLiteDatabase database = helper.getWritableDatabase();
			// If insert throws, endTransaction runs without success having been set, so the row is
			// rolled back.
			database.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				values.put("trip_index", tripIndex);
				values.put("latitude", latPoint);
				values.put("longitude", lngPoint);
				values.put("road_time", time_gps);
				values.put("kpl_gps", kpl_gps);
				values.put("kpl_obd", kpl_obd_cycle);
				values.put("kpl_average", kpl_obd_ave);
				values.put("total_dist", obd_total_dist);
				database.insert("table_kpl", null, values);
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}

			database.close();
		}
	}

	/**
	 * Appends str plus a dashed separator to road_log/road_log_<startTime>.txt under external
	 * storage; mkdir leaves an existing folder alone and errors are only printed.
	 */
	public void writeLogToSD(String str) {
		// sdcard, external storage
		String mSDPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();

		// Create folder if it's not exist
		File roadLogDir = new File(mSDPath + "/road_log");
		roadLogDir.mkdir();

		// Create file by timestamp
		File roadLog = new File(mSDPath + "/road_log/road_log_" + startTime
				+ ".txt");

		try {
			// append text if file exist(boolean = true)
			FileOutputStream fos = new FileOutputStream(roadLog, true);
			str += "\n";
			str += "--------------------------------------------------\n";
			try {
				fos.write(str.getBytes());
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The location provider callbacks take no action.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
