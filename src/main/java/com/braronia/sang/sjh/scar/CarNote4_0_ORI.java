/*
 * Sums this month's costs from three tables when the activity is created and draws them as a
 * tilted pie chart with visible thickness. onCreate fills the shared fields: month, per-table
 * sums, total, slice sweeps and side boundary angles. The inner view reads those fields in onDraw,
 * which runs after onCreate returns. Each draw paints a yellow body, then dark side bands for the
 * front half, then the three top slices and the captions. While the view stays attached, its
 * handler invalidates it every 100 ms.
 */
package com.braronia.sang.sjh.scar;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

public class CarNote4_0_ORI extends SCarDBActivity {

	/**
	 * Month number from 1 to 12, shown in the title and used to pick rows from all three tables.
	 */
	int thisMonth = 0;
	int thisMonthCost = 0;
	int juyuCost = 0;
	int jungbiCost = 0;
	int etcCost = 0;
	/**
	 * Sweep of each top slice in degrees; the three add up to 360 when any cost exists and all
	 * stay 0 otherwise.
	 */
	double juyuCostDegree = 0;
	double jungbiCostDegree = 0;
	double etcCostDegree = 0;
	/**
	 * Side boundary angles on the front half, measured clockwise from the right edge; 180 means
	 * the band reaches the left edge.
	 */
	double degree1 = 180;
	double degree2 = 180;
	double degree3 = 180;
	
	
	public class CustomView1 extends View {

		Paint mPaint1;
		Paint tPaint1;
		
		// Redraws the view every 100 ms
		Handler han = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				// Only message 0 starts a redraw, and that redraw then queues the next one.
				if ( msg.what == 0 )
				{
					invalidate();
					han.sendEmptyMessageDelayed(0, 100);
				}
			}
		};
		
		// The redraw chain ends with the view and starts again when it is drawn.
		@Override
		protected void onDetachedFromWindow() {
			han.removeMessages(0);
			super.onDetachedFromWindow();
		}
		
		
		public void customView1_init()
		{
			mPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint1.setColor(Color.BLUE);

			tPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
			tPaint1.setTextAlign(Paint.Align.CENTER);
			tPaint1.setColor(Color.WHITE);
			tPaint1.setFlags(tPaint1.getFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		}
		
		public CustomView1(Context context) {
			super(context);
			customView1_init();
		}

		public CustomView1(Context context, AttributeSet attr) {
			super(context, attr);
			customView1_init();
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			float startPointX;
			float endPointX;
			float endPointY;
			
			int sizeWidth = canvas.getWidth();
			// Reset on every draw because the same paint is switched to 30 for the total caption
			// below.
			tPaint1.setTextSize(60.0f);
			canvas.drawText( thisMonth + "월" + " 차계부", sizeWidth / 2, 100, tPaint1);
			
			// Example: width 1000 gives an ellipse from x 100 to 900 that is 500 tall with radius
			// 400, which the cos terms below rely on.
			startPointX = sizeWidth * 0.9f;
			endPointX = sizeWidth * 0.1f;
			endPointY = sizeWidth / 2;
			mPaint1.setStyle(Paint.Style.FILL);
			mPaint1.setColor(Color.YELLOW);
			
			// Yellow body: the band between the centre lines of the top and lower ellipses, plus
			// the lower ellipse's front half, all under the top disc.
			canvas.drawRect(new RectF(endPointX, 150 + endPointY / 2, startPointX, 150 + endPointY / 2 + endPointY / 3), mPaint1);
			canvas.drawArc(
							new RectF(endPointX, 150 + endPointY / 3, startPointX, 150 + endPointY + endPointY / 3),
							0, 180, true, mPaint1);
			canvas.drawArc(	new RectF(endPointX, 150, startPointX, 150 + endPointY),
							0, 360, true, mPaint1);
			
			int circle1 = Color.rgb(71, 201, 176);
			int circle2 = Color.rgb(255, 89, 85);
			int circle3 = Color.rgb(255, 229, 102);
			int circle1Dark = Color.rgb(49, 147, 128);
			int circle2Dark = Color.rgb(188, 46, 46);
			int circle3Dark = Color.rgb(214, 159, 50);
			
			// Chord fills from -d to +d on the lower ellipse give each side colour its curved
			// bottom edge; the widest is drawn first so narrower ones sit on top.
			mPaint1.setColor(circle3Dark);
			canvas.drawArc(	new RectF(endPointX, 150 + endPointY / 3, startPointX, 150 + endPointY + endPointY / 3),
							-(float)degree3, 2*(float)degree3, false, mPaint1);
			
			mPaint1.setColor(circle2Dark);
			canvas.drawArc(	new RectF(endPointX, 150 + endPointY / 3, startPointX, 150 + endPointY + endPointY / 3),
							-(float)degree2, 2*(float)degree2, false, mPaint1);

			mPaint1.setColor(circle1Dark);
			canvas.drawArc(	new RectF(endPointX, 150 + endPointY / 3, startPointX, 150 + endPointY + endPointY / 3),
							-(float)degree1, 2*(float)degree1, false, mPaint1);
			
			mPaint1.setColor(circle1Dark);
			// Angle d on the 400 radius maps to x = centre + 0.4 × width × cos d, so each band
			// runs between two boundary angles; etc at 72 degrees gives x 624 to 900.
			canvas.drawRect(new RectF( (float) (sizeWidth / 2.0f + sizeWidth * 0.4f * Math.cos(degree1 * Math.PI / 180)),
					150 + endPointY / 2,
					startPointX,
					150 + endPointY / 2 + endPointY / 3), mPaint1);

			mPaint1.setColor(circle2Dark);
			canvas.drawRect(new RectF( (float) (sizeWidth / 2.0f + sizeWidth * 0.4f * Math.cos(degree2 * Math.PI / 180)),
					150 + endPointY / 2,
					(float) (sizeWidth / 2.0f + sizeWidth * 0.4f * Math.cos(degree1 * Math.PI / 180)),
					150 + endPointY / 2 + endPointY / 3), mPaint1);

			mPaint1.setColor(circle3Dark);
			canvas.drawRect(new RectF( (float) (sizeWidth / 2.0f + sizeWidth * 0.4f * Math.cos(degree3 * Math.PI / 180)),
					150 + endPointY / 2,
					(float) (sizeWidth / 2.0f + sizeWidth * 0.4f * Math.cos(degree2 * Math.PI / 180)),
					150 + endPointY / 2 + endPointY / 3), mPaint1);
			
			// Top slices start at 3 o'clock and go clockwise: etc, then juyu, then jungbi.
			mPaint1.setColor(circle1);
			canvas.drawArc (new RectF(endPointX, 150, startPointX, 150 + endPointY),
							0 , (float) etcCostDegree, true, mPaint1);

			mPaint1.setColor(circle2);
			canvas.drawArc (new RectF(endPointX, 150, startPointX, 150 + endPointY),
							(float) etcCostDegree, (float) juyuCostDegree, true, mPaint1);

			mPaint1.setColor(circle3);
			canvas.drawArc (new RectF(endPointX, 150, startPointX, 150 + endPointY),
							(float) (etcCostDegree + juyuCostDegree), (float)jungbiCostDegree, true, mPaint1);
			
			tPaint1.setTextSize(30.0f);
			canvas.drawText("이번 달 총액 : " + thisMonthCost + "원", sizeWidth / 2, (int) endPointY / 2 + endPointY + 150 + 60, tPaint1);
			// One redraw chain at a time: each message already queues the next.
			if (!han.hasMessages(0))
				han.sendEmptyMessage(0);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view first draws only after onCreate returns, so the fields filled below are ready
		// for its first onDraw.
		setContentView(new CustomView1(this));

		Calendar todayMonth = Calendar.getInstance();
		thisMonth = todayMonth.get(Calendar.MONTH) + 1;
		int thisYear = todayMonth.get(Calendar.YEAR);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor b1, b2, b3;
		b1 = db.rawQuery("SELECT * FROM table_juyu WHERE juyu_month=" + thisMonth + " AND juyu_year=?", new String[] { String.valueOf(thisYear) });
		// An empty result skips the loop and leaves the sum at 0.
		if ( b1.moveToFirst() ) {
			while ( !b1.isAfterLast() )
			{
				juyuCost += b1.getInt(b1.getColumnIndex("juyu_total_cost"));
				b1.moveToNext();
			}
		}
		b1.close();
		b2 = db.rawQuery("SELECT * FROM table_jungbi WHERE jungbi_month=" + thisMonth + " AND jungbi_year=?", new String[] { String.valueOf(thisYear) });
		if ( b2.moveToFirst() ) {
			while ( !b2.isAfterLast() )
			{
				jungbiCost += b2.getInt(b2.getColumnIndex("jungbi_money"));
				b2.moveToNext();
			}
		}
		b2.close();
		// table_etc is read whole, and its rows are filtered by their millisecond time, in the
		// default time zone, inside the loop.
		b3 = db.rawQuery("SELECT * FROM table_etc", null);
		if ( b3.moveToFirst() ) {
			while ( !b3.isAfterLast() )
			{
				// only this month's costs
				Calendar etcTime = Calendar.getInstance();
				etcTime.setTimeInMillis(b3.getLong(b3.getColumnIndex("etc_time")));
				if ( etcTime.get(Calendar.MONTH) + 1 == thisMonth && etcTime.get(Calendar.YEAR) == thisYear )
					etcCost += b3.getInt(b3.getColumnIndex("etc_cost"));
				b3.moveToNext();
			}
		}
		b3.close();
		thisMonthCost = juyuCost + jungbiCost + etcCost;
		// Each slice's share of 360 degrees. Example: fuel 50000, repair 30000, other 20000 give
		// 180, 108 and 72. With no costs yet every share stays 0.
		if ( thisMonthCost != 0 )
		{
			juyuCostDegree = (double)juyuCost / thisMonthCost * 360;
			jungbiCostDegree = (double)jungbiCost / thisMonthCost * 360;
			etcCostDegree = (double)etcCost / thisMonthCost * 360;
		}
		else
			degree3 = 0;	// nor does any colour show on the side
		
		// Boundary angles of the slices on the visible front half of the pie's side
		if ( etcCostDegree > 180 )
		{
			// etc alone covers the front half, so its dark side spans all of it and degree2 stays
			// 180.
			degree1 = 180;
		}
		else
		{
			if ( etcCostDegree <= 180 && etcCostDegree + juyuCostDegree > 180 ) {
				// etc plus juyu pass the left edge, so juyu's side fills from etc's boundary to
				// the left and jungbi's side is not seen.
				degree1 = etcCostDegree;
			}
			else
			{
				if ( etcCostDegree <= 180 && etcCostDegree + juyuCostDegree <= 180 )
				{
					// Example: etc 72 and juyu 60 give 72 and 132, leaving jungbi's side from 132
					// to 180.
					degree1 = etcCostDegree;
					degree2 = etcCostDegree + juyuCostDegree;
				}
			}
		}
		
	}
}
