/*
 * Runs one of the app's drawing threads synchronously into an in-memory bitmap. draw replaces the
 * thread's mHolder with a holder from over and calls run, not start, so the loop executes on the
 * caller's thread. Every unlockCanvasAndPost runs the stop action, which must clear the loop's
 * flag or run never returns.
 */
package com.braronia.sang.sjh.scar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;

/**
 * The phone's screen for the drawing threads: Robolectric's SurfaceHolder gives no canvas, so
 * a thread's mHolder is swapped for one over a Bitmap, and the loop ends after one frame.
 */
public class Frames {
	/**
	 * getDeclaredField searches only the thread's own class, so mHolder must be declared there; if
	 * it is missing, an exception is thrown before anything is drawn.
	 */
	static Bitmap draw(Thread thread, int width, int height, Runnable stop) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Field holder = thread.getClass().getDeclaredField("mHolder");
		holder.setAccessible(true);
		holder.set(thread, over(bitmap, stop));
		thread.run();
		return bitmap;
	}

	/** A holder whose canvas draws into the bitmap; each posted frame runs onPost. */
	public static SurfaceHolder over(Bitmap bitmap, Runnable onPost) {
		// Each lockCanvas wraps the same bitmap, so frames paint over one another. Callbacks and
		// size or format calls are ignored, and getSurfaceFrame reports the bitmap's size.
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		return new SurfaceHolder() {
			public Canvas lockCanvas() { return new Canvas(bitmap); }
			public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
			public void unlockCanvasAndPost(Canvas canvas) { onPost.run(); }
			public void addCallback(Callback callback) {}
			public void removeCallback(Callback callback) {}
			public boolean isCreating() { return false; }
			public void setType(int type) {}
			public void setFixedSize(int w, int h) {}
			public void setSizeFromLayout() {}
			public void setFormat(int format) {}
			public void setKeepScreenOn(boolean screenOn) {}
			public Surface getSurface() { return null; }
			public Rect getSurfaceFrame() { return new Rect(0, 0, width, height); }
		};
	}
}
