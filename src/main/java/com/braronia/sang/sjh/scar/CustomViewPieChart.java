/*
 * Draws a tilted three-dimensional pie of three shares, centred vertically in viewHeight and
 * scaled from the canvas width. onDraw paints a grey side, a white top, darker side bands and then
 * the coloured top slices. A Handler chain started from onDraw invalidates the view every 100 ms,
 * so values passed to setVar appear without further calls.
 */
package com.braronia.sang.sjh.scar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class CustomViewPieChart extends View {
	Paint    mPaint1;
	Paint    tPaint1;	
	int viewHeight;
	double juyuCostDegree;
	double jungbiCostDegree;
	double etcCostDegree;
	double degree1,degree2,degree3;
	
	/**
	 * The first three are slice sweeps in degrees. degree1 to degree3 are half-widths of the side
	 * bands around the 3 o'clock point. Nothing is checked: sweeps that sum to less than 360 leave
	 * white showing.
	 */
	public void setVar(double juyuCostDegree ,double jungbiCostDegree ,double etcCostDegree ,double degree1 ,double degree2 ,double degree3){
		this.juyuCostDegree = juyuCostDegree;
		this.jungbiCostDegree = jungbiCostDegree;
		this.etcCostDegree = etcCostDegree;
		this.degree1 = degree1;
		this.degree2 = degree2;
		this.degree3 = degree3;
	}
	
	public int getViewHeight() {
		return viewHeight;
	}
	/**
	 * viewHeight starts at 0 and top is measured from it, so it is set before drawing for the
	 * chart to be centred.
	 */
	public void setViewHeight(int viewHeight) {
		this.viewHeight = viewHeight;
	}
	public void customView1_init() {
		mPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint1.setColor(Color.BLUE);
		
		tPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		tPaint1.setTextAlign(Paint.Align.CENTER);
		tPaint1.setColor(Color.WHITE);
		tPaint1.setFlags(tPaint1.getFlags() | Paint.FAKE_BOLD_TEXT_FLAG );
	}
	public CustomViewPieChart(Context context) {
		super(context);
		customView1_init();
	}
	public CustomViewPieChart(Context context, AttributeSet attr) {
		super(context, attr);
		customView1_init();
	}
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = canvas.getWidth();
		// Centres the top ellipse plus the side depth (diameta/3) in viewHeight. For width 600,
		// diameta is 250 and the depth is 83.3, so a viewHeight of 400 gives top = (400 - 333.3) /
		// 2 = 33.3.
		float top = (viewHeight -(10*(width/2.0f)/12.0f/3.0f+10*(width/2.0f)/12.0f))/2f;

		
		float right = 5*width/6f;
		float left = width/6f;
		// The ellipse is 2/3 of the width wide but only 5/12 of it tall, which gives the tilted
		// look.
		float diameta = 10*(width/2.0f)/12.0f;
		float bottom = top + diameta;
		float center = top + diameta/2.0f;
		float bottomLine = center + diameta/3.0f;
		// The top ellipse moved down by the depth; its lower half is the visible bottom edge.
		float subtop = (diameta/3.0f)+top;
		float subbottom = (diameta/3.0f)+bottom;
		int topLine = (int)bottomLine + 1;
		
		// Side of the 3D pie: a grey band under the upper half and a half disc below
		mPaint1.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint1.setColor(Color.rgb(204,204,204));
		canvas.drawRect (new RectF (left,center, right,topLine ), mPaint1);
		canvas.drawArc (new RectF (left,subtop, right,subbottom ),0, 180, true, mPaint1);
		mPaint1.setColor(Color.WHITE);
		canvas.drawArc (new RectF (left,top, right,bottom ),0, 360, true, mPaint1);
	
		int etcColor = Color.rgb(71, 201, 176);
		int juyuColor = Color.rgb(255, 89, 85);
		int jungbiColor = Color.rgb(255, 229, 102);
		
		int etcColorDark = Color.rgb(49, 147, 128);
		int juyuColorDark = Color.rgb(188, 46, 46);
		int jungbiColorDark = Color.rgb(214, 159, 50);
		mPaint1.setColor(jungbiColorDark);
		// Filled chords from -degree to +degree. Each later call paints over the one before, so
		// the bands nest when degree3 >= degree2 >= degree1.
		canvas.drawArc (new RectF (left,subtop, right,subbottom ),(float)(-degree3), (float)(2.0f*degree3), false, mPaint1);
		mPaint1.setColor(juyuColorDark);
		canvas.drawArc (new RectF (left,subtop, right,subbottom ),(float)(-degree2), (float)(2.0f*degree2), false, mPaint1);
		mPaint1.setColor(etcColorDark);
		canvas.drawArc (new RectF (left,subtop, right,subbottom ),(float)(-degree1), (float)(2.0f*degree1), false, mPaint1);
		
		mPaint1.setColor(jungbiColorDark);
		// width/2 + (width/3)*cos(angle) is the x of the ellipse edge at that angle. For width 600
		// at 60 degrees it is 300 + 200*0.5 = 400.
		canvas.drawRect (new RectF (( float)(width/2.0f+(width/3.0f)*Math.cos(degree3*Math.PI/180)),center, (float)(width/2.0f+(width/3.0f)*Math.cos(degree2*Math.PI/180.0)),topLine ), mPaint1);
		mPaint1.setColor(juyuColorDark);
		canvas.drawRect (new RectF (( float)(width/2.0f+(width/3.0f)*Math.cos(degree2*Math.PI/180)),center, (float)(width/2.0f+(width/3.0f)*Math.cos(degree1*Math.PI/180.0)),topLine ), mPaint1);
		mPaint1.setColor(etcColorDark);
		canvas.drawRect (new RectF (( float)(width/2.0f+(width/3.0f)*Math.cos(degree1*Math.PI/180)),center, right,topLine ), mPaint1);
		
	
		// Slices start at 0 degrees and run clockwise, each starting where the previous sweep
		// ended.
		mPaint1.setColor(etcColor);
		canvas.drawArc (new RectF (left,top, right,bottom ),0f, (float)etcCostDegree, true, mPaint1);
		mPaint1.setColor(juyuColor);
		canvas.drawArc (new RectF (left,top, right,bottom ),(float)(etcCostDegree), (float)juyuCostDegree, true, mPaint1);
		mPaint1.setColor(jungbiColor);
		canvas.drawArc (new RectF (left,top, right,bottom ),(float)(etcCostDegree+juyuCostDegree), (float)jungbiCostDegree, true, mPaint1);
		
		// One redraw chain at a time: each message already queues the next.
		if(!han.hasMessages(0))
			han.sendEmptyMessage(0);

	} // void onDraw(Canvas canvas)
	
	Handler han = new Handler(){
		public void handleMessage(Message msg){
			if(msg.what == 0){
				invalidate();
				han.sendEmptyMessageDelayed(0, 100);
			}
		}
	};
	
	// The redraw chain ends with the view and starts again when it is drawn.
	protected void onDetachedFromWindow() {
		han.removeMessages(0);
		super.onDetachedFromWindow();
	}
	
} // 클래스
