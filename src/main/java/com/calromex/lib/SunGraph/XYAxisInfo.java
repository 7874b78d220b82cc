/*
 * Holds an axis setup: the value range from mMin to mMax, how many grid steps split each axis
 * (mInterval), titles, and grid and axis styling. GraphView divides the plot's pixel size by
 * mValueScope and mInterval to place points, grid lines and labels.
 */
package com.calromex.lib.SunGraph;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

public class XYAxisInfo implements Cloneable {

	public static final String TAG = "XYAxisInfo";
	
	Point mMax = new Point(0,0);
	Point mMin = new Point(0,0);
	Point mInterval = new Point(0,0);
	Point mValueScope = new Point(0,0);
	
	int mGridColor = Color.DKGRAY;
	short mGridStroke = GRID_STROKE_DEFAULT;
	short mXYStroke = XYAXIAS_STROKE;
	int mXYColor = XYAXIAS_COLOR;
	
	Paint.Join mJoinType = Paint.Join.ROUND;
	Paint.Cap mCapType = Paint.Cap.ROUND;

	String mXTitle = "X";
	String mYTitle = "Y";
	
	static final short GRID_STROKE_DEFAULT = 0;
	
	static final Paint.Align TEXT_ALIGN = Paint.Align.RIGHT;
	static final short TEXT_SIZE = 12;
	static final int TEXT_COLOR = Color.WHITE;
	static final boolean ANTIALIAS_TEXT = true;
	static final boolean ANTIALIAS_AXIAS = true;
	static final int XYAXIAS_COLOR = Color.WHITE;
	static final short XYAXIAS_STROKE = 2;
	static final boolean ANTIALIAS_GRID = false;
	
	public XYAxisInfo(){
		
	}
	public XYAxisInfo(String XTitle, String YTitle, Point Min, Point Max, Point Interval, int GridColor){
		
		mXTitle = XTitle;
		mYTitle = YTitle;
		
		mMin = Min;
		mMax = Max;
		
		mInterval = Interval;

		mGridColor = GridColor;

		// Computed once, here; the Points are stored as given, so changing them later leaves
		// mValueScope as it was.
		mValueScope.x = mMax.x - mMin.x;
		mValueScope.y = mMax.y - mMin.y;
	}
	
	/**
	 * X runs from 1 to XLength, so XLength 11 gives an X scope of 10 and 11 values span the full
	 * width.
	 */
	public XYAxisInfo(String XTitle, String YTitle, int YStartScope, int YEndScope, int XLength, Point Interval, int GridColor){
		this(XTitle, YTitle, new Point(1, YStartScope), new Point(XLength, YEndScope), Interval, GridColor);
	}
	@Override
	public XYAxisInfo clone(){
		XYAxisInfo newobj = null;
		try{
			newobj = (XYAxisInfo) super.clone();
		}catch(CloneNotSupportedException ex){
			ex.printStackTrace();
		}
		return newobj;
	}

}
