/*
 * Runs as a sticky background service that keeps a Bluetooth link to an OBD-II adapter, polls it
 * for engine values and rebroadcasts the parsed results to the rest of the app. An auto-pairing
 * thread reconnects to the device address stored in preferences. When the handler sees the
 * connected state, it starts a query thread that sends one PID request at a time and resends it
 * until the handler sets the matching read flag. The handler joins incoming chunks into whole
 * lines and decodes each PID into a shared Bundle, which it broadcasts when the 0101 reply
 * arrives. It also forwards trouble-code replies, and on a ZZ: line it opens the collision screen
 * and texts an emergency contact. Alongside this, it watches incoming SMS for fuel payment
 * messages, sums GPS distance and fetches weather for the current position, while bound clients
 * use CmdSender to send commands and read weather and connection state.
 */
package com.braronia.sang.sjh.scar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedReader;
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

/**
 * The class is itself the preference listener and the location listener, so onStartCommand
 * registers this instance for both and onDestroy must unregister it from both.
 */
public class BackgroundService_CAN extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, LocationListener {
	// Debugging
	private static final String TAG = "BackgroundService";
	private static final boolean D = true;
	
	/**
	 * Appended to every outgoing command by CmdSender.sendMessage. Incoming text is treated as a
	 * complete line only when it ends with this same sequence.
	 */
	public static final String CMD_TERMINATOR = "\r\n";

    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_EMERGENCY_OCCURRED = 6;
    
    /**
     * Each ACTION_BR_* action pairs with the extra key declared after it. The handler puts each
     * payload under its matching key, so a receiver must read the key that belongs to the action
     * it filtered on.
     */
    public static final String ACTION_BR_WRITE_MESSAGE = "com.braronia.sang.sjh.obdii.WRITE_MSG";
    public static final String OUTGOING_DATA = "write_msg";
    public static final String ACTION_BR_READ_MESSAGE = "com.braronia.sang.sjh.obdii.READ_MSG";
    public static final String INCOMING_DATA = "read_msg";
    public static final String ACTION_BR_COMMAND_MESSAGE = "com.braronia.sang.sjh.obdii.COMMAND_MSG";
    public static final String COMMAND_DATA = "command_msg";
    public static final String ACTION_BR_INFO_MESSAGE = "com.braronia.sang.sjh.obdii.INFO_MSG";
    public static final String INFO_DATA_BUNDLE = "info_msg";
    public static final String ACTION_BR_DTC_MESSAGE = "com.braronia.sang.sjh.obdii.DTC_MSG";
    public static final String DTC_DATA = "dtc_msg";

    // Key names received from the BluetoothService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    
    /**
     * A fixed id, so each state-change notification replaces the previous one and onDestroy can
     * cancel it.
     */
    static final int NOTIFICATION_BT_STATUS = 81518;
    
    SharedPreferences mPref;
	/**
	 * Read in onStartCommand and replaced by onSharedPreferenceChanged. The auto-pairing thread
	 * treats null, empty or "none" as no device configured and then only sleeps.
	 */
	String mRemoteAddr;
	
	protected SCarDatabaseHelper_KPL helper = null;
	
	/**
	 * Written by the weather thread started in onLocationChanged and read through
	 * CmdSender.getWeather. temp keeps its formatted zero until the first successful fetch.
	 */
	public int weatherResIndex = 0;
	public String temp = "0.0℃";
	
	String query = null;
    /**
     * Milliseconds between resends of the same PID. A PID with no reply is resent every 130 ms
     * until its flag is set or mbQueryThread turns false.
     */
    private final static int queryDelay = 130;
    /**
     * Each read flag is a handshake: the query thread clears it, sends its PID and spins until the
     * handler sets it on a matching reply. The flags are volatile because the handler writes them
     * on another thread.
     */
    volatile boolean read010C = false;
    volatile boolean read010D = false;
    volatile boolean read0110 = false;
    volatile boolean read0105 = false;
    volatile boolean read0114 = false;
    volatile boolean read012F = false;
    volatile boolean read0101 = false;
    volatile boolean read03 = false;
    /**
     * Set by bound clients through setDtcQuerying. While true, each query cycle ends with a "03"
     * request, and the handler clears it when a DTC reply arrives, so each request fetches trouble
     * codes once.
     */
    boolean dtc_querying = false;

    // Name of the connected device
    private String mConnectedDeviceName = null;
    // Member object for the BT services
    BluetoothService mBTservice = null;
    /**
     * Loop conditions for the two worker threads. onDestroy sets both false, and each thread exits
     * at its next check.
     */
    volatile boolean mbAutoPairing = true;
    boolean mbBlockSignal = false;
	volatile boolean mbQueryThread = true;
	
	/**
	 * Zero in fc_prev_time means no previous MAF sample, so the first MAF reply after a connect
	 * adds no fuel or distance.
	 */
	long fc_prev_time;
 	long fc_interval;
 	int fc_count = 0;
 	
    /**
     * Created anew on each 010C reply and filled by the later replies in the same cycle. This
     * relies on 010C being first in the query order, because the other PID cases put values into
     * the existing bundle.
     */
    Bundle obdBundle = null;
    /**
     * Collects partial Bluetooth reads until a line terminator arrives. It is set to empty in
     * onStartCommand and after each complete line is handled.
     */
    public String mTotalReadMessage;
    float rpm;
    int speed;
    double totalFuel;
    float obd_dist;
    float obd_total_dist;
    int nowCycleNum;
    double nowKPL;
    String startTime;
    PendingIntent mContentIntent;
    Notification mNotification;
    NotificationManager mNotifyMan;
    String mBTstate = "BT Disconnected";
    
    private final IBinder mBinder = new CmdSender();
    /**
     * The same object as mBinder, so the query thread sends through the exact sender that bound
     * clients receive.
     */
    CmdSender mSender = (CmdSender) mBinder;
    
	public class CmdSender extends Binder {
        /**
         * Returns silently unless the link is connected, so the query thread's resends while
         * disconnected do nothing. As an example, "010C" is written as the bytes of "010C\r\n".
         */
        public void sendMessage(String message) {
            // Check that we're actually connected before trying anything
            if (mBTservice.getState() != BluetoothService.STATE_CONNECTED) {
                return;
            }
            // Check that there's actually something to send
            if (message.length() > 0) {
            	if(D) Log.i(TAG, "SEND : " + message);
                // Get the message bytes and tell the BluetoothService to write
                byte[] send = (message + CMD_TERMINATOR).getBytes();
                mBTservice.write(send);
            }
        }
        
        boolean isObdConnected() {
        	return (mBTservice != null) && (mBTservice.getState() == BluetoothService.STATE_CONNECTED);
        }
        
        /**
         * Copies the latest weather values into a new Bundle under the keys "weatherResIndex" and
         * "temp".
         */
        Bundle getWeather(){
        	Bundle weatherBundle = new Bundle();
        	weatherBundle.putInt("weatherResIndex", weatherResIndex);
        	weatherBundle.putString("temp", temp);
        	return weatherBundle;
        }
        
        void setDtcQuerying(boolean dtc_querying){
        	// Qualified with the outer instance because the parameter has the same name as the
        	// field.
        	BackgroundService_CAN.this.dtc_querying = dtc_querying;
        }
        
    }
    
    /**
     * Waits one second, then loops while mbAutoPairing is true. In the connecting state it waits 8
     * s for the attempt to settle; when connected it idles for up to 30 s, checking each second.
     * In any other state it starts a new connect, and with no address set it sleeps 5 s.
     */
    Thread mAutoPairing = new Thread(new Runnable() {
        @Override
        public void run() {
        	try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {}
    		while(mbAutoPairing){
	    		if(mRemoteAddr != null && mRemoteAddr.length() != 0 && !mRemoteAddr.equals("none")){
	    			int bt_status = mBTservice.getState();
	    			switch(bt_status){
		    			case BluetoothService.STATE_CONNECTING:
		    				try {
								Thread.sleep(8000);
							} catch (InterruptedException e) {}
		    				break;
		    			case BluetoothService.STATE_CONNECTED:
		    				// Stay idle while connected, rechecking every second for up to 30 seconds
		    				for(int i=0; i<30; i++){
		    					if(bt_status != BluetoothService.STATE_CONNECTED)
		    						break;
		    					else{
		    						try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {}
		    						bt_status = mBTservice.getState();
		    					}
		    				}
		    				break;
						default:
		    				// The stored address is uppercased because
		    				// BluetoothAdapter.getRemoteDevice accepts only uppercase hex
		    				// addresses.
		    				mBTservice.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mRemoteAddr.toUpperCase(Locale.US)));
		    				try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {}
							break;
	    			}
	    		}
	    		else
	    			try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {}
    		}
        }
    });
    
    /**
     * Queries run in the fixed order 010C, 010D, 0110, 0105, 0114, 012F, 0101 and then optionally
     * 03, and each waits for its reply before the next one. The order matters: 010C creates
     * obdBundle, 0110 uses the speed just read by 010D, and 0101 broadcasts the bundle last.
     */
    Thread mQueryThread = new Thread(){
    	public void run(){
    		while(mbQueryThread){
    			setRead010C(false);
    			while(!isRead010C() && mbQueryThread){
    				mSender.sendMessage("010C");
    				try {
        				Thread.sleep(queryDelay);
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        			}
    			}
    			setRead010D(false);
    			while(!isRead010D() && mbQueryThread){
    				mSender.sendMessage("010D");
    				try {
        				Thread.sleep(queryDelay);
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        			}
    			}
    			setRead0110(false);
    			while(!isRead0110() && mbQueryThread){
    				mSender.sendMessage("0110");
    				try {
        				Thread.sleep(queryDelay);
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        			}
    			}
    			setRead0105(false);
    			while(!isRead0105() && mbQueryThread){
    				mSender.sendMessage("0105");
    				try {
        				Thread.sleep(queryDelay);
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        			}
    			}
    			setRead0114(false);
    			while(!isRead0114() && mbQueryThread){
    				mSender.sendMessage("0114");
    				try {
        				Thread.sleep(queryDelay);
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        			}
    			}
    			setRead012F(false);
    			while(!isRead012F() && mbQueryThread){
    				mSender.sendMessage("012F");
    				try {
        				Thread.sleep(queryDelay);
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        			}
    			}
				setRead0101(false);
    			while(!isRead0101() && mbQueryThread){
    				mSender.sendMessage("0101");
    				try {
        				Thread.sleep(queryDelay);
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        			}
    			}
				if(dtc_querying){
					setRead03(false);
	        		while(!isRead03() && mbQueryThread){
	            		mSender.sendMessage("03");
	        			try {
	        				Thread.sleep(queryDelay);
	        			} catch (InterruptedException e) {
	        				e.printStackTrace();
	        			}
	        		}
				}
    		}
    	}
    };
    
    BroadcastReceiver rcvIncoming = new BroadcastReceiver(){
    	
    	// Joins the bodies of all PDUs, because a long SMS arrives in parts. It acts only when the
    	// text has the approval keyword plus one of three fuel-related keywords, and then
    	// redirects the received intent to CarNote1_Insert with the full text under "SMSMsg".
    	public void onReceive(Context context, Intent intent){
    		
    		Log.d("SMS", "SMS received");
    		
    		// 송신자와 메시지 추출
    		Bundle bundle = intent.getExtras();
    		if(bundle != null){
    			Object[] pdus = (Object[])bundle.get("pdus");
    			String msg = "";
    			String sender = null;

    			for(int i=0; i < pdus.length; i++){

    				SmsMessage smsMsg = SmsMessage.createFromPdu((byte[])pdus[i]);
    				msg = msg + smsMsg.getDisplayMessageBody();

    				if(sender==null)
    					sender = smsMsg.getDisplayOriginatingAddress();
    			}
    			
    		   if(msg.contains("승인") && (msg.contains("주유") || msg.contains("에너지") || msg.contains("석유"))){
    			   intent.setClass(context, CarNote1_Insert.class);
	    	    	intent.putExtra("SMSMsg", msg);
	    	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	    	    	context.startActivity(intent);
    		   }
    		}
    		return;
    	}
    }; // BroadcastReceiver rcvIncoming
    
    /**
     * Created with the service, so it handles BluetoothService messages on the main thread. That
     * is also where it sets the read flags the query thread waits on.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            boolean isConnected = false;
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
            	switch (msg.arg1) {
                case BluetoothService.STATE_CONNECTED:
                	Log.i(TAG, "MESSAGE_STATE_CHANGE: STATE_CONNECTED");
                    isConnected = true;
                    mBTstate = "BT Connected To : " + mConnectedDeviceName;
                	
             	    // Each connect resets the MAF timing and records startTime in a fixed GMT+9
             	    // zone. The query thread is started only if it is not already alive.
             	    previousTime = System.currentTimeMillis();
             	    fc_prev_time = 0;
             	    Calendar calendar = Calendar.getInstance();
             	    calendar.setTimeZone(TimeZone.getTimeZone("GMT+9:00"));
                    startTime = DateFormat.format("yyMMdd_kk시_mm분_ss초", calendar).toString();

                    if(!mQueryThread.isAlive()) mQueryThread.start();	// Query Thread
                    break;
                case BluetoothService.STATE_CONNECTING:
                	Log.i(TAG, "MESSAGE_STATE_CHANGE: STATE_CONNECTING");
                	mBTstate = "BT Connecting";
                    break;
                case BluetoothService.STATE_LISTEN:
                	Log.i(TAG, "MESSAGE_STATE_CHANGE: STATE_LISTEN");
                	break;
                case BluetoothService.STATE_NONE:
                	Log.i(TAG, "MESSAGE_STATE_CHANGE: STATE_NONE");
                	// A repeated STATE_NONE returns before the notification code, so a disconnect
                	// notifies once. STATE_LISTEN falls through and posts the current state text
                	// again.
                	if(!mBTstate.equals("BT Disconnected"))
                	mBTstate = "BT Disconnected";
                	else return;	// already disconnected, no new notification
                    break;
            	}
            	// Posted for every state change except a repeated disconnect. It plays a sound
            	// only on connect, clears itself when tapped and opens MainActivity.
            	mNotification = new Notification(R.drawable.ic_launcher, mBTstate, System.currentTimeMillis());
            	if(isConnected) mNotification.defaults |= Notification.DEFAULT_SOUND;
            	mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            	
            	Intent temp_intent = new Intent(BackgroundService_CAN.this, MainActivity.class);
        		temp_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        		mContentIntent = PendingIntent.getActivity(BackgroundService_CAN.this, 0, temp_intent, 0);
                mNotification.setLatestEventInfo(BackgroundService_CAN.this, "S-Car BT Connection", "(" + mBTstate + ")", mContentIntent);
                mNotifyMan.notify(NOTIFICATION_BT_STATUS, mNotification);
            	
                break;
            case MESSAGE_READ:
                byte[] readBuf = (byte[]) msg.obj;
                // construct a string from the valid bytes in the buffer
                String readMessage = new String(readBuf, 0, msg.arg1);
                mTotalReadMessage += readMessage;
                
                if(mTotalReadMessage.endsWith("\r\n")){
                	mTotalReadMessage = mTotalReadMessage.trim();
                	Log.d(TAG, mTotalReadMessage);
                	Intent intent_comm_read = new Intent();
    	        	intent_comm_read.putExtra(COMMAND_DATA, mTotalReadMessage + "\n");
    	        	intent_comm_read.setAction(ACTION_BR_COMMAND_MESSAGE);
    	    		sendBroadcast(intent_comm_read);
                	
    	    		// ZZ코드 처리
                	if(mTotalReadMessage.contains("ZZ:") && !mTotalReadMessage.contains("09ZZ:")){
                		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(BackgroundService_CAN.this);
                		String recipient = preference.getString("recipient01", null);
                		
                		// 충돌감지 액티비티를 켜고, 비상연락처로 문자 전송
                		Intent intent11 = new Intent(BackgroundService_CAN.this, Collision.class);
        				intent11.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		    	startActivity(intent11);
        		    	
        		    	sendSOS(recipient, "충돌 감지");
                	}
                	// DTC 처리
                	else if(!(mTotalReadMessage.startsWith("00:43") || mTotalReadMessage.startsWith("NO DTC!"))){	// DTC 응답이 아니면서,
                		if(!mTotalReadMessage.startsWith("00:41")){ // PID 응답도 아니면 무시하되, NO DATA(차에 없는 PID)면 다음 PID로 넘어간다
                			if(mTotalReadMessage.contains("NO DATA")){
                				setRead010C(true); setRead010D(true); setRead0110(true); setRead0105(true);
                				setRead0114(true); setRead012F(true); setRead0101(true);
                			}
                		}
                		// PID의 지속적 응답 처리
                		else{
                			try {
								// Example: "00:410C1AF8" gives PID "0C" from chars 5–7, data A
								// "1A" from 7–9 and data B "F8" from 9–11. rpm is then
								// (26*256+248)/4 = 1726.
								int cmd = Integer.parseInt(mTotalReadMessage.substring(5, 7), 16);
								switch(cmd){
									case 0x01:
										setRead0101(true);
										int a01 = Integer.parseInt(mTotalReadMessage.substring(7, 9), 16);
										// If the top bit of the first data byte is set (A >= 128),
										// "dtc" is true. The filled bundle is broadcast at this
										// point, which closes the cycle.
										if(a01 >= 128) obdBundle.putBoolean("dtc", true);
										else obdBundle.putBoolean("dtc", false);
										
										obdBundle.putBoolean("isObdConnected", mSender.isObdConnected());
										
										Intent intent_info = new Intent();
			    	    	        	intent_info.putExtra(INFO_DATA_BUNDLE, obdBundle);
			    	    	        	intent_info.setAction(ACTION_BR_INFO_MESSAGE);
			    	    	    		sendBroadcast(intent_info);
										break;
									case 0x05:
										setRead0105(true);
				            			int a = Integer.parseInt(mTotalReadMessage.substring(7, 9), 16);
										// The reading is offset by 40. For example, A = 0x5A (90)
										// gives 50.
										int coolant = a-40;
										obdBundle.putInt("coolant", coolant);
										break;
		            				case 0x0C: 
		            					setRead010C(true);
		            					int aC = Integer.parseInt(mTotalReadMessage.substring(7, 9), 16);
		            					int bC = Integer.parseInt(mTotalReadMessage.substring(9, 11), 16);
		            					rpm =  (float)(aC*256+bC) / 4;
		            					obdBundle = new Bundle();
		            					obdBundle.putFloat("rpm", rpm);
		            					break;
		            				case 0x0D: 
		            					setRead010D(true);
		            					speed = Integer.parseInt(mTotalReadMessage.substring(7, 9), 16);
		            					obdBundle.putInt("speed", speed);
		            					break;
		            				case 0x10:	
		            					setRead0110(true);
		            					int a10 = Integer.parseInt(mTotalReadMessage.substring(7, 9), 16);
		            					int b10 = Integer.parseInt(mTotalReadMessage.substring(9, 11), 16);
		            					// Example: A = 0x01 and B = 0xF4 give maf 500/100 = 5.0.
		            					// With speed 60, nowKPL is 10731*60/3600/5 ≈ 35.77.
		            					float maf = (float) ((a10*256+b10)/100.0);
		            					obdBundle.putFloat("maf", maf);
		            					
		            					nowKPL = 10731.0 * speed / 3600.0 / maf; //  Km/h, g/s, g/Km(Ltr/Km) for gasoline
		            					obdBundle.putDouble("kpl", nowKPL);
		            					
		            					// The interval is the milliseconds since the previous MAF
		            					// reply, or 0 for the first one. At speed 60 with a 1000
		            					// ms interval, obd_dist adds 60*1000/1000/3600 ≈ 0.0167.
		            					fc_interval = fc_prev_time != 0x00 ? (System.currentTimeMillis() - fc_prev_time) : 0x00;
		            					fc_prev_time = System.currentTimeMillis();
		            					
		            					totalFuel += fc_interval * maf / 1000.0F / 10731.0;
		            					obd_dist = speed * fc_interval / 1000.0F / 3600.0F;
		            					obd_total_dist += obd_dist;
		            					break;
		            				case 0x14:
		            					setRead0114(true);
		            					// For example, A = 0x90 (144) gives 0.72.
		            					float osv = Integer.parseInt(mTotalReadMessage.substring(7, 9), 16) / 200.0F;
		            					obdBundle.putFloat("osv", osv);
		            					break;
		            				case 0x2F:
		            					setRead012F(true);
		            					// Scales A to a percentage: 0xFF gives 100 and 0x80 gives
		            					// about 50.2.
		            					float fuelLevel = Integer.parseInt(mTotalReadMessage.substring(7, 9), 16) * 100 / 255.0F;
		            					obdBundle.putFloat("fuelLevel", fuelLevel);
		            					break;
		            			}
	    	    	    			
                    		} catch (NumberFormatException e) {
                    		} catch (StringIndexOutOfBoundsException e) {
							}
                		}
					}
                	else{	// DTC 응답이면
                		// Clearing dtc_querying makes later cycles skip the 03 request until a
                		// client asks again. The raw line is broadcast under DTC_DATA.
                		setRead03(true);
                		dtc_querying = false;
                		Intent intent_dtc = new Intent();
	        			intent_dtc.putExtra(DTC_DATA, mTotalReadMessage);
	        			intent_dtc.setAction(ACTION_BR_DTC_MESSAGE);
	    	    		sendBroadcast(intent_dtc);
                	}
            		mTotalReadMessage = "";
                }

                break;
            case MESSAGE_WRITE:
                // Each written command is echoed twice: raw under OUTGOING_DATA, and with a "SEND
                // : " prefix as a command log entry.
                byte[] writeBuf = (byte[]) msg.obj;
                // construct a string from the buffer
                String writeMessage = new String(writeBuf);
                
                Intent intent_write = new Intent();
    	        intent_write.putExtra(OUTGOING_DATA, writeMessage);
    	        intent_write.setAction(ACTION_BR_WRITE_MESSAGE);
    	    	sendBroadcast(intent_write);
    	    	
    	    	Intent intent_comm_write = new Intent();
    	        intent_comm_write.putExtra(COMMAND_DATA, "SEND : " + writeMessage);
    	        intent_comm_write.setAction(ACTION_BR_COMMAND_MESSAGE);
    	    	sendBroadcast(intent_comm_write);
                break;
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                break;
            }
        }
    };
    
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	// Background activity start
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This may run on every startService call. The BluetoothService and SMS receiver are
		// created only on the first call, guarded by mBTservice being null, while the counters and
		// accumulators reset each time.
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mPref.registerOnSharedPreferenceChangeListener(this);
		mRemoteAddr = mPref.getString("pref_remote_device_macaddr", null);
		
		// 다시 시작해도 연결과 SMS 수신기는 그대로 둔다
		if(mBTservice == null){
			mBTservice = new BluetoothService(this, mHandler);
			registerReceiver(rcvIncoming, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));	// SMS 수신
		}
		mNotifyMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(!mAutoPairing.isAlive()) mAutoPairing.start();
	        
		locMan = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		
		helper = new SCarDatabaseHelper_KPL(getApplicationContext());
		
		mTotalReadMessage = "";
		rpm = 0;
		speed = 0;
		
		fc_prev_time = 0;
		fc_interval = 0;
		fc_count = 0;
		
		totalFuel = 0;
		nowKPL = 0;
		previousTime = 0;
		
		// GPS and network updates both feed onLocationChanged, each at most every 5 s and 5 m.
		locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, this); // Time interval, Distance Interval
		locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, this); // Time interval, Distance Interval

		// START_STICKY asks the system to recreate the service after it is killed, which runs this
		// method again.
		return START_STICKY; 
	}

	// Background activity destroy
	@Override
	public void onDestroy() {
		// Clearing the two flags lets both worker threads fall out of their loops at their next
		// check.
		unregisterReceiver(rcvIncoming);
		locMan.removeUpdates(this);
		mPref.unregisterOnSharedPreferenceChangeListener(this);
		mbAutoPairing = false;
		mbQueryThread = false;
	    if(mBTservice != null) mBTservice.stop();
	    if(helper != null) helper.close();
	    mNotifyMan.cancel(NOTIFICATION_BT_STATUS);
		super.onDestroy();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Does nothing for a null or empty number. Otherwise it sends a single-part SMS with no sent
	 * or delivery callbacks.
	 */
	void sendSOS(String number, String msg) {
		if ((number != null) && (number.length() != 0)) {
			SmsManager smsMgr = SmsManager.getDefault();
			smsMgr.sendTextMessage(number, null, msg, null, null);
		}
	}
	
	/**
	 * These accessors are shared by the query thread, which clears and polls the flags, and the
	 * handler, which sets them.
	 */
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
	
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Stopping the BluetoothService drops the current link. The auto-pairing thread's default
		// branch then connects to the new address on its next pass.
		if(key.equals("pref_remote_device_macaddr")){
			mRemoteAddr = sharedPreferences.getString(key, null);
			if(mBTservice != null)
				mBTservice.stop();
			if(D) Log.i(TAG, "device connection changed to "+mRemoteAddr);
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		if(location == null)
			return;
		
		float distance;
		
		// The first fix after a reset adds distance 0. A jump over 5000 m clears previousLoc, so
		// the next fix starts a new baseline and adds nothing.
		if(previousLoc == null)
			distance = 0;
		else
			distance = previousLoc.distanceTo(location);
		
		if(distance>5000){
			previousLoc = null;
		}
		else{
			previousLoc = location;
			mDistance += distance;
			
			latPoint = location.getLatitude();
			lngPoint = location.getLongitude();
			
			// The thread reads lngPoint and latPoint when it runs, so a later fix can change them
			// first. If readJson returns an empty string, the JSONObject constructor throws
			// JSONException, which is caught, and the old weather values stay.
			new Thread(){
				public void run() {
					String naver_json = readJson(lngPoint, latPoint);
					try {
						JSONObject weatherObj = new JSONObject(naver_json).getJSONObject("result").getJSONObject("weather");
						String weatherText = weatherObj.getString("weatherText");
		               	
						int timeCorrectIndex = 0;	// 0이면 낮, 6이면 밤
		               	int nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		               	// Hours 19 through 5 count as night. For example, a clear sky at 20:00
		               	// gives index 6, while overcast, rain and snow use the same index by day
		               	// or night.
		               	if(nowHour > 18 || nowHour < 6){	// 19시부터 5시까지는 밤으로 보고 인덱스를 6 증가
		               		timeCorrectIndex = 6;
		               	}
		               	
		               	// Keywords are checked in this order and the first match wins, so text
		               	// with several conditions takes the earliest one. Unmatched text falls
		               	// back to the clear index.
		               	if(weatherText.contains("맑음"))
		               		weatherResIndex = 0 + timeCorrectIndex;
		               	else if(weatherText.contains("구름조금"))
		               		weatherResIndex = 1 + timeCorrectIndex;
		               	else if(weatherText.contains("구름많음"))
		               		weatherResIndex = 2 + timeCorrectIndex;
		               	else if(weatherText.contains("흐림"))
		               		weatherResIndex = 3;	// 밤낮 사진이 같음
		               	else if(weatherText.contains("비") || weatherText.contains("소나기") || weatherText.contains("뇌우"))
		               		weatherResIndex = 4;	// 밤낮 사진이 같음
		               	else if(weatherText.contains("눈"))
		               		weatherResIndex = 5;
		               	else weatherResIndex = 0 + timeCorrectIndex;

		               	double temp_double = weatherObj.getDouble("temperature");
               			temp = String.format("%.1f℃", temp_double);
               			
					} catch (JSONException e) {
						e.printStackTrace();
					}
				};
			}.start();
			
			
		}
	}
	
	
	public String readJson(double longitude, double latitude) {
		InputStream is = null;
		BufferedReader reader;
		StringBuilder builder = new StringBuilder();
		
		HttpClient client = new DefaultHttpClient();
		// Longitude goes in xPos and latitude in yPos, each with seven decimals.
		HttpGet httpGet = new HttpGet(String.format("http://map.naver.com/common2/getRegionByPosition.nhn?xPos=%.7f&yPos=%.7f", longitude, latitude));
	
		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine stat = response.getStatusLine();
			int status = stat.getStatusCode();
			// On status 200 it returns the body with its lines joined without newlines. Any other
			// status or an I/O error returns the builder as it stands, which is empty, and finally
			// shuts the connection manager down on every path.
			if (status == 200) {
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
				reader = new BufferedReader(new InputStreamReader(is));
				String line = null;
				while((line = reader.readLine()) != null){
					builder.append(line);
				}
				return builder.toString();
			} else {
	 	        Log.e(BackgroundService_CAN.class.toString(), "Failed to download file");
	 	    }
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		return builder.toString();
	}
	
	
	long previousTime = 0;
	Location previousLoc = null;
	float mDistance = 0;
	LocationManager locMan;
	double lngPoint;
	double latPoint;
	
	/**
	 * These empty callbacks are required by LocationListener, and provider changes are not acted
	 * on.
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
