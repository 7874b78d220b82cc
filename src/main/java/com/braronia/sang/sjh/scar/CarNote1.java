/*
 * Shows the current month's refueling records from the table_juyu SQLite table on one screen: a
 * row per fill-up with date, cost and liters, monthly totals with an average km/L, and a 42-cell
 * month calendar whose days with a record are highlighted. onCreate builds the table and totals
 * straight from a query, while getMonthList loads the same month into monthList, which the tap
 * handler and the highlight pass both read. getCalendar fills the calendar cells, then
 * calendarLoad colors them through a delayed Handler message once the grid has laid out its
 * children. Buttons finish this screen and open other screens.
 */
package com.braronia.sang.sjh.scar;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import calender.scar.soosang.sjh.CalendarAdapter;
import calender.scar.soosang.sjh.DBItem;
import calender.scar.soosang.sjh.DayInfo;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class CarNote1 extends SCarDBActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
    /**
     * Values match java.util.Calendar's DAY_OF_WEEK numbering, from Sunday as 1 to Saturday as 7;
     * getCalendar compares against SUNDAY.
     */
    public static int SUNDAY = 1;
    public static int MONDAY = 2;
    public static int TUESDAY = 3;
    public static int WEDNSESDAY = 4;
    public static int THURSDAY = 5;
    public static int FRIDAY = 6;
    public static int SATURDAY = 7;
    
    private GridView mGvCalendar; 
    private TextView mTvCalendarTitle;
    private ArrayList<DayInfo> mDayList;
    private CalendarAdapter mCalendarAdapter;
    /**
     * Records for the month in mThisMonthCalendar, filled by getMonthList and read by onItemClick
     * and calendarLoad.
     */
    ArrayList<DBItem> monthList;
    /**
     * Kept at day 1 of the shown month, so that DAY_OF_WEEK gives the weekday of the 1st.
     */
    Calendar mThisMonthCalendar;

    /**
     * Monthly totals that getMonthList resets and recomputes each time it runs.
     */
    int sumOfmoney = 0;
    double sumOfrefuel = 0;
    int monthDistance = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_note_1);

		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int w = display.getWidth();
		
        // Margins scale with screen width against a 600-unit design width; on a 1080-pixel screen
        // 22/600 gives 39 pixels per side and 118/600 gives 212 pixels on top.
        int total_margin_left = (int) (w * 22 / 600f);
        int total_margin_right =(int) (w * 22 / 600f);
        int total_margin_top =(int) (w * 118 / 600f);
          
		ImageView juyu_insert = (ImageView)findViewById(R.id.juyu_insert);
		RelativeLayout.LayoutParams rp0 = (RelativeLayout.LayoutParams) juyu_insert.getLayoutParams();
		rp0.setMargins(0,(int) (w * 18 / 600f),(int) (w * 32 / 600f),0);
		
		//ScrollBar
		ScrollView scroll = (ScrollView)findViewById(R.id.scroll);
		RelativeLayout.LayoutParams rlp1 = (RelativeLayout.LayoutParams) scroll.getLayoutParams();
		rlp1.setMargins(total_margin_left, total_margin_top, total_margin_right, 0);
		scroll.smoothScrollTo(0, 0);
		
		//DB쪽 준비
		monthList = new ArrayList<DBItem>();
		mThisMonthCalendar = Calendar.getInstance();
		// The day must be set to 1 before getMonthList and getCalendar run, since both rely on it.
		mThisMonthCalendar.set(Calendar.DAY_OF_MONTH, 1);
		getMonthList();
			
		int thisYear = mThisMonthCalendar.get(Calendar.YEAR);
		int thisMonth = mThisMonthCalendar.get(Calendar.MONTH) + 1;

		TextView tv_this_month_title = (TextView)findViewById(R.id.tv_this_month_title);
		tv_this_month_title.setPaintFlags(tv_this_month_title.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		tv_this_month_title.setText(thisYear + "년 "+thisMonth+"월 주유 정보");

		TextView tv_this_month_sum = (TextView)findViewById(R.id.tv_this_month_sum);
		tv_this_month_sum.setPaintFlags(tv_this_month_sum.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		tv_this_month_sum.setText(thisYear + "년 "+thisMonth+"월 주유비용 합산 정보");
		
		TextView tv_juyu_title_day = (TextView)findViewById(R.id.tv_juyu_title_day);
		TextView tv_juyu_title_money = (TextView)findViewById(R.id.tv_juyu_title_money);
		TextView tv_juyu_title_liter = (TextView)findViewById(R.id.tv_juyu_title_liter);
		tv_juyu_title_day.setPaintFlags(tv_juyu_title_day.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		tv_juyu_title_money.setPaintFlags(tv_juyu_title_money.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		tv_juyu_title_liter.setPaintFlags(tv_juyu_title_liter.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		
		SQLiteDatabase db1 = helper.getReadableDatabase();
		
		// Rows come in _id order, so the first and last rows are taken as the month's earliest and
		// latest odometer readings.
		Cursor c1 = db1.rawQuery("SELECT * FROM table_juyu" 
				+" WHERE juyu_month = " + thisMonth + " AND " 
				+ "juyu_year" +" = " + thisYear
				+" ORDER BY " + "_id" +" ASC", null);
		
		TableLayout tb1 = (TableLayout)findViewById(R.id.juyu_table_1);	
        LinearLayout.LayoutParams linear2 = (LinearLayout.LayoutParams)tb1.getLayoutParams();
        // This margin uses a 480-unit design width, unlike the 600 above.
        linear2.setMargins(0, 0, 0,(int) (w * 30 / 480f));
        TableLayout.LayoutParams tParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        TableRow.LayoutParams trParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

		int jDay;
		String s;
		String mDay;
		String mMoney;
		String mLiter;
		int jMoney = 0;
		float jLiter = 0;
		int jCount = c1.getCount();
		float jDist_First = 0;
		float jDist_Last = 0;
		float jDist = 0;
		float jAveKpl = 0;
		NumberFormat formatter = new DecimalFormat("#,###");
		// For an empty month the loop is skipped, and the totals and the km/L all stay zero.
		if (c1.moveToFirst()) {
			jDist_First = c1.getFloat(c1.getColumnIndex("juyu_distance"));
			while (!c1.isAfterLast()) {
				jDay = c1.getInt(c1.getColumnIndex("juyu_day"));
				// Pads single-digit days, so day 5 in month 3 shows "3 / 05".
				if (jDay < 10) {
					s = jDay + "";
					s = "0" + s;
				} else {
					s = jDay + "";
				}
				mDay = c1.getInt(c1.getColumnIndex("juyu_month")) + " / " + s;
				mMoney = "" + formatter.format(c1.getInt(c1.getColumnIndex("juyu_total_cost")));
				float mmLiter = c1.getFloat(c1.getColumnIndex("juyu_quantity"));
				
				// Locale.US keeps a dot as the decimal separator whatever the device locale.
				mLiter = String.format(Locale.US,"%.1f",mmLiter);
				jMoney += c1.getInt(c1.getColumnIndex("juyu_total_cost"));
				jLiter += c1.getFloat(c1.getColumnIndex("juyu_quantity"));
				TextView tv_mDay = new TextView(this);
				TextView tv_mMoney = new TextView(this);
				TextView tv_mLiter = new TextView(this);
				tv_mDay.setGravity(Gravity.CENTER);
				tv_mMoney.setGravity(Gravity.CENTER);
				tv_mLiter.setGravity(Gravity.CENTER);
				tv_mDay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				tv_mMoney.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				tv_mLiter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				tv_mDay.setText(mDay);
				tv_mMoney.setText(mMoney);
				tv_mLiter.setText(mLiter);
				ImageView line = new ImageView(this);
		        line.setImageResource(R.drawable.line2);
				TableRow tr = new TableRow(this);
				tr.addView(tv_mDay, trParams);
				tr.addView(tv_mMoney, trParams);
				tr.addView(tv_mLiter, trParams);
				// Each record adds two children to the table: the data row, then a separator
				// image.
				tb1.addView(tr, tParams);
				tb1.addView(line, tParams);
				
				c1.moveToNext();
			}
		}
		// After the loop the cursor is past the end, so it is moved back to the last row.
		if (c1.moveToLast()) {
			jDist_Last = c1.getFloat(c1.getColumnIndex("juyu_distance"));
		} // 주행거리 누계

		c1.close();
		db1.close();

		// Distance is last reading minus first; for example 12450 - 12000 = 450 km over 30 L gives
		// 15.0 km/L. With one record the distance is 0 and the average stays 0, which also avoids
		// dividing by zero liters.
		jDist = jDist_Last - jDist_First;
		if (jDist != 0 && jLiter != 0)
			jAveKpl = jDist / jLiter;

		TextView tb2_money = (TextView)findViewById(R.id.tb2_money);
		TextView tb2_liter = (TextView)findViewById(R.id.tb2_liter);
		TextView tb2_count = (TextView)findViewById(R.id.tb2_count);
		TextView tb2_ave_kpl = (TextView)findViewById(R.id.tb2_ave_kpl);
		tb2_money.setText(" 주유금액 : " + formatter.format(jMoney) + " 원");
		tb2_liter.setText("주유량 : " + jLiter + " L ");
		tb2_count.setText(" 주유횟수 : " + jCount + " 회");
		tb2_ave_kpl.setText("평균연비 : " + String.format("%.1f",jAveKpl) + " km/L ");  //FLOAT형을 한 자리까지 소수점 쓰기 : String.format("%.1f",X);
		
		//근처, 주변주유소 찾기 : 지도
		ImageView nearOil = (ImageView)findViewById(R.id.iv_near_oil);
		
		LinearLayout.LayoutParams linp = (LinearLayout.LayoutParams) nearOil.getLayoutParams();
		linp.width = w;
		linp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		linp.setMargins(0, (int) (w * 40 / 480f), 0, (int) (w * 40 / 480f));
		//캘린더
		mTvCalendarTitle = (TextView) findViewById(R.id.gv_calendar_activity_title);
		
		mGvCalendar = (GridView) findViewById(R.id.gv_calendar_activity_calendar);
		
		LinearLayout.LayoutParams linParam = (LinearLayout.LayoutParams) mGvCalendar.getLayoutParams();
		// Width and height both equal the content width, which makes the calendar square; the
		// adapter gets the same width to size its cells.
		linParam.width = w - total_margin_left - total_margin_right;
		linParam.height = w - total_margin_left - total_margin_right;
		mGvCalendar.setOnItemClickListener(this);
		
		mDayList = new ArrayList<DayInfo>();
		mCalendarAdapter = new CalendarAdapter(this,R.layout.day, mDayList,w - total_margin_left - total_margin_right);
		mGvCalendar.setAdapter(mCalendarAdapter);
		
		getCalendar(mThisMonthCalendar);
		// The grid has no child views until it is laid out, so highlighting is posted after a
		// delay instead of run here.
		calendarLoadHandler.sendEmptyMessageDelayed(0, calendarLoadDelay);
		
	}
	/** =============================================  onCreate 끝  ================================================***/
	
	public void getMonthList(){
		
		sumOfmoney = 0;
		sumOfrefuel = 0;
		monthDistance = 0;
		
		// Cleared first so repeated calls do not append duplicates.
		monthList.clear();
		
		SQLiteDatabase sdb = helper.getReadableDatabase();
		// No ORDER BY here, so the first and last rows follow whatever order SQLite returns.
		String query = "select * from table_juyu where juyu_year = "
		+ mThisMonthCalendar.get(Calendar.YEAR) + " and juyu_month = " + (mThisMonthCalendar.get(Calendar.MONTH)+1) ;
		Cursor c = sdb.rawQuery(query, null);
		monthDistance = 0;
		if (c.moveToFirst()) {
			
			// Holds the first row's odometer reading until the loop ends, then is replaced by the
			// difference.
			monthDistance = c.getInt(c.getColumnIndex("juyu_distance"));
			
			while (!c.isAfterLast()) {
				
				DBItem item = new DBItem();
				item.juyuso = c.getString(c.getColumnIndex("juyuso_name"));
				item.year = c.getInt(c.getColumnIndex("juyu_year"));
				item.month = c.getInt(c.getColumnIndex("juyu_month"));
				item.day = c.getInt(c.getColumnIndex("juyu_day"));
				item.cnt = c.getDouble(c.getColumnIndex("juyu_quantity"));
				item.danga = c.getInt(c.getColumnIndex("juyu_price"));
				item.money = c.getInt(c.getColumnIndex("juyu_total_cost"));
				item.drive = c.getInt(c.getColumnIndex("juyu_distance"));
				item.isCard = c.getInt(c.getColumnIndex("juyu_iscard"))==0? false:true;
				
				monthList.add(item);
				sumOfmoney += item.money;
				sumOfrefuel += item.cnt;
				c.moveToNext(); // 다음 이동
			}
			
			// isAfterLast is true after the loop, so moveToPrevious lands on the final row; a
			// first reading of 12000 and a last of 12450 give monthDistance 450.
			if (c.moveToPrevious()){
				monthDistance = c.getInt(c.getColumnIndex("juyu_distance")) - monthDistance;
			}
		}
		
		c.close();
		sdb.close();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cell check and the day parse repeat on every pass of the loop; cells outside the
		// month never match.
		for (int i = 0; i < monthList.size(); i++) {
			// This matches by day number within this month, and only the first record for that day
			// is shown.
			if (((DayInfo) parent.getItemAtPosition(position)).isInMonth() && monthList.get(i).day == Integer.parseInt(((DayInfo) parent.getItemAtPosition(position)).getDay())) {
				Toast.makeText(this, "" + monthList.get(i).month + "/" + monthList.get(i).day + "\n금액 : " + monthList.get(i).money
				+ "\n단가 : " + monthList.get(i).danga + "\n주유량 : " + monthList.get(i).cnt+  "\n누적거리 : " + monthList.get(i).drive+ "\n주유소이름 : " + monthList.get(i).juyuso 
				, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	@Override
	public void onClick(View v){
		
		      switch (v.getId()) {
        
              // Each case finishes this activity before starting the next one, so going back does
              // not return here.
              case R.id.juyu_insert: //주유기록 추가 버튼 누를시
              {
              		finish();
              		Intent in = new Intent(this, CarNote1_Insert.class); 
                      startActivity(in);
                      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
              	
              		break;
              }
              case R.id.juyu_btn_stats: //통계 버튼
              {
            	  finish();
            	  startActivity(new Intent(this, CarNote4_0.class));
                  overridePendingTransition(0, 0);
              		break;
              }
              case R.id.juyu_btn_jungbi: //정비이력 버튼
              {
            	  finish();
            	  startActivity(new Intent(this, CarNote2.class));
                  overridePendingTransition(0, 0);
              		 break;
              }
              case R.id.juyu_btn_etc: //기타기록 버튼
              {
            	  finish();
            	  startActivity(new Intent(this, CarNote3.class));
                  overridePendingTransition(0, 0);
                  break;
              }
              // This is the last case, so having no break has no effect.
              case R.id.iv_near_oil: //지도
              {
            	  finish();
              	  Intent in2 = new Intent(this, CarNote1_Map.class); 
              	  startActivity(in2);
              	  overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
              }
		      }
		

		  }
		
		/**
		 * Writes one refuel row with a card flag of 0 or 1 chosen at random; insertOrThrow throws
		 * SQLException on failure instead of returning -1.
		 */
		public void insertTest(SQLiteDatabase db, String name, int year, int month, int day, int money, int price, double liter, int distance){
			ContentValues cv = new ContentValues();
			cv.put("juyuso_name",name);
			cv.put("juyu_year",year);
			cv.put("juyu_month",month);
			cv.put("juyu_day",day);
			cv.put("juyu_total_cost",money);
			cv.put("juyu_price",price);
			cv.put("juyu_quantity",liter);
			cv.put("juyu_distance",distance);
			cv.put("juyu_iscard",(new Random().nextInt(2)));
			db.insertOrThrow("table_juyu", null, cv);
		}
		
		/**
		 * Picks k distinct days from 1 to 28 by removing each pick from the pool, then returns
		 * them sorted ascending; k = 3 could give [4, 17, 22]. A k above 28 empties the pool, and
		 * nextInt(0) then throws IllegalArgumentException.
		 */
		Object[] makeRandomDate(int k){
			ArrayList<Integer> al1 = new ArrayList<Integer>();
			ArrayList<Integer> al2 = new ArrayList<Integer>();
			for(int i=0;i<28;i++){
				al1.add(i+1);
			}
			for(int i=0;i<k;i++){
				al2.add(al1.remove(new Random().nextInt(al1.size())));
			}
			Object[] arr = al2.toArray();
			Arrays.sort(arr);
			return arr;
		}
		
	    @Override
	    protected void onResume() {
	      super.onResume();
	      // Rebuilds the grid for the current month each time the screen returns; monthList is not
	      // reloaded here.
	      mThisMonthCalendar = Calendar.getInstance();
	      mThisMonthCalendar.set(Calendar.DAY_OF_MONTH, 1);
	      getCalendar(mThisMonthCalendar);
	    }
	    
	    private void getCalendar(Calendar calendar) {
	      // Fills mDayList with exactly 42 cells (six weeks): trailing days of the previous month,
	      // every day of this month, then leading days of the next. This month's last day is read
	      // before the calendar is shifted back; since the day is 1, subtracting and then adding a
	      // month returns to the same date.
	      mDayList.clear();
	      // 1일의 요일
	      int dayOfMonth = calendar.get(Calendar.DAY_OF_WEEK);
	      // 이번달 마지막 날짜
	      int thisMonthLastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	      // 지난달의 마지막 날짜를 구하기 위해 한 달 감소
	      calendar.add(Calendar.MONTH, -1);
	      // 지난달의 마지막 날짜
	      int lastMonthStartDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	      // 원상복귀
	      calendar.add(Calendar.MONTH, 1);
	      // A month starting on Sunday gets a full week of previous-month days, so the first row
	      // is never all this month.
	      if (dayOfMonth == SUNDAY) {
	        dayOfMonth += 7;
	      }
	      // With the 1st on a Wednesday (4) after a 31-day month, there are 3 leading cells
	      // starting at 31 - 2 = 29, giving 29, 30, 31; for a Sunday, 8 gives 7 cells from 25.
	      lastMonthStartDay -= (dayOfMonth - 1) - 1;
	      // The title reads the field, not the parameter; both are the same object in the calls
	      // shown.
	      mTvCalendarTitle.setText(mThisMonthCalendar.get(Calendar.YEAR) + "년 " + (mThisMonthCalendar.get(Calendar.MONTH) + 1) + "월");
	      // 지난달
	      for (int i = 0; i < dayOfMonth - 1; i++) {
	        int date = lastMonthStartDay + i;
	        DayInfo day = new DayInfo();
	        day.setDay(Integer.toString(date));
	        day.setInMonth(false);
	        mDayList.add(day);
	      }
	      // 이번달
	      for (int i = 1; i <= thisMonthLastDay; i++) {
	        DayInfo day = new DayInfo();
	        day.setDay(Integer.toString(i));
	        day.setInMonth(true);
	        mDayList.add(day);
	      }
	      // 다음달
	      for (int i = 1; i < 42 - (thisMonthLastDay + dayOfMonth - 1) + 1; i++) {
	        // The loop fills the grid up to 42 cells; a 30-day month with 3 leading cells gets 42
	        // - 33 = 9 next-month cells.
	        DayInfo day = new DayInfo();
	        day.setDay(Integer.toString(i));
	        day.setInMonth(false);
	        mDayList.add(day);
	      }
	      mCalendarAdapter.notifyDataSetChanged();
	    }
		
		/**
		 * Delay in milliseconds, both before the first highlight pass and between retries.
		 */
		private static final int calendarLoadDelay = 100;
		
		/**
		 * Message 0 triggers a highlight pass; calendarLoad reposts the same message while the
		 * grid is not ready.
		 */
		Handler calendarLoadHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        	if (msg.what == 0) {
	        		calendarLoad();
	        	}
	        }
		};
		
		private void calendarLoad() {
			// This counts cells showing "1". The first "1" is this month's 1st, because the
			// leading cells start at 22 or later. Only cells between it and next month's 1st are
			// highlighted.
			// The grid may not be laid out yet, on a slow device: the pass waits for its 42 cells.
			if (mGvCalendar.getChildCount() < 42) {
				calendarLoadHandler.sendEmptyMessageDelayed(0, calendarLoadDelay);
				return;
			}
			int flag = 0;
			for (int i = 0; i < 42; i++) {
				// Every cell is reset first so colors from an earlier pass do not remain.
				mGvCalendar.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
				if (((DayInfo) mCalendarAdapter.getItem(i)).getDay().equalsIgnoreCase("1")) {
					flag++;
				}
				// flag becomes 2 at next month's 1st, which stops highlighting for the trailing
				// cells.
				if (flag == 1) {
					for (int j = 0; j < monthList.size(); j++) {
						// Compares the cell's text with each record's day; several records on one
						// day color the same cell.
						if (((DayInfo) mCalendarAdapter.getItem(i)).getDay().equalsIgnoreCase(String.valueOf(monthList.get(j).day))) {
							mGvCalendar.getChildAt(i).setBackgroundColor(Color.argb(255, 255, 136,0));
						}
					}
				}
			}
		}
	
}
