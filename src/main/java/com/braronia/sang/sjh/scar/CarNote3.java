/*
 * Lists miscellaneous expenses from table_etc as table rows, newest first, filtered by the
 * category number passed in the "tpre" extra. The four bottom image buttons each restart the
 * listing through RedirectEtc with their category number, and three other button ids switch to
 * CarNote4_0, CarNote1 or CarNote2. The options menu opens a dialog that inserts a new expense and
 * then relaunches this activity without an extra, so it reopens on the total view. The dialog's
 * spinner listener and its add button share the etc_col field: the listener records the chosen
 * label and the button stores it.
 */
package com.braronia.sang.sjh.scar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class CarNote3 extends SCarDBActivity implements View.OnClickListener {
	/**
	 * Item id given to the add-expense menu entry and matched again in onOptionsItemSelected.
	 */
	private static final int MENU_ITEM1 = 0;

	/**
	 * Category numbers sent as the "tpre" extra; onCreate maps each to a WHERE clause and to the
	 * button shown pressed.
	 */
	private static final int TOT = 0;
	private static final int PARK = 1;
	private static final int ROAD = 2;
	private static final int ETC = 3;

	/**
	 * Label last picked in the insert dialog's spinner; stays null until the spinner reports a
	 * selection.
	 */
	String etc_col = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_note_3);

		// 하단 버튼 세팅
		ImageView etc_total = (ImageView) findViewById(R.id.etc_total);
		ImageView etc_parking = (ImageView) findViewById(R.id.etc_parking);
		ImageView etc_road = (ImageView) findViewById(R.id.etc_road);
		ImageView etc_etc = (ImageView) findViewById(R.id.etc_etc);
		etc_total.setPressed(true);

		etc_total.setOnClickListener(this);
		etc_parking.setOnClickListener(this);
		etc_road.setOnClickListener(this);
		etc_etc.setOnClickListener(this);

		// 타이틀 세팅
		TextView tv_etc_title_name= (TextView)findViewById(R.id.tv_etc_title_name);
		TextView tv_etc_title_time= (TextView)findViewById(R.id.tv_etc_title_time);
		TextView tv_etc_title_cost= (TextView)findViewById(R.id.tv_etc_title_cost);
		tv_etc_title_name.setPaintFlags(tv_etc_title_name.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);
		tv_etc_title_time.setPaintFlags(tv_etc_title_time.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);
		tv_etc_title_cost.setPaintFlags(tv_etc_title_cost.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);

		// 데이터 시작

		TableLayout table = (TableLayout)findViewById(R.id.etc_table);
		TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		TableRow.LayoutParams cellParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		Intent intent = getIntent();
		// With no extra the screen opens on the total view.
		int tpre = intent.getIntExtra("tpre", TOT);

		String sqlWhere = null;

		// For tpre 0 to 3 this picks both the SQL filter and which of the four buttons looks
		// pressed, so the highlight matches the rows shown; TOT uses the always-true "1=1" so the
		// query text keeps the same shape.
		switch (tpre) {
		case TOT:
			sqlWhere = " where 1=1";
			etc_total.setPressed(true);
			etc_parking.setPressed(false);
			etc_road.setPressed(false);
			etc_etc.setPressed(false);
			break;
		case PARK:
			sqlWhere = " where etc_col = '주차'";
			etc_total.setPressed(false);
			etc_parking.setPressed(true);
			etc_road.setPressed(false);
			etc_etc.setPressed(false);
			break;
		case ROAD:
			sqlWhere = " where etc_col = '통행료'";
			etc_total.setPressed(false);
			etc_parking.setPressed(false);
			etc_road.setPressed(true);
			etc_etc.setPressed(false);
			break;
		case ETC:
			sqlWhere = " where etc_col = '기타'";
			etc_total.setPressed(false);
			etc_parking.setPressed(false);
			etc_road.setPressed(false);
			etc_etc.setPressed(true);
			break;
		}

		SQLiteDatabase db = helper.getReadableDatabase();
		// Sorting by _id descending puts the most recently inserted rows first.
		Cursor cursor = db.rawQuery("select * from table_etc" + sqlWhere
				+ " order by " + "_id" + " desc", null);
		// On an empty result moveToFirst is false, no rows are added, and the cursor and database
		// are still closed below.
		if(cursor.moveToFirst())
		{
			for(; !cursor.isAfterLast(); cursor.moveToNext())
			{
				String col; // 항목
				int cost; // 비용
				long time; // 날짜

				col = cursor.getString(cursor.getColumnIndex("etc_col"));
				cost = cursor.getInt(cursor.getColumnIndex("etc_cost"));
				time = cursor.getLong(cursor.getColumnIndex("etc_time"));

				// etc_time holds epoch milliseconds; this pattern shows a two-digit year, month,
				// day and 24-hour time.
				DateFormat df = new SimpleDateFormat("yy/MM/dd HH:mm"); // 날짜 변환

				String timeStr = df.format(time);

				ImageView divider = new ImageView(this);
				divider.setImageResource(R.drawable.table_divider);

				TableRow row = new TableRow(this);
				TextView tv1= new TextView(this);

				tv1.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
				tv1.setText(col);
				tv1.setTextColor(Color.WHITE);
				tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

				TextView tv2= new TextView(this);

				tv2.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
				tv2.setText(timeStr);
				tv2.setTextColor(Color.WHITE);
				tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

				TextView tv3= new TextView(this);

				tv3.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
				// The cost is shown raw with a 원 suffix and no grouping, e.g. 5000 becomes
				// "5000원".
				tv3.setText(cost+"원");
				tv3.setTextColor(Color.WHITE);
				tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

				row.addView(tv1, cellParams);
				row.addView(tv2, cellParams);
				row.addView(tv3, cellParams);

				// A divider goes before every row except the first, so it appears only between
				// rows: three rows get two dividers.
				if(cursor.isFirst()==false)
					table.addView(divider,tableParams);
				table.addView(row,tableParams);
			}
		}
		cursor.close();
		db.close();
	} // end of oncreate()

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ITEM1, Menu.NONE, "비용 추가").setIcon(
				android.R.drawable.ic_menu_add);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case MENU_ITEM1:
			LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup root = (ViewGroup) findViewById(R.id.etc_insert_dialog_root);

			final View layout = layoutInflater.inflate(R.layout.etc_insert_dialog, root);

			final EditText costEdit = (EditText) layout.findViewById(R.id.et_etc_insert_cost);

			Spinner spin = (Spinner) layout.findViewById(R.id.et_etc_insert_col_spinner);
			spin.setPrompt("원하는 항목을 선택하세요");
			// The adapter is final so the listener below can read the label at the selected
			// position.
			final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
					getApplicationContext(), R.array.arr_spin2, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spin.setAdapter(adapter);
			spin.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> parent,
						View view,
						int position,
						long id) {
					// The stored text is what onCreate's category filters compare against etc_col.
					etc_col = (String) adapter.getItem(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout)
			.setPositiveButton("추가", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					long time = System.currentTimeMillis(); // 현재 시간 설정

					// The cost is bound as the typed text; onCreate later reads the column back
					// with getInt.
					String etc_cost = costEdit.getText().toString();
					SQLiteDatabase dbase = helper.getWritableDatabase();
					// The insert is committed only if execSQL returns and setTransactionSuccessful
					// runs; on an exception the trace is printed, endTransaction rolls back, and
					// the screen still relaunches.
					dbase.beginTransaction();
					try
					{
						dbase.execSQL("INSERT INTO table_etc("
								+ "etc_col, "
								+ "etc_time, "
								+ "etc_cost"
								+ ") VALUES (?, ?, ?)",
								new Object[] { etc_col, time, etc_cost });
						dbase.setTransactionSuccessful();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						dbase.endTransaction();
					}
					dbase.close();
					// 데이터 입력 종료

					finish();
					// Relaunching with no "tpre" extra makes onCreate default to TOT, so the new
					// row shows in the full list; the 0,0 transition suppresses the animation.
					startActivity(new Intent(CarNote3.this, CarNote3.class));
					overridePendingTransition(0, 0);
				}
			})
			.setNegativeButton("취소", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.show();
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Defaults to TOT; subMenu stays false for the three screen-switch ids and for any other
		// view, so only the four category buttons reach the redirect below.
		int col = TOT;
		boolean subMenu = false;
		switch (v.getId()){
		case R.id.etc_total:
			col = TOT;
			subMenu = true;
			break;
		case R.id.etc_parking:
			col = PARK;
			subMenu = true;
			break;
		case R.id.etc_road:
			col = ROAD;
			subMenu = true;
			break;
		case R.id.etc_etc:
			col = ETC;
			subMenu = true;
			break;
		case R.id.juyu_btn_stats3:
			finish();
			startActivity(new Intent(this, CarNote4_0.class));
			overridePendingTransition(0, 0);
			break;
		case R.id.juyu_btn_juyu3:
			finish();
			startActivity(new Intent(this, CarNote1.class));
			overridePendingTransition(0, 0);
			break;
		case R.id.juyu_btn_jungbi3:
			finish();
			startActivity(new Intent(this, CarNote2.class));
			overridePendingTransition(0, 0);
			break;
		}
		if(subMenu){
			// The category number travels as "tpre", the same key onCreate reads.
			Intent intent = new Intent(this, RedirectEtc.class);
			intent.putExtra("tpre", col);
			finish();
			startActivity(intent);
			overridePendingTransition(0, 0);
		}

	}


}
