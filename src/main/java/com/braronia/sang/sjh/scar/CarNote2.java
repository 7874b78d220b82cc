/*
 * Shows the rows of table_jungbi in a list and warns about parts whose remaining distance has
 * fallen below a saved percentage. The spinner's listener reloads jungbiItemArr from the database
 * with a jungbi_cycle filter and tells MyAdapter to redraw. Each onResume compares every part
 * against the last table_scar distance and shows one dialog naming the parts under the Prefs
 * threshold. The options menu opens the add screen, resets every part's jungbi_distance to the
 * current total, or edits the threshold. Screen changes all call finish() before starting the next
 * activity, so this screen is not kept behind the next one.
 */
package com.braronia.sang.sjh.scar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.ArrayList;

public class CarNote2 extends SCarDBActivity {
	JungbiListAdapter MyAdapter;
	ArrayList<JungbiItem> jungbiItemArr;
	
	/**
	 * Menu.NONE is 0 and Menu.FIRST is 1, so the three ids are 0, 1 and 2; onOptionsItemSelected
	 * switches on these same constants.
	 */
	private static final int MENU_ITEM1 = Menu.NONE;
	private static final int MENU_ITEM2 = Menu.FIRST;
	private static final int MENU_ITEM3 = Menu.FIRST+1;
	
	Prefs myprefs = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jungbi);
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display dis = wm.getDefaultDisplay();
		// Every size below is scaled against a 480-pixel-wide reference layout by this width.
		int screen_width = dis.getWidth();
		
		myprefs = new Prefs(this);
		
		jungbiItemArr = new ArrayList<JungbiItem>();
		ViewGroup rt = (RelativeLayout)findViewById(R.id.layout_root);
		// MyAdapter keeps this same list object, so the spinner listener must clear and refill it
		// in place rather than replace it, or the adapter would keep showing the old rows.
		MyAdapter = new JungbiListAdapter(this, R.layout.jungbi_list_item, jungbiItemArr, rt, helper);
		ListView MyList = (ListView)findViewById(R.id.jungbi_list);
		MyList.setDivider(null);
		MyList.setAdapter(MyAdapter);
		
		RelativeLayout.LayoutParams rel_list = (RelativeLayout.LayoutParams)MyList.getLayoutParams();
		// On a 720-pixel-wide screen the list starts 720*80/480 = 120 pixels from the top, below
		// the spinner.
		rel_list.topMargin = (int) (screen_width*80/480f);
		
		Spinner spin1 = (Spinner)findViewById(R.id.spin1);
		RelativeLayout.LayoutParams spin_rel = (RelativeLayout.LayoutParams)spin1.getLayoutParams();
		
		// For 720 pixels the spinner is 330 by 90 pixels, with a 21-pixel top margin and a
		// 30-pixel right margin.
		spin_rel.width = (int) (screen_width*220/480f);
		spin_rel.height = (int) (screen_width*60/480f);
		spin_rel.setMargins(0, (int) (screen_width*14/480f), (int) (screen_width*20/480f), 0);
		spin1.setPrompt("부품 교체 거리");
		
		ArrayAdapter<CharSequence> adt = ArrayAdapter.createFromResource(this, 
				R.array.arr_spin1, 
				android.R.layout.simple_spinner_item );
		adt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin1.setAdapter(adt);
		
		spin1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	    {	
	    	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	    	{	
	    		// The old rows are dropped first so that each selection shows only rows matching
	    		// the new filter.
	    		jungbiItemArr.clear();
				
	    		String cycleStr = null;
				// Positions 0 to 3 map to no filter, under 20000, 20000 up to 40000, and 40000 or
				// more; the bounds are half-open, so a cycle of exactly 20000 falls under position
				// 2.
				switch (position) {
				case 0:
					cycleStr = "";
					break;
				case 1:
					cycleStr = " where jungbi_cycle < 20000";
					break;
				case 2:
					cycleStr = " where jungbi_cycle >= 20000 and jungbi_cycle < 40000";
					break;
				case 3:
					cycleStr = " where jungbi_cycle >= 40000";
					break;
					
				default:
					break;
				}
				SQLiteDatabase db = helper.getReadableDatabase();
				// The filter text is appended between the table name and the ordering, so rows
				// keep their insertion order by _id whatever the range.
				Cursor c=db.rawQuery("select * from table_jungbi"+cycleStr+" order by _id asc", null);
				if (c.moveToFirst())
		        {
		            while (!c.isAfterLast()) {
		            	JungbiItem ji = new JungbiItem(
		            			c.getInt(c.getColumnIndex("_id")), 
								c.getInt(c.getColumnIndex("jungbi_year")),
								c.getInt(c.getColumnIndex("jungbi_month")),
								c.getInt(c.getColumnIndex("jungbi_day")),
								c.getInt(c.getColumnIndex("jungbi_money")),
								c.getString(c.getColumnIndex("jungbi_col")),
								c.getInt(c.getColumnIndex("jungbi_cycle")),
								c.getInt(c.getColumnIndex("jungbi_distance")));
		            	jungbiItemArr.add(ji);
						c.moveToNext();
					}
		        }
				// This is called after the loop even when the query returned no rows, so an empty
				// range blanks the list.
				MyAdapter.notifyDataSetChanged();
				c.close();
				db.close();
	    	}
	    	public void onNothingSelected(AdapterView<?> parent)
	    	{	
	    		
	    	}
	    });
	}
	@Override
	protected void onResume() {
		//현재주행거리 갖고 오기
		SQLiteDatabase sqdb2 = helper.getReadableDatabase();
		Cursor c11 = sqdb2.rawQuery("select * from table_scar", null);
		// Stays 0 when table_scar has no row; the last row holds the current total.
		int recentDist = 0;
		if (c11.moveToLast()) {
			recentDist = c11.getInt(c11.getColumnIndex("scar_distance"));
		}
		c11.close();
		// A part is reported when its remaining share of its cycle, in percent, is below this
		// value.
		int jrp = myprefs.getJungbiRemainPercentage();
		// the parts to check; the list on screen is the spinner's
		ArrayList<JungbiItem> parts = new ArrayList<JungbiItem>();
		
		SQLiteDatabase sqdb=helper.getReadableDatabase();
		
		
		// This reads all parts regardless of the spinner filter, so the warning covers parts the
		// list may be hiding.
		Cursor c=sqdb.rawQuery("select * from table_jungbi order by jungbi_cycle asc", null);
		if (c.moveToFirst())
        {
            while (!c.isAfterLast()) {
            	JungbiItem ji = new JungbiItem(
						c.getInt(c.getColumnIndex("_id")), 
						c.getInt(c.getColumnIndex("jungbi_year")),
						c.getInt(c.getColumnIndex("jungbi_month")),
						c.getInt(c.getColumnIndex("jungbi_day")),
						c.getInt(c.getColumnIndex("jungbi_money")),
						c.getString(c.getColumnIndex("jungbi_col")),
						c.getInt(c.getColumnIndex("jungbi_cycle")),
						c.getInt(c.getColumnIndex("jungbi_distance")));
            	parts.add(ji);
				c.moveToNext();
			}
        }
		c.close();
		/*
		 * 교체주기 대비 남은 거리 비율이 알람 설정값보다 작은 부품 이름 모으기
		 */
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			JungbiItem jbitem = parts.get(i);
			int cycle = jbitem.mjungbi_cycle;
			// The distance driven since the part was recorded is subtracted from its cycle. With a
			// total of 50000, a recorded 40000 and a cycle of 20000, remainDist is 20000 - 10000 =
			// 10000; past the cycle it turns negative.
			int remainDist = jbitem.mjungbi_cycle - (recentDist - jbitem.mjungbi_distance);
			
			// The float division keeps the fraction before scaling: 10000 / 20000 gives 50, so
			// with a threshold of 60 the part is listed. The cast truncates toward zero.
			int percentage = (int)((remainDist/(float)cycle) * 100);
			if (percentage < jrp) {
				
				// A separator goes in only after the first name, giving "a, b, c".
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(jbitem.mjungbi_col);
				
			}
		}
		// The dialog appears only when at least one part name was collected.
		if (!sb.toString().matches("")) {
			new AlertDialog.Builder(this).setMessage(sb.toString() + "의 교체시기까지 거리가 " + jrp + "% 미만 남았습니다.")
											.setPositiveButton("확인", new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.cancel();
												}
											})
											.create().show();
		}
		
		super.onResume();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		menu.add(0,MENU_ITEM1,0,"부품 추가").setIcon(android.R.drawable.ic_menu_add);
		menu.add(0,MENU_ITEM2,0,"전체거리 초기화").setIcon(android.R.drawable.ic_menu_revert);
		menu.add(0,MENU_ITEM3,0,"교체 알람 설정").setIcon(android.R.drawable.ic_menu_edit);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
			case MENU_ITEM1:
				// This screen is finished before the add screen starts; the add screen's back
				// handling starts a new CarNote2.
				finish();
				startActivity(new Intent(CarNote2.this, CarNote2_Add.class));
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				break;
			case MENU_ITEM2:
				SQLiteDatabase db = helper.getReadableDatabase();
				Cursor c = db.rawQuery("select * from table_scar", null);
				// Nothing changes when table_scar has no row.
				if (c.moveToLast()) {
					int totDist = c.getInt(c.getColumnIndex("scar_distance"));
					// This sets every part's recorded distance to the current total, so on the
					// next check each part has its whole cycle left (100%).
					db.execSQL("update table_jungbi set jungbi_distance = " + totDist + " where 1=1");
					
					// The activity restarts itself so the list and the onResume check run again
					// with the updated rows.
					finish();
					startActivity(new Intent(CarNote2.this,
							CarNote2.class));
					overridePendingTransition(0, 0);
				}
				c.close();
				db.close();
				break;
			case MENU_ITEM3:
				final ViewGroup mVG = (ViewGroup)findViewById(R.id.jungbi_alram_dialog_root);
				LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The dialog layout is inflated into the view found by
				// R.id.jungbi_alram_dialog_root, and the returned view becomes the dialog's
				// content.
				View layout = li.inflate(R.layout.jungbi_alram_dialog, mVG);
				
				final EditText et_jungbi_alarm_dialog = (EditText)layout.findViewById(R.id.et_jungbi_alarm_dialog);
				// The field is prefilled with the current threshold so that the user can edit it.
				et_jungbi_alarm_dialog.setText(""+myprefs.getJungbiRemainPercentage());
				
				new AlertDialog.Builder(this)
								.setView(layout)
								.setPositiveButton("설정", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Empty or non-numeric input keeps the percentage set before.
										try {
											myprefs.setJungbiRemainPercentage(Integer.parseInt(et_jungbi_alarm_dialog.getText().toString()));
											myprefs.save();
										} catch (NumberFormatException e) {}
									}
								})
								.setNegativeButton("취소", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								}).show();
				break;
			default:
				result = false ;
		}

		return result;
	}
	public void onClick(View v) {
		switch(v.getId()) {
		// Each bottom-bar button finishes this screen and opens another with no transition
		// animation.
		case R.id.juyu_btn_stats2:
			finish();
			startActivity(new Intent(CarNote2.this, CarNote4_0.class));
			overridePendingTransition(0, 0);
			break;
		case R.id.juyu_btn_juyu2:
			finish();
			startActivity(new Intent(CarNote2.this, CarNote1.class));
			overridePendingTransition(0, 0);
			break;
		case R.id.juyu_btn_etc2:
			finish();
			startActivity(new Intent(CarNote2.this, CarNote3.class));
			overridePendingTransition(0, 0);
			break;
			
		}
	}
}
