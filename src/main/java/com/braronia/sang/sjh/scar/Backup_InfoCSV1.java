/*
 * Draws an instrument cluster on a SurfaceView from a background render thread: a backdrop, an RPM
 * needle, a speed needle, three page dots and an engine-check icon. Callers push values through
 * setRpm, setSpeed and setOBDConnected, which store values and target angles for the thread to
 * read. Each frame, the thread eases both needles toward their targets and picks the icon. The
 * thread starts when the surface is created and is stopped and joined when it is destroyed; a
 * terminated thread is replaced, because a Java Thread can be started only once.
 */
package com.braronia.sang.sjh.scar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

public class Backup_InfoCSV1 extends SurfaceView implements SurfaceHolder.Callback {

    SurfaceHolder mHolder;
    GameThread mThread;
    Context mmContext;
    /**
     * GameThread's constructor fills these with the default display size, not the view's own size,
     * and every layout rectangle is derived from them.
     */
    int width,height;
    float rpm;
    /**
     * Each current angle is what the last frame drew, and each target is what it eases toward;
     * building a GameThread resets both pairs to zero.
     */
    float currentDegree, targetDegree;
    int speed;
    private final int speedDivider = 10;
    float currentDegree2, targetDegree2;
    boolean isDTCScanned = false;
    boolean isOBDConnected = false;

    public Backup_InfoCSV1(Context context) {
        super(context);

        mmContext = context;

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        mHolder = holder;

        // The render thread is created here but not started, because surfaceCreated starts it; as
        // a daemon it does not keep the process alive.
        mThread = new GameThread(mHolder, mmContext);
        mThread.setDaemon(true);
    }

    public Backup_InfoCSV1(Context context, AttributeSet attrs) {
        super(context, attrs);

        mmContext = context;

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        mHolder = holder;

        mThread = new GameThread(mHolder, mmContext);
        mThread.setDaemon(true);
    }


    public void setDTCScanned(boolean is){
        isDTCScanned = is;
    }

    public void setOBDConnected(boolean is){
        isOBDConnected = is;
    }

    public void setRpm(float _rpm){
        rpm = _rpm;

        // The scale is 22.4 degrees per 1000 rpm, so 3000 rpm gives a target of 67.2 degrees past
        // the needle's unrotated position.
        setTargetDegree(22.4f * rpm/1000);

    }

    public void setTargetDegree(float _targetDegree){
        targetDegree = _targetDegree;
    }

    public void setSpeed(int _speed){
        speed = _speed;

        // Speed maps one-to-one onto degrees, so a speed of 60 gives a 60-degree target.
        setTargetDegree2(_speed);

    }

    public void setTargetDegree2(float _targetDegree2){
        targetDegree2 = _targetDegree2;
    }

    class GameThread extends Thread {
        SurfaceHolder mHolder;
        /**
         * This is volatile so that the render loop sees setLoop(false) written from the UI thread
         * and leaves its while loop.
         */
        volatile boolean isLoop;
        Context mContext;
        Bitmap page_off;
        Bitmap page_on;
        RectF page1_rect,page2_rect,page3_rect;
        RectF check_rect;
        Paint tPaint;
        BitmapFactory.Options options;
        public void setLoop(boolean _bLoop) {
            isLoop = _bLoop;
        }
        Bitmap check_on,check_off;
        Bitmap info1_bg;
        Bitmap info1_circle;
        Bitmap needle_rpm;
        Bitmap needle_speed;
        Bitmap engine_check;
        RectF info1_bg_rect;
        RectF info1_circle_rect;
        RectF needle_rpm_rect;
        RectF needle_speed_rect;

        float imgHeight;
        /**
         * These are the rotation pivots of the two needles, in screen pixels.
         */
        float pxRPM,pyRPM;
        float pxSpeed,pySpeed;


        public GameThread(SurfaceHolder holder, Context context) {
            mHolder = holder;
            mContext = context;

            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            width = display.getWidth();
            height = display.getHeight();


            options = new BitmapFactory.Options();
            // A sample size of 2 halves each dimension of the bitmaps decoded with these options;
            // they are stretched into their rects when drawn anyway.
            options.inSampleSize = 2;

            info1_bg = BitmapFactory.decodeResource(getResources(), R.drawable.info1_bg,options);
            info1_circle = BitmapFactory.decodeResource(getResources(), R.drawable.info1_circle,options);
            page_off = BitmapFactory.decodeResource(getResources(), R.drawable.page_off);
            page_on = BitmapFactory.decodeResource(getResources(), R.drawable.page_on);
            check_on = BitmapFactory.decodeResource(getResources(), R.drawable.check_on);
            check_off = BitmapFactory.decodeResource(getResources(), R.drawable.check_off);
            needle_rpm = BitmapFactory.decodeResource(getResources(), R.drawable.needle_rpm,options);
            needle_speed = BitmapFactory.decodeResource(getResources(), R.drawable.needle_speed,options);
            info1_bg_rect = new RectF(0,0,width,height);
            // The circle image spans the full width at the bottom of the screen, with a height of
            // 0.6 of the width: at width 1080 it is 648 px high.
            info1_circle_rect = new RectF(0,height-(int)(width*(float)600/1000),width,height);
            imgHeight = info1_circle_rect.height();
            // This uses integer arithmetic, so width 1080 gives 228960/1000 = 228. pyRPM lies
            // 138/600 of the circle's height above the bottom edge, which is 149.04 px for a 648
            // px circle.
            pxRPM = width*212/1000; /* ratio */
            pyRPM = (height-imgHeight*(float)138/600); /* ratio*/
            pxSpeed = width*688/1000; /* ratio */
            pySpeed = (height-imgHeight*(float)173/600); /* ratio */
            // Each needle rect is a square centred on its pivot, with a side of 0.3 of the width
            // for RPM and 0.5 for speed, so rotating about the pivot spins the needle in place.
            needle_rpm_rect = new RectF(pxRPM-(width*(float)300/1000)/2,pyRPM-(width*(float)300/1000/2),pxRPM+(width*(float)300/1000)/2,pyRPM+(width*(float)300/1000)/2);
            needle_speed_rect = new RectF((pxSpeed-(width*(float)500/1000)/2),(pySpeed-(width*(float)500/1000)/2),(pxSpeed-(width*(float)500/1000)/2)+(width*(float)500/1000),(pySpeed-(width*(float)500/1000)/2)+(width*(float)500/1000));

            /**
             * page indicators, top right
             */
            page1_rect = new RectF(width-40-(width*(float)30/1000/2), ((float)height*50/600)-((width*(float)30/1000)/2), (width-40-(width*(float)30/1000/2)) +(width*(float)30/1000),((float)height*50/600)-((width*(float)30/1000)/2)+(width*(float)30/1000));
            // Each dot is a square with a side of 0.03 of the width, vertically centred at 50/600
            // of the height. page1 is centred 40 px left of the right edge, and page2 and page3
            // are shifted left by one and two sides, so the three touch in a row.
            page2_rect = new RectF(width-40-(width*(float)30/1000/2)-(width*(float)30/1000), ((float)height*50/600)-((width*(float)30/1000)/2),
                    (width-40-(width*(float)30/1000/2)-(width*(float)30/1000))+(width*(float)30/1000), ((float)height*50/600)-(width*(float)30/1000)/2+(width*(float)30/1000));
            page3_rect = new RectF(width-40-(width*(float)30/1000/2)-(width*(float)30/1000*2), ((float)height*50/600)-((width*(float)30/1000)/2),
                    (width-40-(width*(float)30/1000/2)-(width*(float)30/1000*2))+(width*(float)30/1000), ((float)height*50/600)-(width*(float)30/1000)/2+(width*(float)30/1000));

            // The engine-check icon is a square with a side of 0.08 of the width, with its
            // top-left corner at 18/1000 of the width and 77/600 of the height.
            check_rect = new RectF(width*18/1000f,height*77/600f,(width*18/1000f)+(width*80/1000f),(height*77/600f)+(width*80/1000f));

            currentDegree = 0;
            targetDegree = 0;

            currentDegree2 = 0;
            targetDegree2 = 0;
            tPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            tPaint.setTextAlign(Paint.Align.CENTER);
            tPaint.setTextSize(height / 10);
            tPaint.setTypeface(Typeface.DEFAULT_BOLD);
            tPaint.setColor(Color.rgb(0xff, 0x80, 0x00));
            // This call reaches the enclosing view, making the cluster view focusable.
            setFocusable(true);
        }

        @Override
        public void run() {
                while (isLoop) {
                    // When lockCanvas returns null, the frame is skipped and the loop tries again
                    // at once.
                    Canvas canvas = mHolder.lockCanvas();

                    if (canvas != null) {
                        try {
                            synchronized (mHolder) {
                                /**
                                 * First Layer
                                 */
                                canvas.drawBitmap(info1_bg,null,info1_bg_rect,null);
                                // Layers are drawn in order, so each later layer covers the
                                // earlier ones where they overlap.
                                canvas.drawBitmap(info1_circle,null,info1_circle_rect,null);

                                /**
                                * Second Layer
                                */
                                    /**
                                     * RPM
                                     */
                                    currentDegree += (targetDegree - currentDegree)/10;
                                    // The line above closes a tenth of the remaining gap each
                                    // frame: easing from 0 toward 67.2 gives 6.72, then 12.77, and
                                    // so on, approaching the target without reaching it exactly.
                                    canvas.rotate(currentDegree, pxRPM, pyRPM);
                                    canvas.drawBitmap(needle_rpm,null,needle_rpm_rect,null);
                                    // Rotating back by the same angle about the same pivot
                                    // restores the canvas, so the speed needle and later layers
                                    // are not drawn rotated.
                                    canvas.rotate(-currentDegree,pxRPM,pyRPM);
                                    /**
                                     * Speed
                                     */
                                    currentDegree2 += (targetDegree2 - currentDegree2)/10;
                                    // The speed needle is eased the same way as the RPM needle,
                                    // with its own pair of angles and its own pivot.
                                    canvas.rotate(currentDegree2, pxSpeed, pySpeed);
                                    canvas.drawBitmap(needle_speed,null,needle_speed_rect,null);
                                    canvas.rotate(-currentDegree2,pxSpeed,pySpeed);


                                /**
                                 * Third Layer
                                 */
                                    /**
                                     * Page Off,On
                                     */
                                        canvas.drawBitmap(page_off,null,page1_rect,null);
                                        canvas.drawBitmap(page_off,null,page2_rect,null);
                                        // page_on is drawn into page3_rect, the leftmost dot, so
                                        // that dot shows as lit.
                                        canvas.drawBitmap(page_on,null,page3_rect,null);

                                /**
                                 * Fourth Layer
                                 */
                                    /**
                                     * Engine Check On, Off
                                     */
                                         if(isOBDConnected)
                                                engine_check = check_on;
                                         else
                                                engine_check = check_off;

                                    // engine_check was set just above to check_on when OBD is
                                    // connected and to check_off otherwise.
                                    canvas.drawBitmap(engine_check,null,check_rect,null);

                            }
                        } catch (Exception e) {
                            // A drawing failure is printed, and the loop carries on with the next
                            // frame.
                            e.printStackTrace();
                        } finally {
                            // Posting in finally means an exception while drawing still unlocks
                            // the surface.
                            if (canvas != null)
                                mHolder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
            }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A thread that has already finished cannot be restarted, so a fresh one is built for the
        // new surface.
        if (mThread.getState() == Thread.State.TERMINATED) {
            mThread = new GameThread(holder, mmContext);
            mThread.setDaemon(true);
        }
        // isLoop must be true before start, or run would exit at once.
        mThread.setLoop(true);
        mThread.start();
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing isLoop ends run after the current frame.
        mThread.setLoop(false);
        boolean retry = true;
        while (retry) {
            try {
                // join blocks until run returns, and an interrupt only repeats the join, so this
                // method returns only after drawing has stopped.
                mThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }
}
