/*
 * Links the service to a car-side device over Bluetooth, where the device is either an ELM327
 * adapter or the app's own "S-Car" unit. It keeps that link alive, polls engine values with OBD-II
 * requests and decodes the replies into a Bundle that it broadcasts. It also estimates fuel use
 * and distance, records them per GPS fix in an SQLite table, and fetches weather for the current
 * position. With the S-Car unit it checks sensor lines for collision or rollover and then sends an
 * SOS text message. Incoming SMS receipts that match fuel-purchase keywords open a note-entry
 * screen. The background threads and the main-thread Handler coordinate through volatile flags and
 * the CmdSender binder.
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
import android.location.Geocoder;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, LocationListener
{
	/**
	 * Opened anew on every start command and closed in onDestroy. It supplies the trip index when
	 * a link comes up and receives the row inserted on each GPS fix in ELM327 mode.
	 */
	protected SCarDatabaseHelper_KPL helper = null;
	
	/**
	 * Each pair below is an extra key plus a broadcast action. Every reply, every sent command,
	 * every decoded info bundle and every trouble-code reply goes out to any listening component
	 * under these names.
	 */
	public static final String COMMAND_DATA = "command_msg";
	public static final String ACTION_BR_COMMAND_MESSAGE = "com.braronia.sang.sjh.obdii.COMMAND_MSG";
	
	public static final String INCOMING_DATA = "read_msg";
	public static final String ACTION_BR_READ_MESSAGE = "com.braronia.sang.sjh.obdii.READ_MSG";
	
	public static final String OUTGOING_DATA = "write_msg";
	public static final String ACTION_BR_WRITE_MESSAGE = "com.braronia.sang.sjh.obdii.WRITE_MSG";
	
	public static final String INFO_DATA_BUNDLE = "info_msg";
	public static final String ACTION_BR_INFO_MESSAGE = "com.braronia.sang.sjh.obdii.INFO_MSG";
	
	public static final String DTC_DATA = "dtc_msg";
	public static final String ACTION_BR_DTC_MESSAGE = "com.braronia.sang.sjh.obdii.DTC_MSG";
	
	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_EMERGENCY_OCCURRED = 6;
	// Key names received from the BluetoothService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	
	/**
	 * Appended to every outgoing command by CmdSender.sendMessage. The S-Car path also uses the
	 * same two characters to tell when an incoming line is complete.
	 */
	public static final String CMD_TERMINATOR = "\r\n";
	
	/**
	 * Step counter for the ELM327 start-up dialogue in the MESSAGE_READ handler: 0 sends ATZ, 1
	 * sends ATE0, 2 sends ATSP0, 3 sends the first 010C, and 4 is the steady polling cycle.
	 */
	public int mIntroCount;
	
	/**
	 * Written by the weather threads and read through CmdSender.getWeather. It stays at 0 and
	 * "0.0℃" until a weather lookup succeeds.
	 */
	public int weatherResIndex = 0;
	public String temp = "0.0℃";

	
	private static final String TAG = "BackgroundService";
	
	SharedPreferences mPref;
	
	 String mRemoteAddr;
	
    // Notifications
    NotificationManager mNotifyMan;
    Notification mNotification;
    PendingIntent mContentIntent;
    static final int NOTIFICATION_BT_STATUS = 81519;
	
	/**
	 * Sends the text as one plain SMS with no sent or delivery callbacks. A null or empty
	 * destination means no recipient is set, and nothing is sent.
	 */
	void sendSOS(String dest, String msg) 
	{
		if(dest!=null && dest.length()!=0)
		{
			SmsManager smsMgr = SmsManager.getDefault();
			smsMgr.sendTextMessage(dest, null, msg, null , null);
		}
	}
	
	
	String query = null;
	
    /**
     * Wait between repeats of the same request in the query thread. A request is sent again every
     * 130 ms until its reply flag is set.
     */
    private static final int queryDelay = 130;				// 130 ms delay
    
    // OBD-II command and response
    public String mTotalReadMessage;
    float rpm;
    int speed;
    /**
     * Time of the previous fuel sample, in milliseconds. Zero marks that no sample exists yet, so
     * the first interval counts as 0 and adds no fuel or distance.
     */
    long fc_prev_time;
    long fc_interval;
    int fc_count = 0;
    double latPoint;
	double lngPoint;
    
    /**
     * Handshake flags between mQueryThread and the Handler. The thread clears a flag and keeps
     * re-sending its PID, and the Handler sets the flag once it decodes the matching reply. They
     * are volatile because the two run on different threads.
     */
    volatile boolean read010C = false;
    volatile boolean read010D = false;
    volatile boolean read0110 = false;
    volatile boolean read0105 = false;
    volatile boolean read0114 = false;
    volatile boolean read012F = false;
    volatile boolean read0101 = false;
    volatile boolean read03 = false;
	
    public boolean isRead010C() {
		return read010C;
	}


	public void setRead010C(boolean read010c) {
		read010C = read010c;
	}


	public boolean isRead010D() {
		return read010D;
	}


	public void setRead010D(boolean read010d) {
		read010D = read010d;
	}


	public boolean isRead0110() {
		return read0110;
	}


	public void setRead0110(boolean read0110) {
		this.read0110 = read0110;
	}


	public boolean isRead0105() {
		return read0105;
	}


	public void setRead0105(boolean read0105) {
		this.read0105 = read0105;
	}


	public boolean isRead0114() {
		return read0114;
	}


	public void setRead0114(boolean read0114) {
		this.read0114 = read0114;
	}


	public boolean isRead012F() {
		return read012F;
	}


	public void setRead012F(boolean read012f) {
		read012F = read012f;
	}


	public boolean isRead0101() {
		return read0101;
	}


	public void setRead0101(boolean read0101) {
		this.read0101 = read0101;
	}


	public boolean isRead03() {
		return read03;
	}


	public void setRead03(boolean read03) {
		this.read03 = read03;
	}


	/**
	 * When set, the query thread adds a "03" request to its next pass, and the ELM327 cycle swaps
	 * 03 in after the next 0101 reply. Both paths clear it once the request is issued or answered.
	 */
	boolean dtc_querying = false;
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Preferences are read again on every start so that a changed device address takes effect.
    	// The listener keeps mRemoteAddr current afterwards.
    	mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mPref.registerOnSharedPreferenceChangeListener(this);
		 mRemoteAddr = mPref.getString("pref_remote_device_macaddr", null);
		 
    	// a repeated start keeps the link and the SMS receiver it has
    	if( mBTservice == null )
    	{
    		mBTservice = new BluetoothService(this, mHandler);
    		registerReceiver(rcvIncoming, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    	}
    	mNotifyMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	
		// The auto-pairing thread is started only if it is not already running, so repeated start
		// commands share one pairing loop.
		if( !mAutoPairing.isAlive() )	mAutoPairing.start();
		
		helper = new SCarDatabaseHelper_KPL(getApplicationContext());
    	
    	// Resets the trip counters so fuel and distance sums start from zero on each start
    	// command.
    	mTotalReadMessage = "";
    	rpm = 0;
    	speed = 0;
    	fc_prev_time = 0;
    	fc_interval = 0;
    	fc_count = 0;
    	totalFuel = 0;
    	nowKPL = 0;
    	previousTime = 0;
    	
    	locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	// Both providers report to onLocationChanged, at most every 5 s and only after a move of 5
    	// m. A GPS fix and a network fix can therefore each add a row and a weather lookup.
    	locMan.requestLocationUpdates("gps", 5000, 5, this);
	    locMan.requestLocationUpdates("network", 5000, 5, this);
    	
    	// START_STICKY asks the system to restart the service after it is killed, which runs
    	// onStartCommand again with the state reset.
    	return START_STICKY;
    }
    
    // LocationManager
	double fc;
    double obdCycleFC;
    double gpsCycleFC;
    
    double nowKPL;
    double totalFuel;
    
    float obd_dist;
    float obd_total_dist;
    float gpsCycleObdDist;
    
    double kpl_obd_cycle;
    double kpl_obd_ave;
    
    LocationManager locMan;

    @Override
    public IBinder onBind(Intent intent)
    {
    	// Registers the SMS receiver again for every bind and returns the shared CmdSender.
    	registerReceiver(rcvIncoming, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    	return mBinder;
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
    	return super.onUnbind(intent);
    }

	@Override
	public void onDestroy()
	{
		// Teardown order: location updates stop first. Clearing the two loop flags makes the
		// pairing and query threads leave their loops after their current sleep. The Bluetooth
		// link, the database helper and the status notification are released last.
		locMan.removeUpdates(this);
		
		unregisterReceiver(rcvIncoming);
		
		mPref.unregisterOnSharedPreferenceChangeListener(this);
		mbAutoPairing = false;
		mbQueryThread = false;
		if(mBTservice!=null)
			mBTservice.stop();
		if(helper!=null)
			helper.close();
    	if(mNotifyMan!=null)
    		mNotifyMan.cancel(NOTIFICATION_BT_STATUS);
    	
		super.onDestroy();
	}
 
    private final IBinder mBinder = new CmdSender();
    /**
     * The same binder object, typed as CmdSender, so the threads and the Handler can call its
     * extra methods without casting each time.
     */
    CmdSender mSender = (CmdSender) mBinder;
    
    BluetoothService mBTservice = null;
    /**
     * Text shown in the status notification. Comparing it to "BT Disconnected" lets STATE_NONE
     * skip a second identical notification.
     */
    String mBTstate = "BT Disconnected";
    private String mConnectedDeviceName = null;
    
    volatile boolean mbAutoPairing = true;
    volatile boolean mbQueryThread = true;
    
    /**
     * Keeps the ATZ-repeat thread started on an ELM327 connection running. The Handler clears it
     * when it handles the reply with intro count 1, which stops the repeats.
     */
    volatile boolean mbFirstQueryNotYetSucceeded = true;
    /**
     * Set when the ELM327 cycle sends "03". While it is set, every reply is checked for a
     * trouble-code answer, and "03" is sent again until one arrives.
     */
    boolean sent03 = false;
    /**
     * Blocks a second collision or rollover alarm until a client clears it through
     * setDoingAlarm(false).
     */
    boolean isDoingAlarm = false;
    
    /**
     * Trip number written with every table_kpl row. On each new connection it is set to one more
     * than the newest row's value, or 0 when the table is empty.
     */
    int tripIndex = 0;
    int nowCycleNum;
    String startTime;
    Bundle obdBundle = null;
    
    /**
     * Binder handed to bound clients. It is also used inside the service as the single path for
     * writing commands to the adapter.
     */
    public class CmdSender extends Binder
    {
    	public void sendMessage(String message)
    	{
			// Writes only while the link reports STATE_CONNECTED and the command is non-empty.
			// Calls made at any other time are dropped without error, which is why the polling
			// loops can simply repeat them.
			if(mBTservice!=null && ( (mBTservice.getState() == BluetoothService.STATE_CONNECTED) && message.length()>0))
			{
				byte[] send = (message+CMD_TERMINATOR).getBytes();
				mBTservice.write(send);
			}
    	}
    	boolean isObdConnected()
    	{
    		return mBTservice!=null && mBTservice.getState() == BluetoothService.STATE_CONNECTED;
    	}
    	/**
    	 * Returns a snapshot of the last weather index and temperature text, taken at the time of
    	 * the call.
    	 */
    	Bundle getWeather() {
    		Bundle b = new Bundle();
    		b.putInt("weatherResIndex", weatherResIndex);
    		b.putString("temp", temp);
    		return b;
    	}
		void setDtcQuerying(boolean dtc_querying) {
			BackgroundService.this.dtc_querying = dtc_querying;
		}
		void setDoingAlarm(boolean isDoingAlarm) {
			BackgroundService.this.isDoingAlarm = isDoingAlarm;
		}
		boolean isDoingAlarm() {
			return BackgroundService.this.isDoingAlarm;
		}
    }
	
    /**
     * Reconnect loop that runs for the life of the service. While a usable address is set it
     * reacts to the link state: it waits 8 s during a connect attempt, and while connected it
     * checks once a second for up to 30 s, leaving early if the state changes. In any other state
     * it starts a connect and then waits 2 s. With no address, or the value "none", it only waits
     * 5 s and checks again.
     */
    Thread mAutoPairing = new Thread(new Runnable()
	{
		@Override
        public void run()
		{
			try{Thread.sleep(1000);}catch(InterruptedException e){}
			while(mbAutoPairing )
			{
				if(mRemoteAddr!=null && mRemoteAddr.length()!=0 && !mRemoteAddr.equals("none"))
				{
					int bt_status = mBTservice.getState(); 
					switch(bt_status)
					{
						case BluetoothService.STATE_CONNECTING:
							try{Thread.sleep(8000);}catch(InterruptedException e){}
							break;
						case BluetoothService.STATE_CONNECTED:
							int i=0;
							while( i<30 && bt_status == BluetoothService.STATE_CONNECTED )
							{
								try{Thread.sleep(1000);}catch(InterruptedException e){}
								bt_status = mBTservice.getState();
								++i;
							}
							break;
						default:
							// Attempt to connect to the device
							mBTservice.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mRemoteAddr.toUpperCase(Locale.US)));
					
							try{Thread.sleep(2000);}catch(InterruptedException e){}
							break;
					}
				}
				else
				{
					try{Thread.sleep(5000);}catch(InterruptedException e){}
				}
			}
        }
   	});
    
    /**
     * S-Car polling loop, started on the first connection when the ELM327 preference is off. It
     * requests the PIDs one at a time in a fixed order, re-sending each every 130 ms until the
     * Handler marks its reply as read. A "03" trouble-code request is added only while
     * dtc_querying is set. Clearing mbQueryThread ends every inner loop and then the outer one.
     */
    Thread mQueryThread = new Thread()
    {
        @Override
        public void run()
        {
        	while( mbQueryThread )
	        {
        		setRead010C(false); while( !isRead010C() && mbQueryThread )
        		{
        			mSender.sendMessage("010C");
        			try{Thread.sleep(queryDelay);}catch(InterruptedException e){e.printStackTrace();}
        		}
        		setRead010D(false); while( !isRead010D() && mbQueryThread )
        		{
        			mSender.sendMessage("010D");
        			try{Thread.sleep(queryDelay);}catch(InterruptedException e){e.printStackTrace();}
        		}
        		setRead0110(false); while( !isRead0110() && mbQueryThread )
        		{
        			mSender.sendMessage("0110");
        			try{Thread.sleep(queryDelay);}catch(InterruptedException e){e.printStackTrace();}
        		}
        		setRead0105(false); while( !isRead0105() && mbQueryThread )
        		{
        			mSender.sendMessage("0105");
        			try{Thread.sleep(queryDelay);}catch(InterruptedException e){e.printStackTrace();}
        		}
        		setRead0114(false); while( !isRead0114() && mbQueryThread )
        		{
        			mSender.sendMessage("0114");
        			try{Thread.sleep(queryDelay);}catch(InterruptedException e){e.printStackTrace();}
        		}
        		setRead012F(false); while( !isRead012F() && mbQueryThread )
        		{
        			mSender.sendMessage("012F");
        			try{Thread.sleep(queryDelay);}catch(InterruptedException e){e.printStackTrace();}
				}
        		setRead0101(false); while( !isRead0101() && mbQueryThread )
				{
					mSender.sendMessage("0101");
					try{Thread.sleep(queryDelay);}catch(InterruptedException e){e.printStackTrace();}
				}
        		if(dtc_querying){
        			setRead03(false); while( !isRead03() && mbQueryThread )
        			{
        				mSender.sendMessage("03");
        				try{Thread.sleep(queryDelay);}catch(InterruptedException e){e.printStackTrace();}
        			}
        		}
        	}
        }
    };
    
	/**
	 * Joins the bodies of all PDUs in one SMS broadcast and keeps the first sender address. A
	 * message that contains the approval keyword plus any of the three fuel-related keywords
	 * reuses the incoming intent to open CarNote1_Insert, passing the full body as "SMSMsg".
	 */
	BroadcastReceiver rcvIncoming = new BroadcastReceiver()
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String sms_body = "";
			String sender = null;
			Bundle bundle = intent.getExtras();
			if( bundle != null )
			{
				Object[] messages_obj = (Object[]) bundle.get("pdus");
				for(Object message_byte : messages_obj)
				{
					SmsMessage msg = SmsMessage.createFromPdu((byte[])message_byte);
					
					sms_body = sms_body + msg.getDisplayMessageBody();
					if( sender == null )
						sender = msg.getDisplayOriginatingAddress();
				}
			}
			
			if( sms_body.contains("승인") && (sms_body.contains("주유") || sms_body.contains("에너지")|| sms_body.contains("석유")) )
			{
				intent.setClass(context, CarNote1_Insert.class);
				intent.putExtra("SMSMsg", sms_body);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
	};
	
	/**
	 * Runs on the thread that created the service and receives every BluetoothService event.
	 * Link-state changes update the status notification and start the per-trip setup. Sent bytes
	 * are logged and rebroadcast. Received chunks are put together into replies and decoded
	 * according to the ELM327 preference.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			boolean isConnected = false;
			
			switch(msg.what)
			{
				case MESSAGE_STATE_CHANGE:
					switch(msg.arg1)
					{
						case BluetoothService.STATE_CONNECTED:
							mBTstate = "BT Connected To : " + mConnectedDeviceName;
							isConnected = true;
							
							// new trip index in database
							SQLiteDatabase db1 = helper.getReadableDatabase();
							Cursor c1 = db1.rawQuery("select trip_index from table_kpl order by _id desc limit 1", null);
							if( c1.moveToFirst() ) {
								tripIndex = c1.getInt(0) + 1;
							} else {
								tripIndex = 0;
							}
							c1.close();
							db1.close();
							
							// Restarts the fuel timing so the time spent disconnected is not
							// counted as one long interval.
							previousTime = System.currentTimeMillis();
							fc_prev_time = 0;
							Calendar now = Calendar.getInstance();
							now.setTimeZone(TimeZone.getTimeZone("GMT+9:00"));
							// Fixed-offset timestamp that names this connection's road and
							// collision log files. It is reset on every new connection, so each
							// connection writes to its own files.
							startTime = DateFormat.format("yyMMdd_kk시_mm분_ss초", now).toString();
							
							// start querying
							if( !mPref.getBoolean("pref_elm327", false) )
							{
								// The S-Car query thread is started once. Later reconnects find it
								// still alive and let it carry on polling through sendMessage.
								if (!mQueryThread.isAlive()) mQueryThread.start();
							}
							else
							{
								// For an ELM327 whose name does not start with "ZZZSCAR", ATZ is
								// repeated every 200 ms until the first reply moves the intro
								// count past 1, or until the link drops.
								if (!mConnectedDeviceName.startsWith("ZZZSCAR"))
								{
									mIntroCount = 1;
									mbFirstQueryNotYetSucceeded = true;
									new Thread()
									{
										@Override public void run()
										{
											while(mbFirstQueryNotYetSucceeded && mSender.isObdConnected())
											{
												mSender.sendMessage("ATZ");
												try{Thread.sleep(200);}catch(InterruptedException e){e.printStackTrace();}
											}
										}
									}.start();
								}
							}
							break;
							
						case BluetoothService.STATE_CONNECTING:
							mBTstate = "BT Connecting";
							break;
	
						case BluetoothService.STATE_NONE:
							// already disconnected : no new notification
							if(mBTstate.equals("BT Disconnected"))
								return;
							mBTstate = "BT Disconnected";
							break;
					}
					
					// notify
					mNotification = new Notification(R.drawable.ic_launcher, mBTstate, System.currentTimeMillis());
					if(isConnected)
						mNotification.defaults |= Notification.DEFAULT_SOUND;
					mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
					Intent temp_intent = new Intent(BackgroundService.this, MainActivity.class);
					temp_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					mContentIntent = PendingIntent.getActivity(BackgroundService.this, 0, temp_intent, 0);
					mNotification.setLatestEventInfo(BackgroundService.this, "S-Car BT Connection", "(" + mBTstate + ")", mContentIntent);
					mNotifyMan.notify(NOTIFICATION_BT_STATUS, mNotification);
					
					break;
					
				case MESSAGE_WRITE:
					byte[] writeBuf = (byte[]) msg.obj;
					String str = new String(writeBuf);
					
					writeLogToSD("SEND : " + str);
					
					Intent intent_write = new Intent();
					intent_write.putExtra(BackgroundService.OUTGOING_DATA, str);
					intent_write.setAction(BackgroundService.ACTION_BR_WRITE_MESSAGE);
					sendBroadcast(intent_write);
					
					break;
	
				case MESSAGE_READ:
					// ELM327 replies end with the ">" prompt. Chunks are collected until the
					// prompt arrives, and then the whole reply is logged, broadcast raw, and used
					// to decide the next command.
					if (mPref.getBoolean("pref_elm327",false))
					{
						byte[] readBuf = (byte[]) msg.obj;
						String readMessage = new String(readBuf, 0, msg.arg1);
						mTotalReadMessage = mTotalReadMessage + readMessage;
						
						if(mTotalReadMessage.endsWith(">"))
						{
							if(mTotalReadMessage.contains("ING"))
							{
								// When the reply contains "ING", everything up to two characters
								// past the first "." is cut off, so that decoding starts at the
								// data that follows.
								mTotalReadMessage = mTotalReadMessage.substring(mTotalReadMessage.indexOf(".")+3, mTotalReadMessage.length());
							}
							
							mTotalReadMessage = mTotalReadMessage.trim();
							
							writeLogToSD(mTotalReadMessage + "\n");
							
							Intent intent_comm_read = new Intent();
							intent_comm_read.putExtra(BackgroundService.COMMAND_DATA, mTotalReadMessage + "\n");
							intent_comm_read.setAction(BackgroundService.ACTION_BR_COMMAND_MESSAGE);
							sendBroadcast(intent_comm_read);
							
							// reset
							boolean reset_cond1 = mTotalReadMessage.endsWith("PED >");
							boolean reset_cond2 = mTotalReadMessage.startsWith("01");
							boolean reset_cond3 = mTotalReadMessage.contains("NO DATA");
							if(reset_cond1||reset_cond2||reset_cond3)
							{
								mIntroCount = 0;
							}
							
							// Auto Enquiry
							switch( mIntroCount )
							{
								case 0:
									++mIntroCount;
									mSender.sendMessage("ATZ");
									break;
								case 1:
									mbFirstQueryNotYetSucceeded = false;
									++mIntroCount;
									mSender.sendMessage("ATE0");
									break;
								case 2:
									++mIntroCount;
									mSender.sendMessage("ATSP0");
									break;
								case 3:
									++mIntroCount;
									mSender.sendMessage("010C");
									break;
								case 4:
									// Steady ELM327 cycle. Each decoded reply picks the next PID:
									// 010C, 010D, 0111, 0105, 0114, 0101, and then either 010C
									// again or 03. The finally block sends the chosen command even
									// when parsing fails, and the default of 010C restarts the
									// cycle after any unreadable reply.
									if
									(
										sent03 &&
										(	mTotalReadMessage.contains("0: 43") ||
											mTotalReadMessage.startsWith("43 ") ||
											mTotalReadMessage.startsWith("33 00")	)
									)
									{
										Intent intent_dtc = new Intent();
										intent_dtc.putExtra(DTC_DATA, mTotalReadMessage);
										intent_dtc.setAction(ACTION_BR_DTC_MESSAGE);
										sendBroadcast(intent_dtc);
										sent03 = false;
										mSender.sendMessage("010C");
										break;
									}
									if(sent03)
									{
										mSender.sendMessage("03");
										break;
									}
									String cmd = "010C";
									try
									{
										// Expects the spaced ELM format "41 PP AA BB". Characters
										// 3–5 are the PID, 6–8 are byte A and 9–11 are byte B. For
										// example, "41 0C 1A F8" gives PID 0x0C with A=26 and
										// B=248.
										int cmdInt = Integer.parseInt(mTotalReadMessage.substring(3, 5),16);
										switch(cmdInt)
										{
											case 0x01:
												int a01 = Integer.parseInt(mTotalReadMessage.substring(6,8), 16);
												// A value of 128 or more means the high bit of byte
												// A in the 0101 status is set. It is reported as
												// "dtc" true together with the bundle collected
												// during this cycle.
												if(a01>=128)
												{
													obdBundle.putBoolean("dtc", true);
												}
												else
												{
													obdBundle.putBoolean("dtc", false);
												}
												obdBundle.putBoolean("isObdConnected", mSender.isObdConnected());
												Intent intent_info = new Intent();
												intent_info.putExtra(INFO_DATA_BUNDLE, obdBundle);
												intent_info.setAction(ACTION_BR_INFO_MESSAGE);
												sendBroadcast(intent_info);
												
												if(dtc_querying){
													cmd = "03";
													dtc_querying = false;
													sent03 = true;
												}else{
													cmd = "010C";
												}
												break;
												
											case 0x05:
												int a05 = Integer.parseInt(mTotalReadMessage.substring(6,8), 16);
												a05 = a05 - 40;
												obdBundle.putInt("coolant", a05);
												cmd = "0114";
												break;
												
											case 0x0C:
												int a0C = Integer.parseInt(mTotalReadMessage.substring(6,8), 16);
												int b0C = Integer.parseInt(mTotalReadMessage.substring(9,11), 16);
												// Engine speed is (A*256+B)/4. Using the example
												// above, (26*256+248)/4 = 1726 rpm. Each 010C reply
												// starts a new bundle, so the other PIDs fill a
												// fresh bundle each cycle.
												rpm = ((a0C*256) + b0C) / 4.0f;
												obdBundle = new Bundle();
												obdBundle.putFloat("rpm", rpm);
												cmd = "010D";
												break;
												
											case 0x0D:
												speed = Integer.parseInt(mTotalReadMessage.substring(6,8), 16);
												obdBundle.putInt("speed", speed);
												cmd = "0111";
												break;
											
											case 0x11:
												// Holds the same monitor as onLocationChanged, so
												// the GPS-cycle fuel and distance sums are not read
												// and reset in the middle of an update.
												synchronized(BackgroundService.this)
												{
													float a11 = Integer.parseInt(mTotalReadMessage.substring(6,8), 16);
													// Throttle percentage scales A from 0–255 to 0–100.
													// For example, A=128 gives about 50.
													float tps = 100*a11 / 255;
													obdBundle.putInt("tps", (int) tps);
													
													fc_interval = ( 0 == fc_prev_time ) ? 0 : ( System.currentTimeMillis() - fc_prev_time );
													fc_prev_time = System.currentTimeMillis();
													
													double fc_rpm = (1.337e-10 * rpm * rpm) - (1.986e-7 * rpm) + 0.0001021;
													double fc_tps = (1.522e-5 * tps) - 0.0001013;
													fc = (fc_rpm + fc_tps)/2;
													
													// Fuel for this sample is the blended fc rate times
													// the elapsed seconds, times 10 and then times 2. On
													// the first sample the interval is 0, so it adds
													// nothing.
													obdCycleFC = (fc * fc_interval /1000 *10) * 2;
													
													gpsCycleFC += obdCycleFC;
													totalFuel += obdCycleFC;
													
													// Distance in km is speed in km/h times the interval
													// in hours. For example, 60 km/h over 1000 ms gives
													// 60*1000/1000/3600, about 0.0167 km.
													obd_dist = (speed * fc_interval / 1000.0f / 3600.0f);
													obd_total_dist += obd_dist;
													
													gpsCycleObdDist += obd_dist;
													
													// Both ratios are distance over fuel and are 0 when
													// no distance has been covered. The per-sample value
													// uses only this interval, while the average uses
													// the running totals since the start command.
													kpl_obd_cycle = (obd_dist==0) ? 0 : (obd_dist / obdCycleFC);
													kpl_obd_ave = (obd_total_dist==0) ? 0 : (obd_total_dist / totalFuel);
													obdBundle.putDouble("kpl", kpl_obd_cycle);
													obdBundle.putDouble("aveKpl", kpl_obd_ave);
													
													cmd = "0105";
												}
												break;
												
											case 0x14:
												float osv = (Integer.parseInt(mTotalReadMessage.substring(6,8), 16))/200.0f;
												obdBundle.putFloat("osv", osv);
												cmd = "0101";
												break;
												
											default: break;
										}
									}
									catch (NumberFormatException e){}
									catch (StringIndexOutOfBoundsException e1){}
									finally {mSender.sendMessage(cmd);}
									break;
							}
							
							mTotalReadMessage = "";
						}
					}
					else
					{
						// S-Car lines end with "\r\n" and come in two kinds. A 29-character line
						// carries sensor values for the crash checks, and a line starting with
						// "00:41" carries a PID reply. Both kinds are logged and broadcast raw
						// first.
						byte[] readBuf = (byte[]) msg.obj;
						String readMessage = new String(readBuf, 0, msg.arg1);
						mTotalReadMessage = mTotalReadMessage + readMessage;
						
						if(mTotalReadMessage.endsWith("\r\n"))
						{
							// remove '\r\n'
							mTotalReadMessage = mTotalReadMessage.trim();
							
							writeLogToSD(mTotalReadMessage + "\n");
							
							Intent intent_comm_read = new Intent();
							intent_comm_read.putExtra(BackgroundService.COMMAND_DATA, mTotalReadMessage + "\n");
							intent_comm_read.setAction(BackgroundService.ACTION_BR_COMMAND_MESSAGE);
							sendBroadcast(intent_comm_read);
							
							// Only 29-character lines are checked, and only while no alarm is
							// active. Each detection opens an alert screen and texts the first
							// recipient with the last known address, and it then blocks further
							// alarms.
							if( (mTotalReadMessage.length() == 29) && !mSender.isDoingAlarm() )
							{
								if( checkCollision(mTotalReadMessage) )
								{
									String dest1 = mPref.getString("recipient01", null);
									Intent i1 = new Intent(BackgroundService.this, Collision.class);
									i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(i1);
									sendSOS(dest1, "충돌 감지\n" + currentLoc);
									mSender.setDoingAlarm(true);
								}
								if( checkSinking(mTotalReadMessage) )
								{
									String dest1 = mPref.getString("recipient01", null);
									Intent i1 = new Intent(BackgroundService.this, Sinking.class);
									i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(i1);
									sendSOS(dest1, "전복 감지\n" + currentLoc);
									mSender.setDoingAlarm(true);
								}
							}
							
							// A trouble-code answer, or a reply saying no codes exist, ends the
							// query thread's "03" wait and is broadcast whole.
							if( mTotalReadMessage.startsWith("00:43") || mTotalReadMessage.startsWith("NO DTC!"))
							{
								setRead03(true);
								dtc_querying = false;
								
								Intent intent_dtc = new Intent();
								intent_dtc.putExtra(DTC_DATA, mTotalReadMessage);
								intent_dtc.setAction(ACTION_BR_DTC_MESSAGE);
								sendBroadcast(intent_dtc);
							}
							if( mTotalReadMessage.contains("NO DATA") )
							{
								// the car lacks the PID asked: the query thread goes on to the next one
								setRead010C(true); setRead010D(true); setRead0110(true); setRead0105(true);
								setRead0114(true); setRead012F(true); setRead0101(true);
							}
							// S-Car PID replies have the form "00:41PPAABB" with no spaces.
							// Characters 5–7 are the PID and 7–9 and 9–11 hold bytes A and B. For
							// example, "00:410D3C" gives speed 0x3C = 60 km/h. Each case also sets
							// its flag so the query thread moves on.
							if( mTotalReadMessage.startsWith("00:41") )
							{
								try
								{
									int cmdInt = Integer.parseInt(mTotalReadMessage.substring(5, 7),16);
									switch(cmdInt)
									{
										case 0x01:
											setRead0101(true);
											int a01 = Integer.parseInt(mTotalReadMessage.substring(7,9), 16);
											if(a01>=128)
											{
												obdBundle.putBoolean("dtc", true);
											}
											else
											{
												obdBundle.putBoolean("dtc", false);
											}
											obdBundle.putBoolean("isObdConnected", mSender.isObdConnected());
											Intent intent_info = new Intent();
											intent_info.putExtra(INFO_DATA_BUNDLE, obdBundle);
											intent_info.setAction(ACTION_BR_INFO_MESSAGE);
											sendBroadcast(intent_info);
											break;
											
										case 0x05:
											setRead0105(true);
											int a05 = Integer.parseInt(mTotalReadMessage.substring(7,9), 16);
											// Coolant temperature is A minus 40. For example,
											// A=0x7B (123) gives 83.
											a05 = a05 - 40;
											obdBundle.putInt("coolant", a05);
											break;
											
										case 0x0C:
											setRead010C(true);
											int a0C = Integer.parseInt(mTotalReadMessage.substring(7,9), 16);
											int b0C = Integer.parseInt(mTotalReadMessage.substring(9,11), 16);
											rpm = ((a0C*256) + b0C) / 4.0f;
											obdBundle = new Bundle();
											obdBundle.putFloat("rpm", rpm);
											break;
											
										case 0x0D:
											setRead010D(true);
											speed = Integer.parseInt(mTotalReadMessage.substring(7,9), 16);
											obdBundle.putInt("speed", speed);
											break;
											
										case 0x10:
											setRead0110(true);
											int a10 = Integer.parseInt(mTotalReadMessage.substring(7,9), 16);
											int b10 = Integer.parseInt(mTotalReadMessage.substring(9,11), 16);
											// Air-flow rate is (A*256+B)/100. It feeds both the
											// instant ratio, which uses the latest speed, and the
											// fuel total, which uses the time since the previous
											// 0110 reply.
											float maf = ((a10*256) + b10 )/100.0f;
											obdBundle.putFloat("maf", maf);
											
											nowKPL = 10731.0 * speed  / 3600 / maf;
											obdBundle.putDouble("kpl", nowKPL);
											
											fc_interval = ( 0 == fc_prev_time ) ? 0 : ( System.currentTimeMillis() - fc_prev_time );
											fc_prev_time = System.currentTimeMillis();
											
											totalFuel += (maf*fc_interval/1000) / 10731.0;
											
											obd_dist = (speed * fc_interval / 1000.0f / 3600.0f);
											obd_total_dist += obd_dist;
											break;
											
										case 0x14:
											setRead0114(true);
											float osv = (Integer.parseInt(mTotalReadMessage.substring(7,9), 16))/200.0f;
											obdBundle.putFloat("osv", osv);
											break;
											
										case 0x2F:
											setRead012F(true);
											// Scales A from 0–255 to a percentage. For example,
											// A=0xFF gives 100.
											float fuelLevel = (Integer.parseInt(mTotalReadMessage.substring(7,9), 16))*100/255.0f;
											obdBundle.putFloat("fuelLevel", fuelLevel);
											break;
											
										default: break;
									}
								}	
								catch (NumberFormatException e){}
								catch (StringIndexOutOfBoundsException e1){}
							}
							
							mTotalReadMessage = "";
						}
					}
					break;
					
				case MESSAGE_DEVICE_NAME:
					// save the connected device's name
					mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
					break;
			}
		}
	};
	
    /**
     * Expects "x1/x2:y1/y2:..." and flags a crash when either axis changes by more than
     * 0.206*(3+0.3*impulse_limit). With the default limit of 5 the threshold is 0.206*4.5 ≈ 0.927,
     * so x going from 0.10 to 1.20 returns true. Any line that cannot be split or parsed returns
     * false.
     */
    public boolean checkCollision(String msg)
	{
		try {
			String[] command = msg.split(":");
			String[] xAccel = command[0].split("/");
			String[] yAccel = command[1].split("/");
			double pre_x = Double.parseDouble(xAccel[0]);
			double post_x = Double.parseDouble(xAccel[1]);
			double pre_y = Double.parseDouble(yAccel[0]);
			double post_y = Double.parseDouble(yAccel[1]);
			
			double crash_condition = 0.206f * (3 + 0.3f*mPref.getInt("impulse_limit", 5));

			if( Math.abs(post_x - pre_x) > crash_condition || Math.abs(post_y - pre_y) > crash_condition)
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Uses the third colon-separated field "g1/g2" and reports a rollover when the two values
	 * differ by more than 0.18. A short or unparsable line returns false.
	 */
	public boolean checkSinking(String msg)
	{
		try{
			String gyro = msg.split(":")[2];
			double preG = Double.parseDouble(gyro.split("/")[0]);
			double postG = Double.parseDouble(gyro.split("/")[1]);
			if( Math.abs( postG - preG ) > 0.18f)
				return true;
			else
				return false;
		}catch(Exception e){
		}
		return false;
	}
	
	// LOG WRITER
	public void writeLogToSD(String str)
	{
		// Appends to a per-connection file under road_log on external storage. mkdir creates only
		// that one folder level. Write errors are printed and otherwise ignored, so logging never
		// interrupts reply handling.
		String mSDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		File log_dir = new File( mSDPath + "/road_log");
		log_dir.mkdir();
		File log_file = new File(mSDPath + "/road_log/road_log_" + startTime + ".txt");
		
		try
		{
			FileOutputStream log_out = new FileOutputStream(log_file,true);
			try { log_out.write(str.getBytes()); }
			finally { log_out.close(); }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Works the same way as writeLogToSD, but writes to the collision folder under the same
	 * per-connection timestamp.
	 */
	public void writeCollisionLogToSD(String log)
	{
		String mSDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		File collision_dir = new File( mSDPath + "/collision");
		collision_dir.mkdir();
		
		File collisionLogFile = new File(mSDPath + "/collision/collision_" + startTime + ".txt");
		
		try
		{
			FileOutputStream collisionLogFileOutputStream = new FileOutputStream(collisionLogFile,true);
			try { collisionLogFileOutputStream.write(log.getBytes()); }
			finally { collisionLogFileOutputStream.close(); }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if( key.equals("pref_remote_device_macaddr") )
		{
			// Stopping the current link makes the auto-pairing loop, which reads mRemoteAddr on
			// each pass, connect to the new address.
			mRemoteAddr = sharedPreferences.getString(key, null);
			if(mBTservice!=null)	mBTservice.stop();
		}
		
		if( key.equals("pref_elm327") )
		{
			// The device type is only logged here. The Handler and onLocationChanged read the
			// preference again on each use, so a change applies to the next reply or fix.
			boolean isDeviceElm327 = sharedPreferences.getBoolean(key, false);
			Log.d(TAG, "device is " + ((isDeviceElm327) ? "Elm327" : "S-Car"));
		}
	}
	
	long previousTime = 0;
	Location previousLoc = null;
	float mDistance = 0;
	
	/**
	 * Address text included in SOS messages. It keeps this placeholder until reverse geocoding
	 * succeeds, and it returns to it whenever geocoding fails or finds no address.
	 */
	String currentLoc = "위치 찾는 중...";
	
	@Override
	public void onLocationChanged(Location location)
	{
		double myGeoLat = location.getLatitude(); // 위도
		double myGeoLon = location.getLongitude(); // 경도
		// Asks for one address in Korean-locale formatting. An empty result fails at get(0), and
		// the catch then puts the placeholder back.
		Geocoder geo = new Geocoder(getApplicationContext(), Locale.KOREA); // 지오코더
		try {
			currentLoc = geo.getFromLocation(myGeoLat, myGeoLon, 1).get(0).getAddressLine(0);
		} catch (Exception e) {currentLoc = "위치 찾는 중...";}
		
		if( mPref.getBoolean("pref_elm327", false) )
		{
			if(location!=null)
			{
				// Same monitor as the 0x11 fuel step, so the GPS-cycle sums are read and zeroed
				// together with their updates.
				synchronized(this)
				{
					float distance;
					if( previousLoc == null)
						distance = 0;
					else
						distance = previousLoc.distanceTo(location);
					
					previousLoc = location;
					
					mDistance += distance;
					latPoint = location.getLatitude();
					lngPoint = location.getLongitude();
					
					// GPS & Elm327
					// get weather
					new Thread(){
						@Override
		    			public void run() {
							// The weather lookup runs on its own thread for every fix, with
							// longitude as x and latitude as y. A failed request returns an empty
							// string, which fails JSON parsing and leaves the previous weather
							// values unchanged.
							String naver_json = readJson(lngPoint, latPoint);
							try {
								JSONObject weather = (new JSONObject(naver_json)).getJSONObject("result").getJSONObject("weather");
								String weatherText = weather.getString("weatherText");
								int hour_of_day = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
								// n shifts the first three weather kinds to their night icons
								// between 19:00 and 05:59. For example, at 22:00 the first
								// matching text gives index 6, while the overcast, rain and snow
								// branches ignore n.
								int n = (hour_of_day > 18 || hour_of_day < 6) ? 6 : 0;
								if(weatherText.contains("맑음")) 	{weatherResIndex = 0 + n;}
								else if(weatherText.contains("구름조금")) 	{weatherResIndex = 1 + n;}
								else if(weatherText.contains("구름많음")) 	{weatherResIndex = 2 + n;}
								else if(weatherText.contains("흐림") || weatherText.contains("안개"))	{weatherResIndex = 3;}
								else if(weatherText.contains("비") || weatherText.contains("소나기") || weatherText.contains("뇌우"))	{weatherResIndex = 4;}
								else if(weatherText.contains("눈"))	{weatherResIndex = 5;}
								else {weatherResIndex = 0 + n;}
								temp = String.format("%.1f℃", weather.getDouble("temperature"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
		                }
					}.start();
					long time_gps  = location.getTime();
					// The fuel ratio for the stretch since the last fix, or 0 if no OBD distance
					// was added. Both sums are then zeroed so the next fix measures only its own
					// stretch.
					double kpl_gps = (gpsCycleObdDist==0) ? 0 : (gpsCycleObdDist / gpsCycleFC);
					gpsCycleFC = 0;
					gpsCycleObdDist = 0;
					
					// insert the current record into the database
					SQLiteDatabase db = helper.getWritableDatabase();
					// The row for this fix is written inside a transaction. endTransaction in
					// finally rolls the insert back if setTransactionSuccessful was not reached.
					db.beginTransaction();
					try
					{
						ContentValues cv = new ContentValues();
						cv.put("trip_index", tripIndex);
						cv.put("latitude", latPoint);
						cv.put("longitude", lngPoint);
						cv.put("road_time", time_gps);
						cv.put("kpl_gps", kpl_gps);
						cv.put("kpl_obd", kpl_obd_cycle);
						cv.put("kpl_average", kpl_obd_ave);
						cv.put("total_dist", obd_total_dist);
						db.insert("table_kpl", null, cv);
						db.setTransactionSuccessful();
					}
					finally
					{
						db.endTransaction();
					}
					db.close();
					
				}
			}
		}
		else
		{
			if(location!=null)
			{
				float distance;
				if( previousLoc == null)
					distance = 0;
				else
					distance = previousLoc.distanceTo(location);
				
				// In GPS-only mode a jump of more than 5000 m drops the previous location. The
				// next fix then adds no distance, so one bad position cannot add a large distance.
				if( distance>5000 )
					previousLoc = null;
				else
				{
					previousLoc = location;
					
					mDistance += distance;
					latPoint = location.getLatitude();
					lngPoint = location.getLongitude();
					
					// GPS only
					// get weather
					new Thread(){
						@Override
		    			public void run() {
							String naver_json = readJson(lngPoint, latPoint);
							try {
								JSONObject weather = (new JSONObject(naver_json)).getJSONObject("result").getJSONObject("weather");
								String weatherText = weather.getString("weatherText");
								int hour_of_day = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
								int n = (hour_of_day > 18 || hour_of_day < 6) ? 6 : 0;
								if(weatherText.contains("맑음")) 	{weatherResIndex = 0 + n;}
								else if(weatherText.contains("구름조금")) 	{weatherResIndex = 1 + n;}
								else if(weatherText.contains("구름많음")) 	{weatherResIndex = 2 + n;}
								else if(weatherText.contains("흐림") || weatherText.contains("안개"))	{weatherResIndex = 3;}
								else if(weatherText.contains("비") || weatherText.contains("소나기") || weatherText.contains("뇌우"))	{weatherResIndex = 4;}
								else if(weatherText.contains("눈"))	{weatherResIndex = 5;}
								else {weatherResIndex = 0 + n;}

								temp = String.format("%.1f℃", weather.getDouble("temperature"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
		                }
					}.start();
				}
			}
		}
	}
	
	/**
	 * Performs a blocking GET and joins the lines of a 200 response into one string. Any other
	 * status, or a protocol or I/O error, returns what was read so far, usually an empty string.
	 * The connection manager is shut down on every path.
	 */
	public String readJson(double x, double y)
	{
		String url = String.format("http://map.naver.com/common2/getRegionByPosition.nhn?xPos=%.7f&yPos=%.7f", x, y);
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		try
		{
			HttpResponse response = client.execute(httpGet);
			StatusLine statusline = response.getStatusLine();
			int statusCode = statusline.getStatusCode();
			if (statusCode == 200)
			{
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null)
				{
					builder.append(line);
				}
			}
			else
			{
				Log.e(BackgroundService.class.toString(), "Failed to download file");
			}
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
		return builder.toString();
	}

	@Override
	public void onProviderDisabled(String provider){}

	@Override
	public void onProviderEnabled(String provider){}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras){}
}
