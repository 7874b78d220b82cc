/*
 * Draws a fuel-economy dashboard page onto a SurfaceView from a daemon render thread. Callers push
 * readings through the setters, and the inner thread reads the outer view's fields on each frame
 * and redraws the whole page. surfaceCreated starts the thread, building a new one if the previous
 * one terminated, and surfaceDestroyed clears its loop flag and joins it. Each frame draws a
 * background, a gradient wedge whose sweep eases toward an angle derived from kpl, a status icon
 * picked by kpl band, four labelled value rows, page dots and an icon chosen by the connection
 * flag.
 */
package com.braronia.sang.sjh.scar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

public class Backup_InfoCSV2 extends SurfaceView implements SurfaceHolder.Callback {
   Context mmContext;

   SurfaceHolder mHolder;
   GameThread mThread;

   /**
    * Last value given to setKpl, with positive infinity stored as 0; the render thread reads it
    * for the big number and the status band.
    */
   double kpl = 0d;
   float fuelLevel, osv;
   int coolant;
   float maf;
   /**
    * Each frame closes one tenth of the remaining gap, so moving from 0 toward 100 the drawn angle
    * goes 10, 19, 27.1 and so on, approaching without a fixed end frame.
    */
   private final int speedDivider = 10;
   /**
    * currentDegree is the sweep actually drawn; targetDegree is what setKpl or setTargetDegree
    * last asked for.
    */
   float currentDegree, targetDegree;

   boolean isDTCScanned = false;
   /**
    * Read each frame through isOBDConnected() to pick the check icon.
    */
   boolean isOBDConnected = false;

   /**
    * Builds the render thread here without starting it; surfaceCreated starts it once the surface
    * exists, and the daemon flag keeps it from holding the process open.
    */
   public Backup_InfoCSV2(Context context) {
      super(context);

      mmContext = context;
      SurfaceHolder holder = getHolder();
      holder.addCallback(this);
      mHolder = holder;

      mThread = new GameThread(mHolder, mmContext);
      mThread.setDaemon(true);
   }

   /**
    * Constructor used for layout inflation; same setup as the one-argument form.
    */
   public Backup_InfoCSV2(Context context, AttributeSet attrs) {
      super(context, attrs);

      mmContext = context;
      SurfaceHolder holder = getHolder();
      holder.addCallback(this);
      mHolder = holder;

      mThread = new GameThread(mHolder, mmContext);
      mThread.setDaemon(true);
   }
   public void setFuelLevel(float fuelLevel)
   {
      this.fuelLevel = fuelLevel;
   }
   public void setCoolant(int coolant)
   {
      this.coolant = coolant;
   }
   public void setMaf(float maf) {
      this.maf = maf;
   }

   public void setOsv(float osv) {
      this.osv = osv;
   }
   public void setDTCScanned(boolean b) {
      isDTCScanned = b;
   }
   public boolean isOBDConnected() {
      return isOBDConnected;
   }
   public void setOBDConnected(boolean isOBDConnected) {
      this.isOBDConnected = isOBDConnected;
   }
   // Maps kpl onto the gauge's 180-degree sweep, full scale at 18
   public void setKpl(double kpl) {
      // Positive infinity stores 0 but leaves the target angle untouched, so the wedge keeps its
      // previous target. Otherwise kpl 9 gives 90 degrees; values above 18 give sweeps past 180,
      // e.g. 27 gives 270, as nothing here clamps.
      if (kpl == Double.POSITIVE_INFINITY)
         kpl = 0;
      else
         setTargetDegree((180 * kpl) / 18.0);
      this.kpl = kpl;
   }
   /**
    * Narrowed to float because the drawing code works in float degrees.
    */
   public void setTargetDegree(double targetDegree) {
      this.targetDegree = (float)targetDegree;
   }
   public void surfaceCreated(SurfaceHolder holder) {
      // A Thread can only be started once, and after surfaceDestroyed joins it the state is
      // TERMINATED, so a fresh thread is built on the new holder; a thread still in NEW state is
      // reused.
      if (mThread.getState() == Thread.State.TERMINATED) {
         mThread = new GameThread(holder, mmContext);
         mThread.setDaemon(true);
      }
      // The flag must be set before start, or run would see false and exit at once.
      mThread.setLoop(true);
      mThread.start();
   }

   /**
    * Layout is computed from the display size in the thread constructor, so size changes are not
    * handled here.
    */
   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

   }
   public void surfaceDestroyed(SurfaceHolder holder) {
      // Clearing the flag lets run finish its current frame and leave the loop; joining makes sure
      // no drawing touches the surface after it is gone.
      mThread.setLoop(false);

      boolean retry = true;
      // An interrupt during join is swallowed and the join retried until the thread has ended.
      while(retry) {
         try {
            mThread.join();
            retry = false;
         } catch (InterruptedException e) {
         }
      }

   }
   /**
    * An inner class so it can read the outer view's readings and call getResources and
    * setFocusable.
    */
   class GameThread extends Thread {
      int width, height;
      float imgHeight;
      SurfaceHolder mHolder;
      Context mContext;
      /**
       * With null positions SweepGradient spreads these colors evenly around a full circle centred
       * on the wedge's centre.
       */
      int[] sgArr = { Color.GREEN, Color.BLUE, Color.BLUE, Color.BLUE, Color.RED, Color.RED, Color.RED, Color.rgb(255,128,0), Color.YELLOW, Color.YELLOW, Color.GREEN, Color.GREEN };

      BitmapFactory.Options options;
      Bitmap info2_bg;
      Bitmap info2_circle;
      Bitmap page_on, page_off;
      Bitmap check_on, check_off;
      Bitmap kpl_good, kpl_soso, kpl_poor;
      Bitmap info2_col;
      RectF info2_bg_rect, info2_circle_rect;
      RectF page1_rect, page2_rect, page3_rect;
      RectF check_rect, kpl_status_rect;
      RectF info2_col1_rect, info2_col2_rect, info2_col3_rect, info2_col4_rect;
      float radius, pxKPL, pyKPL;

      Paint tPaint, tPaint2;
      Bitmap kpl_status;

      Bitmap engine_check;

      volatile boolean isLoop;

      public GameThread(SurfaceHolder surfaceHolder, Context context) {
         mHolder = surfaceHolder;
         mContext = context;

         // Sizes come from the default display, not the view, so the layout assumes the view fills
         // the screen.
         WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
         Display display = wm.getDefaultDisplay();
         width = display.getWidth();
         height = display.getHeight();

         options = new BitmapFactory.Options();
         // Used only for the background, circle and row images, decoding them at half width and
         // height; they are scaled into their rects anyway.
         options.inSampleSize = 2;


         // Bottom panel height is 600/1000 of width, e.g. 1000 px wide gives 600.
         imgHeight = (int)(width*600.0f/1000.0f);

         radius = width*268.5f/1000.0f;
         // Integer arithmetic truncates here, e.g. width 1080 gives 328. pyKPL sits 52 panel units
         // above the bottom, so 548 on a 600-high panel.
         pxKPL = width*304/1000;
         pyKPL = height - 52*imgHeight/600.0f;

         info2_bg = BitmapFactory.decodeResource(getResources(), R.drawable.info1_bg, options);
         info2_circle = BitmapFactory.decodeResource(getResources(),R.drawable.info2_circle, options);
         page_off = BitmapFactory.decodeResource(getResources(),R.drawable.page_off);
         page_on = BitmapFactory.decodeResource(getResources(),R.drawable.page_on);
         check_on = BitmapFactory.decodeResource(getResources(),R.drawable.check_on);
         check_off = BitmapFactory.decodeResource(getResources(),R.drawable.check_off);
         kpl_good = BitmapFactory.decodeResource(getResources(),R.drawable.kpl_good);
         kpl_soso = BitmapFactory.decodeResource(getResources(),R.drawable.kpl_soso);
         kpl_poor = BitmapFactory.decodeResource(getResources(),R.drawable.kpl_poor);
         info2_col = BitmapFactory.decodeResource(getResources(), R.drawable.info2_col, options);


         // X positions are in thousandths of width; y positions in six-hundredths of height or of
         // the panel.
         info2_bg_rect = new RectF(0, 0, width, height);
         info2_circle_rect = new RectF( 0, height - imgHeight, width, height );
         // Square dots of side width*30/1000 share a row centred at height*50/600; page1's centre
         // is 40 px from the right edge and page2 and page3 step one and two sides left, e.g.
         // width 1000 puts page1 at 945 to 975.
         page1_rect = new RectF( width - 40 - (width*30/1000.0f)/2.0f, height*50/600.0f - (width*30/1000.0f)/2.0f, width - 40 - (width*30/1000.0f)/2.0f + width*30/1000.0f, height*50/600.0f - (width*30/1000.0f)/2.0f + width*30/1000.0f );
         page2_rect = new RectF( width - 40 - (width*30/1000.0f)/2.0f - width*30/1000.0f, height*50/600.0f - (width*30/1000.0f)/2.0f, width - 40 - (width*30/1000.0f)/2.0f - width*30/1000.0f + width*30/1000.0f, height*50/600.0f - (width*30/1000.0f)/2.0f + width*30/1000.0f );
         page3_rect = new RectF( width - 40 - (width*30/1000.0f)/2.0f - (width*30/1000.0f)*2.0f, height*50/600.0f - (width*30/1000.0f)/2.0f, width - 40 - (width*30/1000.0f)/2.0f - (width*30/1000.0f)*2.0f + width*30/1000.0f, height*50/600.0f - (width*30/1000.0f)/2.0f + width*30/1000.0f );
         check_rect = new RectF( 1.0f*18*width/1000.0f, 1.0f*77*height/600.0f, 1.0f*18*width/1000.0f + 1.0f*80*width/1000.0f, 1.0f*77*height/600.0f + 1.0f*80*width/1000.0f );
         // Offset by half the bitmap's own size but sized at 60/1000 of width, so the icon is
         // centred on the wedge centre only when those sizes agree.
         kpl_status_rect = new RectF( pxKPL - kpl_good.getWidth()/2.0f, pyKPL - kpl_good.getHeight()/2.0f, pxKPL - kpl_good.getWidth()/2.0f + 1.0f*60*width/1000.0f, pyKPL - kpl_good.getHeight()/2.0f + 1.0f*60*width/1000.0f );
         // Four rows 104 panel units apart, each 74 tall, starting at 608/1000 of width and
         // 364/1000 wide.
         info2_col1_rect = new RectF( 1.0f*608*width/1000.0f, height - 440.0f*imgHeight/600.0f, 1.0f*608*width/1000.0f + 364.0f*width/1000.0f, height - 440.0f*imgHeight/600.0f + 74.0f*imgHeight/600.0f );
         info2_col2_rect = new RectF( 1.0f*608*width/1000.0f, height - 336.0f*imgHeight/600.0f, 1.0f*608*width/1000.0f + 364.0f*width/1000.0f, height - 336.0f*imgHeight/600.0f + 74.0f*imgHeight/600.0f );
         info2_col3_rect = new RectF( 1.0f*608*width/1000.0f, height - 232.0f*imgHeight/600.0f, 1.0f*608*width/1000.0f + 364.0f*width/1000.0f, height - 232.0f*imgHeight/600.0f + 74.0f*imgHeight/600.0f );
         info2_col4_rect = new RectF( 1.0f*608*width/1000.0f, height - 128.0f*imgHeight/600.0f, 1.0f*608*width/1000.0f + 364.0f*width/1000.0f, height - 128.0f*imgHeight/600.0f + 74.0f*imgHeight/600.0f );


         // A rebuilt thread resets the sweep, so after a surface recreate the wedge grows again
         // from 0.
         currentDegree = targetDegree = 0;



         float IN_KPL_TEXT_SIZE_SP = 70;
         // Text sizes are in sp, so they follow the user's font scale as well as density.
         float kplTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, IN_KPL_TEXT_SIZE_SP, getResources().getDisplayMetrics());
         float IN_V2_TEXT_SIZE_SP = 23;
         float v2TextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, IN_V2_TEXT_SIZE_SP, getResources().getDisplayMetrics());
         tPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
         tPaint.setTextAlign(Paint.Align.CENTER);
         tPaint.setTextSize(kplTextSize);
         tPaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "DS-DIGIB.TTF"));
         tPaint.setColor(Color.argb(255, 255, 149, 54));

         tPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
         tPaint2.setTextAlign(Paint.Align.CENTER);
         tPaint2.setTextSize(v2TextSize);
         tPaint2.setColor(Color.argb(255, 255, 149, 54));
         tPaint2.setTypeface(Typeface.DEFAULT_BOLD);

         setFocusable(true);
      }

      public void setLoop(boolean _bLoop) {
         isLoop = _bLoop;
      }

      @Override
      public void run() {
         Canvas canvas;
         // isLoop is volatile so the UI thread's write in surfaceDestroyed is seen here.
         while(isLoop) {
            // lockCanvas can return null when the surface is not ready; that frame is skipped and
            // the loop tries again.
            canvas = mHolder.lockCanvas();
            if(canvas != null) {
               try {
                  synchronized (mHolder) {
                     canvas.drawBitmap( info2_bg, null, info2_bg_rect, null );

                     // Ease the needle toward the target angle
                     currentDegree += (targetDegree - currentDegree) / speedDivider;

                     SweepGradient sg = new SweepGradient(pxKPL, pyKPL, sgArr, null);
                     Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                     paint.setShader(sg);
                     RectF oval = new RectF(pxKPL-radius, pyKPL-radius, pxKPL+radius, pyKPL+radius);
                     // Android measures angles clockwise from three o'clock, so the wedge starts
                     // at 165 degrees and grows clockwise; useCenter true fills it as a pie slice.
                     canvas.drawArc(oval, 165, currentDegree, true, paint);

                     canvas.drawBitmap(info2_circle, null, info2_circle_rect, null);

                     // Bands: 13.8 and up is good, 9.4 up to 13.8 is so-so, below that poor; e.g.
                     // 10.0 shows the so-so icon.
                     if(kpl>= 13.8)
                     {
                        kpl_status = kpl_good;
                     }
                     else if(kpl>= 9.4)
                     {
                        kpl_status = kpl_soso;
                     }
                     else
                     {
                        kpl_status = kpl_poor;
                     }
                     canvas.drawBitmap(kpl_status , null, kpl_status_rect, null);
                     canvas.drawText(String.format("%.1f", kpl), width*278/1000, height - 115.0f*imgHeight/600.0f, tPaint);


                     canvas.drawBitmap(info2_col , null, info2_col1_rect, null);
                     canvas.drawBitmap(info2_col , null, info2_col2_rect, null);
                     canvas.drawBitmap(info2_col , null, info2_col3_rect, null);
                     canvas.drawBitmap(info2_col , null, info2_col4_rect, null);

                     // Labels are centred at a quarter of the row width and values at three
                     // quarters; each baseline sits 53 panel units below its row's top, e.g. 440
                     // minus 53 gives 387.
                     canvas.drawText("FUEL", width*608/1000 + info2_col1_rect.width()/4.0f, height - 387.0f*imgHeight/600.0f, tPaint2);
                     canvas.drawText("Coolant", width*608/1000 + info2_col1_rect.width()/4.0f, height - 283.0f*imgHeight/600.0f, tPaint2);
                     canvas.drawText("MAF", width*608/1000 + info2_col1_rect.width()/4.0f, height - 179.0f*imgHeight/600.0f, tPaint2);
                     canvas.drawText("OSV", width*608/1000 + info2_col1_rect.width()/4.0f, height - 75.0f*imgHeight/600.0f, tPaint2);

                     // The shared paint turns grey for the values and is set back below, so the
                     // next frame's labels draw in orange again.
                     tPaint2.setColor(Color.rgb(196, 196, 196));
                     canvas.drawText(String.format("%.1f", fuelLevel) + "%", width*608/1000 + info2_col1_rect.width()*3.0f/4.0f, height - 387.0f*imgHeight/600.0f, tPaint2);
                     canvas.drawText(coolant + "\u2103", width*608/1000 + info2_col1_rect.width()*3.0f/4.0f, height - 283.0f*imgHeight/600.0f, tPaint2);
                     // MAF uses Float's default text form rather than a fixed number of decimals.
                     canvas.drawText(maf + "g/s", width*608/1000 + info2_col1_rect.width()*3.0f/4.0f, height - 179.0f*imgHeight/600.0f, tPaint2);
                     canvas.drawText(String.format("%.3f", osv) + "V", width*608/1000 + info2_col1_rect.width()*3.0f/4.0f, height - 75.0f*imgHeight/600.0f, tPaint2);

                     tPaint2.setColor(Color.argb(255, 255, 149, 54));

                     // The middle dot is lit, marking this page as the second of three.
                     canvas.drawBitmap( page_off , null, page1_rect, null);
                     canvas.drawBitmap( page_on , null, page2_rect, null);
                     canvas.drawBitmap( page_off , null, page3_rect, null);
                     if(isOBDConnected())
                     {
                        engine_check = check_on;
                     }
                     else
                     {
                        engine_check = check_off;
                     }
                     canvas.drawBitmap( engine_check, null, check_rect, null);
                  }
               } finally {
                  // Unlocking in finally posts and releases the canvas even if a draw call throws,
                  // so the surface is not left locked.
                  if (canvas != null) mHolder.unlockCanvasAndPost(canvas);
               }
            }
         }
      }
   }
}
