/*
 * Shows one table row per setting. Each row's value text is read from the default shared
 * preferences, and a click on the row opens a dialog to change it. Every dialog saves through
 * save(), which commits at once and then calls refresh(), so all four values are read back from
 * storage. When a key is absent, a default is shown in its place.
 */
package com.braronia.sang.sjh.scar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The values the service reads: the OBD adapter, its kind, the SOS number and the collision
 * sensitivity. Each choice is saved at once.
 */
public class Setting extends Activity {
	SharedPreferences mPref;
	/**
	 * Value views returned by addRow; refresh() rewrites all four of them.
	 */
	TextView tv_device, tv_elm327, tv_recipient, tv_impulse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		mPref = PreferenceManager.getDefaultSharedPreferences(this);

		TableLayout tl = (TableLayout)findViewById(R.id.tl);
		tv_device = addRow(tl, "OBD 장치", new View.OnClickListener() {
			public void onClick(View v) { chooseDevice(); }
		});
		tv_elm327 = addRow(tl, "장치 종류", new View.OnClickListener() {
			public void onClick(View v) { chooseKind(); }
		});
		tv_recipient = addRow(tl, "SOS 문자 수신번호", new View.OnClickListener() {
			public void onClick(View v) { editRecipient(); }
		});
		tv_impulse = addRow(tl, "충돌 감도", new View.OnClickListener() {
			public void onClick(View v) { setImpulse(); }
		});
		// Runs only after every row exists, because refresh writes into each value view.
		refresh();
	}

	/**
	 * Builds a two-column row with the title on the left and the value on the right, and the whole
	 * row takes the click. The value view is returned so that refresh can update it later.
	 */
	TextView addRow(TableLayout tl, String title, View.OnClickListener listener) {
		TableRow tr = new TableRow(this);
		TextView tv_title = new TextView(this);
		TextView tv_value = new TextView(this);
		tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tv_value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tv_title.setPadding(10, 20, 30, 20);
		tr.addView(tv_title);
		tr.addView(tv_value);
		tr.setOnClickListener(listener);
		tl.addView(tr);
		tv_title.setText(title);
		return tv_value;
	}

	void refresh() {
		// The defaults shown are a fixed text for no device and no recipient, S-Car for the kind,
		// and 5 for the sensitivity.
		tv_device.setText(mPref.getString("pref_remote_device_macaddr", "없음"));
		tv_elm327.setText(mPref.getBoolean("pref_elm327", false) ? "ELM327 어댑터" : "S-Car 단말기");
		tv_recipient.setText(mPref.getString("recipient01", "없음"));
		tv_impulse.setText("" + mPref.getInt("impulse_limit", 5));
	}

	void chooseDevice() {
		// addrs and names are filled in the same order, so the dialog's which index picks the
		// matching address.
		final ArrayList<String> addrs = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			addrs.add(device.getAddress());
			names.add(device.getName() + "\n" + device.getAddress());
		}
		// With no bonded devices there is no dialog at all, only a toast.
		if (addrs.isEmpty()) {
			Toast.makeText(this, "페어링된 장치가 없습니다", Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(this).setTitle("OBD 장치 선택")
			.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					save(mPref.edit().putString("pref_remote_device_macaddr", addrs.get(which)));
				}
			}).setNegativeButton("취소", null).show();
	}

	void chooseKind() {
		// true maps to item 1, ELM327, and false to item 0, S-Car; the click handler below uses
		// the same mapping when saving.
		int checked = mPref.getBoolean("pref_elm327", false) ? 1 : 0;
		new AlertDialog.Builder(this).setTitle("장치 종류")
			.setSingleChoiceItems(new String[] { "S-Car 단말기", "ELM327 어댑터" }, checked, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The single-choice dialog saves on the tap and closes itself; Cancel leaves
					// the preference as it was.
					save(mPref.edit().putBoolean("pref_elm327", which == 1));
					dialog.dismiss();
				}
			}).setNegativeButton("취소", null).show();
	}

	void editRecipient() {
		final EditText et = new EditText(this);
		et.setInputType(InputType.TYPE_CLASS_PHONE);
		// Prefilled with the stored number, or empty if there is none.
		et.setText(mPref.getString("recipient01", ""));
		new AlertDialog.Builder(this).setTitle("SOS 문자 수신번호").setView(et)
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					save(mPref.edit().putString("recipient01", et.getText().toString()));
				}
			}).setNegativeButton("취소", null).show();
	}

	void setImpulse() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle("충돌 감도");
		dialog.setContentView(R.layout.refresh_setting);
		final SeekBar seek_rate = (SeekBar)dialog.findViewById(R.id.seek_rate);
		final TextView rate_value = (TextView)dialog.findViewById(R.id.rate_value);
		seek_rate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				rate_value.setText("" + progress);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		// The label is set again on the next line because setProgress does not call the listener
		// when the value is unchanged; for example, a stored 0 on a bar already at 0 fires no
		// callback.
		seek_rate.setProgress(mPref.getInt("impulse_limit", 5));
		rate_value.setText("" + seek_rate.getProgress());
		dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only Confirm saves; moving the bar changes just the label.
				save(mPref.edit().putInt("impulse_limit", seek_rate.getProgress()));
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	void save(SharedPreferences.Editor editor) {
		// commit writes synchronously, so the refresh that follows reads the new value.
		editor.commit();
		refresh();
	}
}
