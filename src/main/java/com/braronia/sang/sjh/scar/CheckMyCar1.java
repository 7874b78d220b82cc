/*
 * Runs the trouble-code check. While resumed, the activity is bound to BackgroundService and
 * registered for its DTC broadcast. A click asks the service to query, but only when the binder
 * has arrived and reports the OBD link up. The broadcast answer is decoded by decodeDtc, and each
 * code is looked up in dtc_code.db. Codes missing there get a fixed text and level -1, and all are
 * listed through MyListAdapter.
 */
package com.braronia.sang.sjh.scar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Trouble-code check: asks the service for mode 03, decodes the answer into codes and lists them
 * with the descriptions of dtc_code.db.
 */
public class CheckMyCar1 extends Activity implements View.OnClickListener {
	/**
	 * Null until the binding completes; onClick checks it before any use.
	 */
	BackgroundService.CmdSender mSender;
	ArrayList<MyItem> dtcItems = new ArrayList<MyItem>();

	ServiceConnection conn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mSender = (BackgroundService.CmdSender) service;
		}
	};

	BroadcastReceiver br_dtc = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showCodes(decodeDtc(intent.getStringExtra(BackgroundService.DTC_DATA)));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkmycar1);
		findViewById(R.id.dtc_intro_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (mSender == null || !mSender.isObdConnected()) {
			Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
			return;
		}
		// Only a flag is set here; the answer arrives later as the ACTION_BR_DTC_MESSAGE
		// broadcast.
		mSender.setDtcQuerying(true);
		findViewById(R.id.dtc_intro_searching).setVisibility(View.VISIBLE);
	}

	/**
	 * Mode 03 answer to codes. S-Car: "00:43" and hex without spaces; ELM327: "43 .." with
	 * spaces (on CAN with a count byte after 43), or frames after a length header.
	 * Each code is two bytes A B; "0000" is padding.
	 */
	static ArrayList<String> decodeDtc(String answer) {
		ArrayList<String> codes = new ArrayList<String>();
		String hex = answer.replaceAll("\\s", "");
		// Three forms are brought to a leading 43. A leading 00: is cut off. An answer with a
		// frame label 0: keeps only the frames, loses the labels and spaces, and loses the count
		// byte after 43. A single frame with an even byte count is taken to carry a count byte,
		// which is dropped. Example: "43 02 01 33 40 35" has six bytes, so 4302 becomes 43; "43 01
		// 33 04 20 00 00" has seven and is kept whole.
		if (hex.startsWith("00:"))
			hex = hex.substring(3);
		else if (answer.contains("0:"))	// ELM327 multi-frame: "00E", then "0: 43 <count> ..", "1: .."
			hex = answer.substring(answer.indexOf("0:")).replaceAll("[0-9A-F]:|\\s", "").replaceFirst("^43..", "43");
		else if (answer.replace(">", "").trim().split("\\s+").length % 2 == 0)	// ELM327 CAN single frame: "43 <count> .."
			hex = hex.replaceFirst("^43..", "43");
		// Anything else, such as NO DTC!, yields an empty list.
		if (!hex.startsWith("43"))
			return codes;
		// Starts right after the 43 and takes four hex digits per code; a trailing group shorter
		// than four is dropped.
		for (int i = 2; i + 4 <= hex.length(); i += 4) {
			String pair = hex.substring(i, i + 4);
			if (pair.equals("0000"))
				continue;
			int a = Integer.parseInt(pair.substring(0, 2), 16);
			// The top two bits of the first byte pick the letter, the next two bits give the first
			// digit, and the last three hex digits are copied. Example: for pair 4035, A = 0x40 =
			// 64; 64 >> 6 = 1 gives C, and (64 >> 4) & 3 = 0, so the code is C0035.
			codes.add("PCBU".charAt(a >> 6) + "" + ((a >> 4) & 3) + pair.substring(1).toUpperCase());
		}
		return codes;
	}

	void showCodes(ArrayList<String> codes) {
		// The intro is hidden on both outcomes; an empty list shows only the nodata view and opens
		// no database.
		findViewById(R.id.dtc_intro).setVisibility(View.GONE);
		if (codes.isEmpty()) {
			findViewById(R.id.nodata).setVisibility(View.VISIBLE);
			return;
		}
		File dbFile = new File(getFilesDir().getPath() + getPackageName() + "/databases", "dtc_code.db");
		// Opened read-only for each answer and closed once all codes are looked up.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		dtcItems.clear();
		for (String code : codes) {
			Cursor c = db.rawQuery("select description, level from dtc_code where code = ?", new String[] { code });
			// The first matching row gives the description and level. A code not in the table is
			// still listed, with a fixed text and level -1.
			if (c.moveToFirst())
				dtcItems.add(new MyItem(code, c.getString(0), c.getInt(1)));
			else
				dtcItems.add(new MyItem(code, "등록되지 않은 코드입니다", -1));
			c.close();
		}
		db.close();
		ListView list = (ListView) findViewById(R.id.dtc_list);
		list.setAdapter(new MyListAdapter(this, R.layout.listview_item, dtcItems));
		list.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered and bound in onResume and undone in onPause, so an answer that arrives while
		// paused is not received.
		registerReceiver(br_dtc, new IntentFilter(BackgroundService.ACTION_BR_DTC_MESSAGE));
		bindService(new Intent(this, BackgroundService.class), conn, BIND_AUTO_CREATE);
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(br_dtc);
		unbindService(conn);
	}
}
