/*
 * Collects a new part entry from four text fields and saves it when the done image is tapped. The
 * save first looks up whether jungbi_col already exists, then reads the latest total from
 * table_scar. Inside one transaction it shows a message for the first empty field or a duplicate,
 * and otherwise inserts the row with today's date. When the entered distance exceeds the stored
 * total, it also adds a table_scar row. Only a full save returns to CarNote2. The other buttons
 * and the back key move to other screens, finishing this one first.
 */
package com.braronia.sang.sjh.scar;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class CarNote2_Add extends SCarDBActivity {
	EditText jungbi_col, jungbi_cycle, jungbi_distance, jungbi_money;
	TextView jungbi_money_text;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jungbi2);
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display dis = wm.getDefaultDisplay();
		int screen_width = dis.getWidth();
		
		ImageView done_jungbi=(ImageView) findViewById(R.id.done_jungbi);
		RelativeLayout.LayoutParams rp0=(RelativeLayout.LayoutParams) done_jungbi.getLayoutParams();
		// The margins here are scaled against a 600-pixel reference width; on a 720-pixel screen,
		// for example, the done image sits 21 pixels from the top and 38 from the right.
		rp0.setMargins(0,  (int) (screen_width*18/600f), (int) (screen_width*32/600f) , 0);	
		
		int total_margin_left = (int) (screen_width*22/600f);
		int total_margin_right = (int) (screen_width*22/600f);
		int total_margin_top = (int) (screen_width*118/600f);
		TableLayout tl_jungbi_insert = (TableLayout) findViewById(R.id.tl_insert_jungbi);
		RelativeLayout.LayoutParams rel_jungbi = (RelativeLayout.LayoutParams) tl_jungbi_insert.getLayoutParams();
		rel_jungbi.setMargins(total_margin_left, total_margin_top, total_margin_right, 0);
		
		jungbi_col = (EditText)findViewById(R.id.jungbi_col);
		jungbi_cycle = (EditText)findViewById(R.id.jungbi_cycle);
		jungbi_distance = (EditText)findViewById(R.id.jungbi_distance);
		jungbi_money = (EditText)findViewById(R.id.jungbi_money);
		
		jungbi_col.setBackgroundResource(R.drawable.insert_text);
		jungbi_cycle.setBackgroundResource(R.drawable.insert_text);
		jungbi_distance.setBackgroundResource(R.drawable.insert_text);
		jungbi_money.setBackgroundResource(R.drawable.insert_text);
	}
	public void onClick(View v) {
		Intent it;
		switch(v.getId()) {
		case R.id.done_jungbi:
            Calendar cal = Calendar.getInstance();
            int calYear = cal.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so the 1 is added to store months as 1 to 12.
            int calMonth = cal.get(Calendar.MONTH)+1;
            int calDay = cal.get(Calendar.DATE);
            boolean isEnd = false;
            
            SQLiteDatabase db2 = helper.getReadableDatabase();
            // The name is bound as a parameter and compared exactly. The flag is taken before
            // validation and is only looked at once all four fields are filled.
            Cursor cc=db2.rawQuery("select * from table_jungbi where jungbi_col=?", new String[] { jungbi_col.getText().toString() });
            boolean flag = cc.moveToFirst();
            cc.close();
            db2.close();
            
			SQLiteDatabase db=helper.getWritableDatabase();
			Cursor cu=db.rawQuery("select * from table_scar", null);
			int totDist = 0;
			if(cu.moveToLast()) {
				// 0 when table_scar is empty; the last row holds the current total, as a row is
				// added only when the distance grows.
				totDist = cu.getInt(cu.getColumnIndex("scar_distance"));
			}
			cu.close();
			
			// setTransactionSuccessful is reached whenever the block finishes without an
			// exception. When a message is shown instead, nothing was written, so the commit is
			// empty.
			db.beginTransaction();
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(CarNote2_Add.this);
				builder.setNeutralButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.setTitle("알림");
				
				/* 입력된 값이 없을 때 */
				if(jungbi_col.getText().toString().matches("")) {
 					builder.setMessage("정비항목을 입력하세요").show();
				} else if(jungbi_cycle.getText().toString().matches("")) {
					builder.setMessage("교환주기를 입력하세요").show();
				} else if(jungbi_distance.getText().toString().matches("")) {
					builder.setMessage("총주행거리를 입력하세요").show();
				} else if(jungbi_money.getText().toString().matches("")) {
					builder.setMessage("정비 금액을 입력하세요").show();
				} else {
				// 정비 항목이 이미 있다면 ERROR
					if(flag) {
						builder.setMessage("이미 있는 항목입니다").show();
					} else {
						/* 이하 데이터베이스에 값 삽입 */
						int dist = Integer.parseInt(jungbi_distance.getText().toString());
						// 입력된 주행거리가 총주행거리보다 클 때 = 최대 주행거리일 때
						if(dist > totDist) { 
							ContentValues cvs = new ContentValues();
							cvs.put("scar_distance", dist);
							db.insertOrThrow("table_scar", null, cvs);
						}
						
						ContentValues cv_jungbi = new ContentValues();
						cv_jungbi.put("jungbi_year", calYear);
						cv_jungbi.put("jungbi_month", calMonth);
						cv_jungbi.put("jungbi_day", calDay);
						cv_jungbi.put("jungbi_money", Integer.parseInt(jungbi_money.getText().toString()));
						cv_jungbi.put("jungbi_col", jungbi_col.getText().toString());
						cv_jungbi.put("jungbi_cycle", Integer.parseInt(jungbi_cycle.getText().toString()));
						cv_jungbi.put("jungbi_distance", dist);
						// insertOrThrow raises an exception on failure, which sends control to the
						// catch block.
						db.insertOrThrow("table_jungbi", null, cv_jungbi);
						
						// This is set only after both inserts succeed, so a failure leaves the
						// user on this form.
						isEnd = true;
					}
				}
				// A NumberFormatException from a non-numeric field skips this line. endTransaction
				// then rolls back, undoing any table_scar row added earlier in the block.
				db.setTransactionSuccessful();		//작업내용 반영 
			} catch(Exception e) {
				// Any exception in the block, including parse and insert errors, ends here as a
				// short toast.
				Toast.makeText(this, "입력도중 오류가 발생했습니다.", Toast.LENGTH_SHORT).show();
			} finally {
				db.endTransaction();				//작업내용 반영 또는 취소
			}
			db.close();
			// 정상적으로 끝나면 정비 화면으로 넘어감
			if(isEnd) {
				finish();
				// A new CarNote2 is started, so its list and threshold check reload with the new
				// part.
				it=new Intent(CarNote2_Add.this, CarNote2.class);
				startActivity(it);
			}
			break;
		case R.id.juyu_btn_stats2_1:
			finish();
			startActivity(new Intent(CarNote2_Add.this, CarNote4_0.class));
			overridePendingTransition(0, 0);
			break;
		case R.id.juyu_btn_juyu2_1:
			finish();
			startActivity(new Intent(CarNote2_Add.this, CarNote1.class));
			overridePendingTransition(0, 0);
			break;
		case R.id.juyu_btn_etc2_1:
			finish();
			startActivity(new Intent(CarNote2_Add.this, CarNote3.class));
			overridePendingTransition(0, 0);
		break;
		}
	}
	@Override
	public void onBackPressed() {
		// Back does not return to an earlier instance; it opens a new list screen, with the slide
		// animations reversed from those used to open this form.
		finish();
		startActivity(new Intent(CarNote2_Add.this, CarNote2.class));
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
