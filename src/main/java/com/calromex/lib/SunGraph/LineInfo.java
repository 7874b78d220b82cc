/*
 * Describes one chart series: title, color, stroke width, join and cap, and the Y values GraphView
 * draws one per X step. UpdateLine and DeleteLine find series by title.
 */
package com.calromex.lib.SunGraph;

import android.graphics.Color;
import android.graphics.Paint;

public class LineInfo implements Cloneable{
	
	public static final String TAG = "LineInfo"; 
	
	int mColor = Color.GREEN;
	int mWidth = 0;
	float[] mInnerData = null;
	String mTitleStr = "";
	
	Paint.Join mJoinType = Paint.Join.ROUND;
	Paint.Cap mCapType = Paint.Cap.ROUND;
	
	static final boolean ANTIALIAS = true;
	
	public LineInfo(){
		
	}

	public LineInfo(String title, int color, int width, float[] data){

		mTitleStr = title;
		mColor = color;
		mWidth = width;
		
		// Copied, so later writes to the caller's array don't move the line.
		mInnerData = data.clone();

	}
	@Override
	public LineInfo clone(){
		LineInfo newLine = null;
		try{
			newLine = (LineInfo) super.clone();
		}catch(CloneNotSupportedException ex){
			ex.printStackTrace();
		}
		return newLine;
	}
	
	public float[] getLineInnerData(){
		return mInnerData;
	}

	public void setLineInnerData(float[] data){
		mInnerData = data.clone();
	}
	
	public void setLineTitle(String title){
		mTitleStr = title;
	}
	
	public void setLineColor(int color){
		mColor = color;
	}
	public void setLineWidth(int width){
		mWidth = width;
	}
}
