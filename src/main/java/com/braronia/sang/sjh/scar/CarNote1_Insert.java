/*
 * Records a fuel purchase typed into one form and saves it as a row of table_juyu. Two text
 * watchers keep the amount, unit price and liters consistent, and editFlag, set by whichever of
 * the price or liter fields was last touched, chooses which of the two is derived. A card approval
 * text passed as the SMSMsg extra, at creation or through a later intent, pre-fills the amount and
 * station name. The done button checks that every field has text, inserts the row stamped with
 * today's date inside a transaction, and returns to CarNote1; the other buttons switch to sibling
 * screens without saving.
 */
package com.braronia.sang.sjh.scar;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import calender.scar.soosang.sjh.DBItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class CarNote1_Insert extends SCarDBActivity{
	EditText et_juyu_name;
	EditText et_juyu_price;
	EditText et_juyu_money;
	EditText et_juyu_liter;
	EditText et_juyu_distance;
	
	TextView tv_juyu_name;
	TextView tv_juyu_money;
	TextView tv_juyu_price;
	TextView tv_juyu_liter;
	TextView tv_juyu_distance;
	TextView tv_cardcash;
	
	// true: editing the unit price recalculates the liters, false: editing the liters recalculates the unit price
	boolean editFlag;
	
	ArrayList<DBItem> monthList;
	
	int sumOfmoney = 0;
	double sumOfrefuel = 0.0;
	int monthDistance = 0;
	
	public static int SUNDAY = 1;
	public static int MONDAY = 2;
	public static int TUESDAY = 3;
	public static int WEDNSESDAY = 4;
	public static int THURSDAY = 5;
	public static int FRIDAY = 6;
	public static int SATURDAY = 7;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_note_1_insert);
		
		// Starts true, so before either field is touched, typing a unit price fills in the liters.
		editFlag = true;
		
		Display newDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Sizes below scale from a 600-pixel-wide reference as width*n/600, truncated: on a
		// 1080-pixel display the done icon gets a top margin of 32 (from 32.4) and a right margin
		// of 57 (57.6), and the table gets 39 on each side and 212 on top.
		int width = newDisplay.getWidth();
		
		ImageView iv_name = (ImageView)findViewById(R.id.done);
		
		RelativeLayout.LayoutParams iv_param = (RelativeLayout.LayoutParams)iv_name.getLayoutParams();
		iv_param.setMargins(0, (int)(width*18/600f), (int)(width*32/600f), 0);
		
		int total_margin_left = (int)(width*22/600f);
		int total_margin_right = (int)(width*22/600f);
		int total_margin_top = (int)(width*118/600f);
		
		TableLayout tl_juyu_insert = (TableLayout)findViewById(R.id.tl_insert_juyu);
		RelativeLayout.LayoutParams table_params =(RelativeLayout.LayoutParams)tl_juyu_insert.getLayoutParams();
		table_params.setMargins(total_margin_left, total_margin_top, total_margin_right, 0);
		
		tv_juyu_money = (TextView)findViewById(R.id.tv_juyu_money);
		tv_juyu_price = (TextView)findViewById(R.id.tv_juyu_price);
		tv_juyu_liter = (TextView)findViewById(R.id.tv_juyu_liter);
		tv_juyu_distance = (TextView)findViewById(R.id.tv_juyu_distance);
		tv_juyu_name = (TextView)findViewById(R.id.tv_juyu_name);
		tv_cardcash = (TextView)findViewById(R.id.tv_cardcash);
		tv_juyu_money.setPaintFlags(tv_juyu_money.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		tv_juyu_price.setPaintFlags(tv_juyu_price.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		tv_juyu_liter.setPaintFlags(tv_juyu_liter.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		tv_juyu_distance.setPaintFlags(tv_juyu_distance.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		tv_juyu_name.setPaintFlags(tv_juyu_name.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		tv_cardcash.setPaintFlags(tv_cardcash.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		
		et_juyu_money = (EditText)findViewById(R.id.et_juyu_money);
		et_juyu_price = (EditText)findViewById(R.id.et_juyu_price);
		et_juyu_liter = (EditText)findViewById(R.id.et_juyu_liter);
		et_juyu_distance = (EditText)findViewById(R.id.et_juyu_distance);
		et_juyu_name = (EditText)findViewById(R.id.et_juyu_name);
		
		et_juyu_money.setBackgroundResource(R.drawable.insert_text);
		et_juyu_price.setBackgroundResource(R.drawable.insert_text);
		et_juyu_liter.setBackgroundResource(R.drawable.insert_text);
		et_juyu_distance.setBackgroundResource(R.drawable.insert_text);
		et_juyu_name.setBackgroundResource(R.drawable.insert_text);
		
		// Touching a field only records which one is being edited; returning false lets the
		// EditText still handle the touch, so focus and cursor behave normally.
		et_juyu_price.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				editFlag = true;
				return false;
			}
		});
		
		et_juyu_liter.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				editFlag = false;
				return false;
			}
	    });
		
		et_juyu_price.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Liters are derived only when both the amount and the new price are non-empty:
				// amount 50000 and price 1650 give 30.30..., shown as "30.3". Writing the liter
				// field fires the liter watcher, but editFlag is still true there, so it does not
				// write the price back and the watchers do not loop.
				String jtot = et_juyu_money.getText().toString();
				String jprice = s.toString();
				
				if(jprice!=null && !jprice.matches("") && jtot!=null && !jtot.matches("")){
					try {
						int tot = Integer.parseInt(jtot);
						double price = Double.parseDouble(jprice);
						
						if(editFlag)
							et_juyu_liter.setText(String.format("%.1f",(tot/price)));
					} catch (NumberFormatException e) {}	// a lone "." is no number yet
				}
			}
		});
		
		et_juyu_liter.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The mirror case: with editFlag false, amount 50000 and 30.3 liters give
				// 1650.16..., cut to the int 1650; the price watcher then sees editFlag false and
				// leaves the liters alone.
				String jtot = et_juyu_money.getText().toString();
				String jquan = s.toString();
				
				if(jquan!=null && !jquan.matches("") && jtot!=null && !jtot.matches("")){
					try {
						int tot = Integer.parseInt(jtot);
						double quan = Double.parseDouble(jquan);
						
						if(!editFlag)
							et_juyu_price.setText(""+(int)(tot/quan));
					} catch (NumberFormatException e) {}	// a lone "." is no number yet
				}
			}
		});
		
		String msg = getIntent().getStringExtra("SMSMsg");
		if(msg!=null)
			MsgClassification(msg);
	}
	
	public void onClick(View view)
	{
		int year;
		int month;
		
		switch(view.getId())
		{
		case R.id.done:
			AlertDialog.Builder insert_ad = new AlertDialog.Builder(this);
			insert_ad.setTitle("알림");
			insert_ad.setNeutralButton("확인",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			// Fields are checked in form order and only the first empty one is reported; nothing
			// is saved until all five have text.
			if(et_juyu_name.getText().toString().matches(""))
				insert_ad.setMessage("주유소명을 입력하세요").show();
			else if(et_juyu_money.getText().toString().matches(""))
				insert_ad.setMessage("주유금액을 입력하세요").show();
			else if(et_juyu_price.getText().toString().matches(""))
				insert_ad.setMessage("주유단가를 입력하세요").show();
			else if(et_juyu_liter.getText().toString().matches(""))
				insert_ad.setMessage("주유량을 입력하세요").show();
			else if(et_juyu_distance.getText().toString().matches(""))
				insert_ad.setMessage("총주행거리를 입력하세요").show();
			else {
				Calendar calendar = Calendar.getInstance();
				year = calendar.get(Calendar.YEAR);
				// Calendar.MONTH is zero-based, so one is added to store January as 1. The row is
				// dated at the moment of saving.
				month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);
		        
				SQLiteDatabase db = helper.getWritableDatabase();
				String cardcash;
				// Values are parsed inside the transaction: if a parse fails,
				// setTransactionSuccessful is never reached, so endTransaction in finally rolls
				// back and nothing is written.
				db.beginTransaction();
				try {
					ContentValues cv = new ContentValues();
					cv.put("juyuso_name", et_juyu_name.getText().toString());
					cv.put("juyu_year", year);
					cv.put("juyu_month", month);
					cv.put("juyu_day", day);
					cv.put("juyu_total_cost", Integer.parseInt(et_juyu_money.getText().toString()));
					// The price is stored as an int, so text such as "1650.5" throws
					// NumberFormatException and shows the invalid-input toast.
					cv.put("juyu_price", Integer.parseInt(et_juyu_price.getText().toString()));
					// Liters are rounded to two decimals through text: "33.333" formats as "33.33"
					// and is stored as 33.33.
					cv.put("juyu_quantity", Double.parseDouble(String.format("%.2f", Float.parseFloat(et_juyu_liter.getText().toString()))));
					cv.put("juyu_distance", Integer.parseInt(et_juyu_distance.getText().toString()));
					
					RadioGroup rg = (RadioGroup)findViewById(R.id.cardcash);
					// With no button checked the lookup yields no button, and the resulting
					// exception falls to the general catch and its error toast.
					RadioButton rb = (RadioButton)findViewById(rg.getCheckedRadioButtonId());
					cardcash = rb.getText().toString();
					
					// Stored as 1 only when the checked button's label is exactly "카드", otherwise
					// 0.
					cv.put("juyu_iscard", cardcash.matches("카드")?1:0);
					
					db.insertOrThrow("table_juyu", null, cv);
					db.setTransactionSuccessful();
					// The commit happens in finally; the screen change takes effect only after
					// this handler returns.
					finish();
					startActivity(new Intent(this, CarNote1.class));
					overridePendingTransition(0, 0);
				} catch(NumberFormatException nfe) {
					Toast.makeText(this, "입력값이 잘못되었습니다.", Toast.LENGTH_SHORT).show();
				} catch(Exception e) {
					Toast.makeText(this, "주유정보 입력중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
				} finally {
					db.endTransaction();
				}
				db.close();
			}
			break;
		case R.id.juyu_btn_stats1_1:
			
			// Each navigation case closes the form without saving, so typed values are lost, and
			// opens its target with no transition animation.
			finish();
			startActivity(new Intent(this, CarNote4_0.class));
			overridePendingTransition(0, 0);
			break;
			
		case R.id.juyu_btn_jungbi1_1:
			finish();
			startActivity(new Intent(this,CarNote2.class));
			overridePendingTransition(0, 0);
			break;
		case R.id.juyu_btn_etc1_1:
			finish();
			startActivity(new Intent(this, CarNote3.class));
			overridePendingTransition(0, 0);
			break;
		}
		
	}
	/**
	 * Inserts a row from the given values with a random card flag of 0 or 1.
	 */
	public void insertTest(SQLiteDatabase db, String name, int year, int month, int day, int money, int price, 
			double liter, int distance) {
		// Unlike the done button, this runs in the caller's database and transaction with no
		// validation or rounding, and a failed insert throws to the caller.
		ContentValues cv = new ContentValues();
		cv.put("juyuso_name", name);
		cv.put("juyu_year", year);
		cv.put("juyu_month", month);
		cv.put("juyu_day", day);
		cv.put("juyu_total_cost", money);
		cv.put("juyu_price", price);
		cv.put("juyu_quantity", liter);
		cv.put("juyu_distance", distance);
		
		Random rand = new Random();
		cv.put("juyu_iscard", rand.nextInt(2));
		
		db.insertOrThrow("table_juyu", null, cv);
	}
	
	 @Override
	 protected void onNewIntent(Intent intent) {
		 super.onNewIntent(intent);
		 // get the new data from the activity
		 String msg = intent.getStringExtra("SMSMsg");
		 // A message delivered to the running form fills the fields just as one passed at creation
		 // does, overwriting what was typed.
		 if (msg != null)
			 MsgClassification(msg);
	 }
	 
	 // Fills the amount and station name from a card approval SMS for a fuel purchase
	 private void MsgClassification(String msg) {
		 // Any exception, such as a line with fewer space-separated pieces than expected, is
		 // swallowed; fields set before it keep their new values.
		 try
		 {
			 // Only texts mentioning an approval and at least one of the three fuel words are
			 // read; any other text leaves the form untouched.
			 if(msg.contains("승인") && (msg.contains("주유") || msg.contains("에너지") || msg.contains("석유"))){
				 String[] splited = msg.split("\n");
				 // Lines are tested one by one, so when several match, the last one wins for the
				 // amount and for the name.
				 for(int i = 0; i < splited.length; i++){
					 
					 // The amount is the text before "원" with its commas dropped. For example,
					 // "1,250,000원" gives "1250000". For "신한" messages, that text is split on
					 // three spaces, and the second piece is taken.
					 if(splited[i].contains("원")){
						 if(msg.contains("신한"))
							 et_juyu_money.setText(splited[i].split("원")[0].split("   ")[1].replace(",", ""));
						 else
							 et_juyu_money.setText(splited[i].split("원")[0].replace(",", ""));
					 }
					 
					 // The whole matching line becomes the name.
					 if(splited[i].contains("주유") || splited[i].contains("에너지") || splited[i].contains("석유"))
						 et_juyu_name.setText(splited[i]);
				 }
			 }
		 }
		 catch(Exception e){}
	 }
@Override
public void onBackPressed() {
	finish();
	// Back returns to CarNote1 through a new intent with a slide from the left instead of the
	// default back behaviour.
	Intent back = new Intent(CarNote1_Insert.this,CarNote1.class);
	startActivity(back);
	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
}
}
