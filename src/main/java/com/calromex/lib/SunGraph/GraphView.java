/*
 * Draws a line chart on a SurfaceView: a grid with value labels, two axes, axis titles, one
 * polyline per LineInfo and a colored legend. Each layout pass calls Initialize, which turns the
 * view size, the fixed margins and the XYAxisInfo given to CreateXYAxis into pixel geometry and
 * registers the surface callback. surfaceCreated then starts a SurfaceThread that calls onDraw
 * once per redraw request. Lines are changed with AddLine, UpdateLine, DeleteLine or ClearAllLine,
 * but only DeleteLine requests a redraw itself, so the others need UpdateAll. Grid, text and lines
 * appear only after a layout pass in which the axis was already set.
 */
package com.calromex.lib.SunGraph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.CopyOnWriteArrayList;

public class GraphView extends SurfaceView implements SurfaceHolder.Callback {
	
	public static final String TAG = "GraphView";
	
	static final short WRAP_CONTENTS_WIDTH = 200;
	static final short WRAP_CONTENTS_HEIGHT = 200;
	
	static final short MARGIN_LEFT = 34;
	static final short MARGIN_RIGHT = 11;
	static final short MARGIN_TOP = 26;
	static final short MARGIN_BOTTOM = 26;
	
	int mWidth = WRAP_CONTENTS_WIDTH;
	int mHeight = WRAP_CONTENTS_HEIGHT;
	
	float mColumnWidth = 0.0f;
	float mColumnHeight = 0.0f;
	
	float mLeftMargin = 0.0f;
	float mRightMargin = 0.0f;
	float mBottomMargin = 0.0f;
	float mTopMargin = 0.0f;
	
	float mInnerWidth = 0.0f;
	float mInnerHeight = 0.0f;
	
	/**
	 * Pixel origin of the plot: the inner area's left edge and bottom edge. Values are subtracted
	 * from mYStartPos because canvas y grows downward.
	 */
	float mXStartPos = 0.0f;
	float mYStartPos = 0.0f;
	
	/**
	 * Pixels per unit of axis value: a 200-pixel inner height with a Y scope of 100 gives
	 * mYStepValue 2.
	 */
	float mXStepValue = 0.0f;
	float mYStepValue = 0.0f;
	
	short mTextSize = 0;
	
	Paint mTextPaint = null;
	
	// The drawing thread reads the lines while the UI thread changes them.
	CopyOnWriteArrayList<LineInfo> mLineArray = new CopyOnWriteArrayList<LineInfo>();
	XYAxisInfo mXYAxisInfo = null;
	
	SurfaceHolder mHolder = null;
	
	/**
	 * Result of the last Initialize; DrawXYGrid and DrawLines draw nothing while it is false.
	 */
	private boolean mInitSuccess = false;
	private SurfaceThread _thread = null;
	private boolean mAxisTitleVisible = true;
	private boolean mLineTitleVisible = true;
	
	public GraphView(Context context){
		super(context);
	}
	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
    }
	
	@Override
	public void onDraw(Canvas canvas){
		canvas.drawColor(Color.BLACK);
		DrawXYGrid(canvas);
		if(mAxisTitleVisible)
			DrawAxisText(canvas);
		DrawLines(canvas);
		if(mLineTitleVisible)
			DrawLineText(canvas);
	}
	/**
	 * Wakes the drawing thread for one more frame. Before surfaceCreated there is no thread yet:
	 * its first frame draws everything.
	 */
	public void UpdateAll(){
		if(_thread != null && _thread.getWaiting())
			_thread.startFromWait();
	}
	/**
	 * Replaces the line with an equal title at the same index, so draw and legend order stay, or
	 * appends when no title matches. Unlike AddLine it stores the caller's object itself. It
	 * requests no redraw.
	 */
	public boolean UpdateLine(LineInfo lineinfo){
		
		if(lineinfo == null && mInitSuccess == false && mLineArray.isEmpty()) return false;
		
		int nSize = mLineArray.size();
		
		for(int i=0;i<nSize;i++)
		{
			if(TextUtils.equals(lineinfo.mTitleStr, mLineArray.get(i).mTitleStr)){
				mLineArray.remove(i);
				mLineArray.add(i,lineinfo);
				return true;				
			}
		}
		
		mLineArray.add(lineinfo);
		return true;
	}
	/**
	 * Removes only the first line whose title matches; TextUtils.equals treats two nulls as equal.
	 * A redraw is requested whether or not anything was removed.
	 */
	public void DeleteLine(String inStr){
		
		if(inStr == null && mInitSuccess == false && mLineArray.isEmpty()) return;
		
		int nSize = mLineArray.size();
		
		for(int i=0;i<nSize;i++)
		{
			if(TextUtils.equals(inStr, mLineArray.get(i).mTitleStr)){
				mLineArray.remove(i);
				break;				
			}
		}

		UpdateAll();
		return;
	}
	/**
	 * Requests no redraw, so the last frame stays on screen until UpdateAll.
	 */
	public void ClearAllLine(){
		if(mLineArray != null)
			mLineArray.clear();
	}
	
	/**
	 * Example: a 245x252 view gives a 200x200 inner area (245-34-11, 252-26-26); interval (10,5)
	 * gives columns 20 wide and rows 40 high; a Y scope of 100 gives 2 pixels per unit. Fails when
	 * no axis is set, a size is not positive, or an interval exceeds its scope.
	 */
	private boolean Initialize(int width, int height){
		
		Paint paint = null;
		
		mWidth = width;
		mHeight = height;
		
		if(mXYAxisInfo == null || mWidth <= 0 || mHeight <=0)
			return false;
		
		if((mXYAxisInfo.mValueScope.x < mXYAxisInfo.mInterval.x) || (mXYAxisInfo.mValueScope.y < mXYAxisInfo.mInterval.y)){
			Log.e(TAG,"ERROR : Interval > Value Scope - understand?");
			return false;
		}
		
		mLeftMargin = MARGIN_LEFT;
		mRightMargin = MARGIN_RIGHT;
		mTopMargin = MARGIN_TOP;
		mBottomMargin = MARGIN_BOTTOM;
		
		mInnerWidth = mWidth - mLeftMargin - mRightMargin;
		mInnerHeight = mHeight - mTopMargin - mBottomMargin;
		
		mXStartPos = mLeftMargin;
		mYStartPos = mTopMargin + mInnerHeight;
		
		mColumnWidth = mInnerWidth / mXYAxisInfo.mInterval.x;
		mColumnHeight = mInnerHeight / mXYAxisInfo.mInterval.y;
		
		mYStepValue = mInnerHeight / mXYAxisInfo.mValueScope.y;
		mXStepValue = mInnerWidth / mXYAxisInfo.mValueScope.x;
		
		// A third of the left margin, capped at TEXT_SIZE: 34/3 is about 11.3, below 12, and the
		// short cast makes it 11.
		mTextSize = (short) (mLeftMargin/3 > XYAxisInfo.TEXT_SIZE ? XYAxisInfo.TEXT_SIZE : mLeftMargin/3);
		
		paint = new Paint();
		paint.setAntiAlias(XYAxisInfo.ANTIALIAS_TEXT);
		paint.setColor(XYAxisInfo.TEXT_COLOR);
		paint.setTextSize(mTextSize);
		paint.setTextAlign(XYAxisInfo.TEXT_ALIGN);
		
		mTextPaint = paint;

		// Reached only on success, so the drawing thread can exist only if the axis was set before
		// layout.
		mHolder = getHolder();
		mHolder.addCallback(this);
		
		return true;
	}
	
	/**
	 * Draws one segment per adjacent pair of values, with point i at x = mXStartPos +
	 * i*mXStepValue. Values are clamped to 0..scope above mMin.y: with min 0, scope 100 and 2 px
	 * per unit, 150 lands on the top edge (226-200=26) and -5 on the bottom edge at 226. Fewer
	 * than two values draw nothing.
	 */
	private boolean DrawLine(Canvas canvas, LineInfo lineinfo){
		
		if(canvas == null || lineinfo == null && mInitSuccess) return false;
		
		Paint paint = new Paint();

		paint.setAntiAlias(LineInfo.ANTIALIAS);
		paint.setStrokeWidth(lineinfo.mWidth);
		paint.setColor(lineinfo.mColor);
		paint.setStrokeJoin(lineinfo.mJoinType);
		paint.setStrokeCap(lineinfo.mCapType);
		
		float nTemp[] = {0.f, 0.f};
		
		int len = lineinfo.mInnerData.length;
		
		for(int i = 0; i < len - 1; i++){
			
			// clamp both points into the visible value range and convert to pixels
			nTemp[0] = lineinfo.mInnerData[i] - mXYAxisInfo.mMin.y;
			nTemp[0] = nTemp[0] > 0 ? (nTemp[0] < mXYAxisInfo.mValueScope.y ? nTemp[0] * mYStepValue : mXYAxisInfo.mValueScope.y * mYStepValue) : 0;
			nTemp[1] = lineinfo.mInnerData[i+1] - mXYAxisInfo.mMin.y;
			nTemp[1] = nTemp[1] > 0 ? (nTemp[1] < mXYAxisInfo.mValueScope.y ? nTemp[1] * mYStepValue : mXYAxisInfo.mValueScope.y * mYStepValue) : 0;
			
			float xpos = mXStartPos + (i * mXStepValue);
			canvas.drawLine(xpos, mYStartPos - nTemp[0], xpos + mXStepValue, mYStartPos - nTemp[1], paint);
		}
		
		return true;
	}
	/**
	 * The for-each walks a snapshot of the copy-on-write list, so changes made during a frame show
	 * in the next one.
	 */
	private boolean DrawLines(Canvas canvas){
		
		if(canvas == null || mLineArray.isEmpty() || mInitSuccess == false)
			return false;
		
		for(LineInfo lineinfo : mLineArray){
			DrawLine(canvas,lineinfo);
		}
		return true;
	}
	/**
	 * The Y title follows a path from the plot's bottom up to its top at half the left margin, so
	 * it reads upward, centered on the plot height. The X title is right-aligned to the plot's
	 * right edge, its baseline 2 pixels above the view's bottom.
	 */
	private void DrawAxisText(Canvas canvas){
		
		if(canvas == null || mTextPaint == null) return;
		
		Paint pnt = new Paint(mTextPaint);
		Path pth = new Path();
		float align_y = 0;
		
		pnt.setTextAlign(Paint.Align.CENTER);
		align_y = XYAxisInfo.TEXT_SIZE;
		pnt.setTextSize(mLeftMargin/3 > align_y ? align_y : mLeftMargin/3);
		
		pth.moveTo(mLeftMargin/2, mInnerHeight + mTopMargin);
		pth.lineTo(mLeftMargin/2, mTopMargin);
		
		canvas.drawTextOnPath(mXYAxisInfo.mYTitle, pth, 0, -2.f, pnt);
		
		// A 26-pixel bottom margin gives 26/2-2 = 11, under the TEXT_SIZE cap.
		align_y = mBottomMargin/2 - 2;
		pnt.setTextAlign(Paint.Align.RIGHT);
		pnt.setTextSize(align_y > XYAxisInfo.TEXT_SIZE ? XYAxisInfo.TEXT_SIZE : align_y);
		
		canvas.drawText(mXYAxisInfo.mXTitle, mLeftMargin + mInnerWidth, mHeight - 2, pnt);
	}
	/**
	 * Each line gets a dot in its color, then its title, starting 10 pixels right of the left
	 * margin with the baseline on the top margin. With the 26-pixel top margin, align_y is 11 and
	 * the dot radius about 3.67; each entry advances by the dot's diameter plus about 9.2 pixels
	 * (11/1.2) per title character.
	 */
	private void DrawLineText(Canvas canvas){
		if(canvas == null || mTextPaint == null) return;
		
		Paint pntText = new Paint(mTextPaint);
		Paint pntCir = new Paint();
		int align_y = 0;
		float cir_radius = 0.0f;
		float posY = 0.0f;
		float nNow = 0.0f;
		
		pntText.setTextAlign(Paint.Align.LEFT);
		
		align_y = (int)mTopMargin/2 - 2;
		cir_radius = (float)align_y/3;
		nNow = mLeftMargin + 10;
		posY = mTopMargin;
		
		for(LineInfo line :  mLineArray){
			// start a new legend row when this entry would run past the right edge
			if(cir_radius*2 + nNow + align_y/1.5 * line.mTitleStr.length() >= mWidth){
				nNow = mLeftMargin + 10;
				// The wrapped row's baseline is at half the top margin, 13 pixels, above the first
				// row.
				posY = mTopMargin/2;
			}
		
			pntCir.setColor(line.mColor);
			pntCir.setAntiAlias(true);
			
			canvas.drawCircle(nNow, posY - cir_radius - 2.f, cir_radius, pntCir);
			
			nNow = cir_radius*2 + nNow;
			canvas.drawText(line.mTitleStr, nNow, posY - 2.f, pntText);
			nNow = (float) (nNow + align_y/1.2 * line.mTitleStr.length());
		}
		return;
	}

	/**
	 * Example: inner height 200, Y interval 5, scope 100, min 0: horizontal lines lie 40 pixels
	 * apart at y 186, 146, 106, 66 and 26, labelled 20 to 100; the bottom edge gets no grid line
	 * or label, since the axis covers it.
	 */
	private boolean DrawXYGrid(Canvas canvas){
		
		float tempForTextCalc = 0;
		int nRow = 0;
		int nText = 0;
		float step = 0;
		
		if(canvas == null || mInitSuccess == false) return false;
		
		Paint paint = new Paint();
		
		paint.setAntiAlias(XYAxisInfo.ANTIALIAS_GRID);
		paint.setStrokeWidth(mXYAxisInfo.mGridStroke);
		paint.setColor(mXYAxisInfo.mGridColor);
		paint.setStrokeJoin(Paint.Join.ROUND);
		
		nRow = 1;

		tempForTextCalc = (float) mXYAxisInfo.mValueScope.y / mXYAxisInfo.mInterval.y;
		
		// The bound mTopMargin-1 keeps the top row at 26 despite float rounding of repeated
		// subtraction.
		for(step = mTopMargin + mInnerHeight - mColumnHeight; step >= mTopMargin - 1; step -= mColumnHeight){
			// Truncated toward zero: a step of 2.5 from min 0 gives labels 2, 5, 7, 10.
			nText = (int) ((tempForTextCalc * nRow++) + mXYAxisInfo.mMin.y);
			canvas.drawLine(mLeftMargin, step, mLeftMargin + mInnerWidth, step, paint);
			canvas.drawText(Integer.toString(nText), mLeftMargin - 2, step + (mTextSize/3), mTextPaint);
		}
		
		nRow = 1;

		tempForTextCalc = (float) mXYAxisInfo.mValueScope.x / mXYAxisInfo.mInterval.x;
		
		// The +1 bound keeps the last line at the plot's right edge (width-11) despite float
		// rounding, and nothing past it.
		for(step = mLeftMargin + mColumnWidth; step <= mLeftMargin + mInnerWidth + 1; step += mColumnWidth){
			nText = (int) ((tempForTextCalc * nRow++) + mXYAxisInfo.mMin.x);
			canvas.drawLine(step, mTopMargin, step, mTopMargin + mInnerHeight, paint);
			canvas.drawText(Integer.toString(nText), step + (mTextSize/3), mTopMargin + mInnerHeight + mTextSize, mTextPaint);
		}
		
		// Drawn last, so the axes lie on top of the grid at the plot's left and bottom edges.
		paint.setAntiAlias(XYAxisInfo.ANTIALIAS_AXIAS);
		paint.setStrokeWidth(mXYAxisInfo.mXYStroke);
		paint.setColor(mXYAxisInfo.mXYColor);
		paint.setStrokeJoin(mXYAxisInfo.mJoinType);
		paint.setStrokeCap(mXYAxisInfo.mCapType);
		
		canvas.drawLine(mLeftMargin, mInnerHeight + mTopMargin, mInnerWidth + mLeftMargin, mInnerHeight + mTopMargin, paint);
		canvas.drawLine(mLeftMargin, mTopMargin, mLeftMargin, mInnerHeight + mTopMargin, paint);
		
		return true;
	}
	/**
	 * Runs on every layout pass, so size changes and an axis set after construction take effect
	 * here; a failed pass clears mInitSuccess.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		mInitSuccess = Initialize(right - left, bottom - top);
		
		super.onLayout(changed, left, top, right, bottom);
	}
	
	/**
	 * A dimension becomes 200 when UNSPECIFIED, at most 200 under AT_MOST, and the given size
	 * under EXACTLY.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int nWidth = WRAP_CONTENTS_WIDTH;
		int nHeight = WRAP_CONTENTS_HEIGHT;
		
		switch(MeasureSpec.getMode(widthMeasureSpec)){
		case MeasureSpec.AT_MOST:
			nWidth = Math.min(MeasureSpec.getSize(widthMeasureSpec), nWidth);
			break;
		case MeasureSpec.EXACTLY:
			nWidth = MeasureSpec.getSize(widthMeasureSpec);
			break;
		}
		
		switch(MeasureSpec.getMode(heightMeasureSpec)){
		case MeasureSpec.AT_MOST:
			nHeight = Math.min(MeasureSpec.getSize(heightMeasureSpec), nHeight);
			break;
		case MeasureSpec.EXACTLY:
			nHeight = MeasureSpec.getSize(heightMeasureSpec);
			break;
		}
		setMeasuredDimension(nWidth, nHeight);
	}
	/**
	 * The thread's first pass draws a frame without waiting for a request.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		_thread = new SurfaceThread(mHolder,this);
		_thread.setRunning(true);
		_thread.start();
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {}
	/**
	 * Clearing the run flag and waking a waiting thread let its loop end; the join is retried
	 * after interrupts until the thread has finished.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		_thread.setRunning(false);
		if(_thread.getWaiting()){
			_thread.startFromWait();
		}
		while(retry){
			try{
				_thread.join();
				retry = false;
			} catch (InterruptedException e){
				
			}
		}
	}
	
	/**
	 * The clone keeps its own fields, so setters called later on the caller's object leave the
	 * drawn line unchanged, though super.clone copies shallowly and the data array is shared.
	 * Titles are not checked for duplicates.
	 */
	public boolean AddLine(LineInfo lineinfo){
		return mLineArray.add(lineinfo.clone());
	}
	
	/**
	 * The axis takes effect only at the next layout pass; the shallow clone shares the given
	 * object's Point fields.
	 */
	public boolean CreateXYAxis(XYAxisInfo axis){
		
		if(axis == null && mInitSuccess) return false;
		
		mXYAxisInfo = axis.clone();

		return true;
	}
	
	public int getLineCount(){
		return mLineArray.size();
	}
	
	class SurfaceThread extends Thread{
		
		private volatile boolean _run = false;
		// true from the start of a frame until a redraw is requested
		private volatile boolean _waiting = false;
		
		private GraphView _view = null;
		
		private SurfaceHolder _surfaceHolder = null;
		
		public SurfaceThread(SurfaceHolder surfaceHolder, GraphView view){
			_surfaceHolder = surfaceHolder;
			_view = view;
		}
		public void setRunning(boolean run)
		{
			_run = run; 
		}

		public boolean getWaiting()
		{
			return _waiting;
		}

		/**
		 * Clears the flag and notifies under the monitor the thread waits on; returns false when
		 * no wait is pending.
		 */
		public boolean startFromWait()
		{
			synchronized (_surfaceHolder) {
				if(_waiting){
					_waiting = false;
					_surfaceHolder.notify();
					return true;
				}
			}
			return false;
		}
		@Override
		public void run() {
			// Each pass draws under the holder's monitor, then waits on that same monitor until
			// startFromWait notifies it; a request made while drawing is drawn next.
			Canvas c;
			while(_run){
				c = null;
				_waiting = true;
				try{
					c = _surfaceHolder.lockCanvas(null);
					synchronized (_surfaceHolder) {
						_view.onDraw(c);
					}
				} finally {
					if(c != null){
						_surfaceHolder.unlockCanvasAndPost(c);
						// sleep until the next redraw is requested, or the surface is gone
						try{
							synchronized (_surfaceHolder) {
								while(_waiting && _run)
									_surfaceHolder.wait();
							}
						}catch (InterruptedException e) {
							
						}
					}
				}
			}
		}
	}
	/**
	 * Takes effect on the next frame drawn.
	 */
	public void setAxisTitleVisible(boolean b) {
		mAxisTitleVisible = b;
	}
	public void setLineTitleVisible(boolean b){
		mLineTitleVisible = b;
	}
}
