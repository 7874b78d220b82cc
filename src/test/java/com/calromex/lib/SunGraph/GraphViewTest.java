/*
 * Robolectric tests that draw GraphView into 200 x 200 bitmaps and check single pixels. They draw
 * either directly through onDraw or through its surface callbacks, with a holder from Frames.over.
 * Positions follow the layout in the class comment: value v of the 0-100 range lies at y = 174 - v
 * x 1.48, and x unit u of the 0-10 range at x = 34 + u x 15.5. So 50 lies at y 100, 25 at y 137
 * and 75 at y 63, and x 42 falls just right of each line's first point. The threaded tests count
 * finished frames with a semaphore that the holder's callback releases.
 */
package com.calromex.lib.SunGraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;

import com.braronia.sang.sjh.scar.Frames;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The line chart laid out at 200 x 200: plot 155 x 148 from (34, 26), baseline at y = 174. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphViewTest {

	/**
	 * Measures and lays out at exactly 200 x 200, which fixes the plot rectangle that every pixel
	 * check assumes; the axis is set before measuring.
	 */
	static GraphView laidOut(XYAxisInfo axis) {
		GraphView graph = new GraphView(RuntimeEnvironment.getApplication());
		graph.CreateXYAxis(axis);
		graph.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		graph.layout(0, 0, 200, 200);
		return graph;
	}

	/**
	 * The points give an x range of 0-10 and a y range of 0-100, with xIntervals x divisions and 4
	 * y divisions (a row every 25), in dark grey.
	 */
	static XYAxisInfo axis(int xIntervals) {
		return new XYAxisInfo("시간", "km/h", new Point(0, 0), new Point(10, 100), new Point(xIntervals, 4), Color.DKGRAY);
	}

	/**
	 * Calls onDraw directly on a fresh bitmap, so no surface or drawing thread is involved.
	 */
	static Bitmap draw(GraphView graph) {
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		graph.onDraw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void drawsGridAxesAndEachLineWhereItsValuesPutIt() {
		GraphView graph = laidOut(axis(5));
		graph.AddLine(new LineInfo("rpm", Color.RED, 3, new float[] { 50, 50, 50 }));
		graph.AddLine(new LineInfo("speed", Color.BLUE, 3, new float[] { 25, 25, 25 }));
		Bitmap b = draw(graph);

		// The row at 75 lies at y = 174 - 111 = 63; with 5 divisions of 2 units, the column at 4
		// lies at x = 34 + 4 x 15.5 = 96.
		assertEquals("grid row at 75", Color.DKGRAY, b.getPixel(120, 63));
		assertEquals("grid column at 4", Color.DKGRAY, b.getPixel(96, 150));
		// The axes are drawn in white on the plot's left edge (x = 34) and its baseline (y = 174).
		assertEquals("y axis", Color.WHITE, b.getPixel(34, 120));
		assertEquals("x axis", Color.WHITE, b.getPixel(120, 174));
		// Constant lines stay at their value's height: 50 at y 100 and 25 at y 137.
		assertEquals("rpm at 50", Color.RED, b.getPixel(42, 100));
		assertEquals("speed at 25", Color.BLUE, b.getPixel(42, 137));
	}

	@Test
	public void valueAboveTheScopeIsClampedToTheTop() {
		GraphView graph = laidOut(axis(5));
		graph.AddLine(new LineInfo("rpm", Color.RED, 3, new float[] { 150, 150 }));
		// 150 lies above the top of the 100 range, so it must be drawn on the plot's top edge, y =
		// 26, and not above it.
		assertEquals(Color.RED, draw(graph).getPixel(42, 26));
	}

	@Test
	public void intervalLargerThanTheScopeDrawsNothing() {
		// With 20 x divisions over a 10-unit range and both titles hidden, the frame must stay
		// black; the loop samples every third pixel in both directions.
		GraphView graph = laidOut(axis(20));
		graph.setAxisTitleVisible(false);
		graph.setLineTitleVisible(false);
		graph.AddLine(new LineInfo("rpm", Color.RED, 3, new float[] { 50, 50, 50 }));
		Bitmap b = draw(graph);
		for (int x = 0; x < 200; x += 3)
			for (int y = 0; y < 200; y += 3)
				assertEquals(Color.BLACK, b.getPixel(x, y));
	}

	@Test
	public void updateLineReplacesByTitleInPlaceAndDeleteLineRemovesOnlyTheFirstMatch() throws Exception {
		GraphView graph = laidOut(axis(5));
		graph.AddLine(new LineInfo("rpm", Color.RED, 3, new float[] { 50, 50 }));
		graph.AddLine(new LineInfo("speed", Color.BLUE, 3, new float[] { 25, 25 }));
		LineInfo green = new LineInfo("rpm", Color.GREEN, 3, new float[] { 75, 75 });
		// UpdateLine replaces the first line titled "rpm" at its own index instead of appending,
		// so the count stays 2 and index 0 is the new object.
		graph.UpdateLine(green);
		assertEquals(2, graph.getLineCount());
		assertSame(green, graph.mLineArray.get(0));

		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Semaphore frames = new Semaphore(0);
		// The holder from Frames.over renders into b, and its callback releases one permit for
		// each frame drawn.
		graph.mHolder = Frames.over(b, frames::release);
		graph.surfaceCreated(graph.mHolder);
		// Allows up to 5 seconds for the first frame, after which green (value 75) is expected at
		// y 63.
		frames.tryAcquire(5, TimeUnit.SECONDS);
		assertEquals(Color.GREEN, b.getPixel(42, 63));

		graph.AddLine(new LineInfo("rpm", Color.RED, 3, new float[] { 50, 50 }));
		// DeleteLine removes only the first "rpm", the green one, so speed moves to index 0 and
		// the new red line to index 1; red at value 50 then shows at y 100.
		graph.DeleteLine("rpm");
		frames.tryAcquire(5, TimeUnit.SECONDS);
		assertEquals(2, graph.getLineCount());
		assertEquals("speed", graph.mLineArray.get(0).mTitleStr);
		assertEquals(Color.RED, graph.mLineArray.get(1).mColor);
		assertEquals(Color.RED, b.getPixel(42, 100));
		graph.surfaceDestroyed(graph.mHolder);
	}

	@Test
	public void aRedrawAskedWhileAFrameDrawsIsDrawnAndTheSurfaceCanGoMidFrame() throws Exception {
		GraphView graph = laidOut(axis(5));
		// Deleting a title that no line has is expected to do nothing to an empty graph.
		graph.DeleteLine("rpm");
		graph.AddLine(new LineInfo("rpm", Color.RED, 3, new float[] { 50, 50 }));
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Semaphore frames = new Semaphore(0);
		int[] posted = { 0 };
		// The lambda reads graph.mHolder only when the thread runs, after the holder below has
		// been set.
		Thread destroyer = new Thread(() -> graph.surfaceDestroyed(graph.mHolder));
		graph.mHolder = Frames.over(b, () -> {
			// The first frame's callback turns the line green and asks for a redraw while that
			// frame is still being posted; the second frame must then show green at y 100.
			if (++posted[0] == 1) {
				graph.UpdateLine(new LineInfo("rpm", Color.GREEN, 3, new float[] { 50, 50 }));
				graph.UpdateAll();
			} else if (posted[0] == 3) {
				// On the third frame, surfaceDestroyed starts on another thread, and the callback
				// spins until that thread blocks or ends, so the surface goes while a frame is
				// still in progress.
				destroyer.start();
				while (destroyer.getState() != Thread.State.WAITING && destroyer.isAlive()) Thread.yield();
			}
			frames.release();
		});
		graph.surfaceCreated(graph.mHolder);
		// Waits for two frames: the first one and the redraw asked for during it.
		assertTrue(frames.tryAcquire(2, 5, TimeUnit.SECONDS));
		assertEquals(Color.GREEN, b.getPixel(42, 100));

		// Asks for the third frame, whose callback starts the destroyer, which must then finish
		// within 5 seconds.
		graph.UpdateAll();
		assertTrue(frames.tryAcquire(5, TimeUnit.SECONDS));
		destroyer.join(5000);
		assertFalse(destroyer.isAlive());
	}
}
