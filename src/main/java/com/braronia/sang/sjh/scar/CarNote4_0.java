/*
 * Totals the current month's costs from table_juyu, table_jungbi and table_etc and shows each sum
 * and the grand total, formatted with thousands separators. Margins and sizes of the title, pie
 * chart, summary block and colour boxes are scaled from the display width and height. Each
 * category's share of the total is turned into degrees of a 360-degree circle, and cumulative end
 * angles capped at 180 are derived from them; both sets go to the pie chart view through setVar.
 * onClick switches to the other three screens.
 */
package com.braronia.sang.sjh.scar;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

public class CarNote4_0 extends SCarDBActivity {

	int thisMonth = 0; // 이번 달
	int thisMonthCost = 0; // 이번 달 총 비용
	int juyuCost = 0; // 이번 달 주유비
	int jungbiCost = 0; // 이번 달 정비비
	int etcCost = 0; // 이번 달 기타비용
	
	int width;
	int height;

	/**
	 * Each category's share of the month total in degrees; together they make 360 when the total
	 * is non-zero.
	 */
	double juyuCostDegree = 0;
	double jungbiCostDegree = 0;
	double etcCostDegree = 0;

	/**
	 * Cumulative end angles for etc, then juyu, then jungbi, each capped at 180; onCreate
	 * overwrites all three.
	 */
	double degree1 = 180; // draw1 끝 좌표
	double degree2 = 180; // draw2 끝 좌표
	double degree3 = 180; // draw3 끝 좌표

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_note_4_0);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();

		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12, the numbering compared against
		// juyu_month, jungbi_month and the etc_time month below.
		thisMonth = cal.get(Calendar.MONTH) 
				+ 1; // 현재 월 구하기
		int thisYear = cal.get(Calendar.YEAR);

		TextView title = (TextView) findViewById(R.id.stats_main_title_tv);
		title.setText(thisMonth+"월 차계부");
		RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
		// Offsets scale from a 480-pixel reference width: on a 720-pixel-wide display the left
		// margin is 70/480*720 = 105.
		titleParams.setMargins((int)(width*70/480f), (int)(width*24/480f), 0, 0);
		title.setLayoutParams(titleParams);

		CustomViewPieChart pie = (CustomViewPieChart)findViewById(R.id.stats_main_chart);
		RelativeLayout.LayoutParams pieParams = (RelativeLayout.LayoutParams) pie.getLayoutParams();
		// Chart height is 330/800 of the display height, e.g. 528 on a 1280-pixel display; its top
		// margin uses the width, 45 at 720 pixels.
		pieParams.height = (int)(height*330/800f);
		pieParams.setMargins(0, (int)(width*50/800f), 0, 0);
		pie.setLayoutParams(pieParams);
		
		// The chart gets its height passed directly as well as through its layout params.
		pie.setViewHeight(pieParams.height);

		// 해당 달</br>총 주유비 : ...</br>총 정비비 : ...</br> 총 기타비용 : ... 레이블 위치를 담당하는 변수들
		int total_margin_left = (int)(width*22/600f); 		// 좌
		int total_margin_right = (int)(width*22/600f);		// 우

		int total_margin_top = (int)(width*22/600f);		// 상

		LinearLayout total_linear = (LinearLayout)findViewById(R.id.total_linear);
		RelativeLayout.LayoutParams totalParams = (RelativeLayout.LayoutParams)total_linear.getLayoutParams();
		totalParams.setMargins(total_margin_left, total_margin_top, total_margin_right, 0);

		SQLiteDatabase db = this.helper.getReadableDatabase();

		// 이번 달 주유비 계산
		Cursor juyuCursor = db.rawQuery("SELECT * FROM table_juyu"
				+ " WHERE juyu_month=" + thisMonth + " AND juyu_year=?", new String[] { String.valueOf(thisYear) });
		// 이번달 주유비 합
		if (juyuCursor.moveToFirst()) {
			while (!juyuCursor.isAfterLast()) {
				juyuCost += juyuCursor.getInt(juyuCursor
						.getColumnIndex("juyu_total_cost"));
				juyuCursor.moveToNext();
			}
		}
		juyuCursor.close();

		// 이번 달 정비비 계산
		Cursor jungbiCursor = db.rawQuery("SELECT * FROM table_jungbi"
				+ " WHERE jungbi_month=" + thisMonth + " AND jungbi_year=?", new String[] { String.valueOf(thisYear) });
		// 이번 달 정비비 합
		if (jungbiCursor.moveToFirst()) {
			while (!jungbiCursor.isAfterLast()) {
				jungbiCost += jungbiCursor.getInt(jungbiCursor
						.getColumnIndex("jungbi_money"));
				jungbiCursor.moveToNext();
			}
		}
		jungbiCursor.close();

		// 이번 달 기타 계산
		Cursor etcCursor = db.rawQuery("SELECT * FROM table_etc", null);
		// 이번 달 기타 합

		if (etcCursor.moveToFirst()) {
			while (!etcCursor.isAfterLast()) {
				Date date = new Date(etcCursor.getLong(etcCursor
						.getColumnIndex("etc_time")));
				Calendar myCal = Calendar.getInstance();
				myCal.setTime(date);
				int etc_month = myCal.get(Calendar.MONTH) + 1;
				if (etc_month == thisMonth && myCal.get(Calendar.YEAR) == thisYear)
					etcCost += etcCursor.getInt(etcCursor
							.getColumnIndex("etc_cost"));

				etcCursor.moveToNext();
			}
		}
		etcCursor.close();
		db.close();

		thisMonthCost = juyuCost + jungbiCost + etcCost;


		// "#,###" groups thousands, e.g. 1234567 prints as "1,234,567" and 0 prints as "0".
		NumberFormat formatter = new DecimalFormat("#,###");

		TextView c4_total = (TextView) findViewById(R.id.c4_total);
		TextView c4_juyu = (TextView) findViewById(R.id.c4_juyu);
		TextView c4_jungbi = (TextView) findViewById(R.id.c4_jungbi);
		TextView c4_etc = (TextView) findViewById(R.id.c4_etc);

		c4_total.setText("이번 달 총액 : " + formatter.format(thisMonthCost) + "원");
		c4_total.setPaintFlags(c4_total.getPaintFlags()
				|Paint.FAKE_BOLD_TEXT_FLAG);

		c4_juyu.setText("총 주유 비용 : " + formatter.format(juyuCost) + "원");
		c4_jungbi.setText("총 정비 비용 : " + formatter.format(jungbiCost) + "원");
		c4_etc.setText("총 기타 비용 : " + formatter.format(etcCost) + "원");


		// 래이아웃 크기 조정 (뷰포트 사이즈 기준)
		// 왼쪽 아래 박스 크기조절부분
		int boxHeight = (int)(width*13/480.f);


		ImageView box_juyu = (ImageView) findViewById(R.id.box_juyu);
		ImageView box_jungbi = (ImageView) findViewById(R.id.box_jungbi);
		ImageView box_etc = (ImageView)findViewById(R.id.box_etc);

		// One params object is shared by all three boxes, so they get the same size and right
		// margin.
		LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(boxHeight, boxHeight);
		boxParams.gravity = Gravity.CENTER_VERTICAL;
		boxParams.setMargins(0, 0, (int)(width*10/480.f), 0);


		box_juyu.setLayoutParams(boxParams);
		box_jungbi.setLayoutParams(boxParams);
		box_etc.setLayoutParams(boxParams);

		// 비용 계산

		if(thisMonthCost != 0)
		{
			// Each share is cost / total * 360; e.g. juyu 30000, jungbi 10000, etc 20000 give a
			// 60000 total and 180, 60 and 120 degrees. A zero total skips the division and leaves
			// every share at 0.
			juyuCostDegree = (double)(juyuCost)
					/ thisMonthCost
					* 360;
			jungbiCostDegree = (double)(jungbiCost)
					/ thisMonthCost
					* 360;
			etcCostDegree = (double)(etcCost)
					/ thisMonthCost
					* 360;
		}
		else
		{
			juyuCostDegree = 0;
			jungbiCostDegree = 0;
			etcCostDegree = 0;
		}

		// Later blocks can overwrite earlier ones. Tracing etc 120, juyu 180, jungbi 60: this
		// block is skipped, the next sets 120, 180, 0, and the last two are false, so the result
		// is 120, 180, 0.
		if(etcCostDegree >= 180)
		{
			degree1 = 180;
			degree2 = 0;
			degree3 = 0;
		}

		if(etcCostDegree < 180 && etcCostDegree+juyuCostDegree >= 180)
		{
			degree1 = etcCostDegree;
			degree2 = 180;
			degree3 = 0;
		}

		if(etcCostDegree < 180 && etcCostDegree+juyuCostDegree < 180)
		{
			degree1 = etcCostDegree;
			degree2 = etcCostDegree + juyuCostDegree;
			degree3 = 180;
		}

		// The shares add up to 360 whenever the total is non-zero, so this applies only for a zero
		// total; it replaces the 0, 0, 180 from the block above with 0, 0, 0.
		if(etcCostDegree < 180 && etcCostDegree + juyuCostDegree + jungbiCostDegree <= 180)
		{
			degree1 = etcCostDegree;
			degree2 = etcCostDegree + juyuCostDegree;
			degree3 = etcCostDegree + juyuCostDegree + jungbiCostDegree;
		}

		// Passes the raw shares and the capped cumulative end angles to the chart view.
		pie.setVar(juyuCostDegree, jungbiCostDegree, etcCostDegree, degree1, degree2, degree3);
	}

	/**
	 * Each listed id finishes this screen and opens another with no transition animation; other
	 * ids do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.juyu_btn_juyu4:
			finish();
			startActivity(new Intent(this, CarNote1.class));
			overridePendingTransition(0, 0);
			break;
		case R.id.juyu_btn_jungbi4:
			finish();
			startActivity(new Intent(this, CarNote2.class));
			overridePendingTransition(0, 0);
			break;
		case R.id.juyu_btn_etc4:
			finish();
			startActivity(new Intent(this, CarNote3.class));
			overridePendingTransition(0, 0);
			break;
		}

	}

}
