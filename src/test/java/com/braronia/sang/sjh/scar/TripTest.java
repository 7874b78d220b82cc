/*
 * Checks the trip log in table_kpl from both ends. BackgroundService writes rows on location
 * updates while an ELM327 link runs. RoadManager reads them back through the RoadManagerDialog
 * list to show a trip's figures and draw its route coloured by km/L. point writes rows straight
 * into the database so the reading side runs on fixed data; chooser follows the result request
 * RoadManager makes at start-up. Times are offsets from the fixed T0, and dates are compared
 * through SimpleDateFormat so the time zone does not matter.
 */
package com.braronia.sang.sjh.scar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Trips: recorded from each location fix in ELM327 mode, listed, and drawn on the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripTest {
	final Application app = RuntimeEnvironment.getApplication();
	static final long T0 = 1_700_000_000_000L;

	/**
	 * Writes one row, using kplGps for both kpl_gps and kpl_obd, through a helper it opens and
	 * closes.
	 */
	static void point(int trip, double lat, double lng, long time, double kplGps, double kplAverage, double dist) {
		SCarDatabaseHelper_KPL helper = new SCarDatabaseHelper_KPL(RuntimeEnvironment.getApplication());
		android.content.ContentValues cv = new android.content.ContentValues();
		cv.put("trip_index", trip);
		cv.put("latitude", lat);
		cv.put("longitude", lng);
		cv.put("road_time", time);
		cv.put("kpl_gps", kplGps);
		cv.put("kpl_obd", kplGps);
		cv.put("kpl_average", kplAverage);
		cv.put("total_dist", dist);
		helper.getWritableDatabase().insertOrThrow("table_kpl", null, cv);
		helper.close();
	}

	static Location fix(double lat, double lng, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(time);
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void eachFixInElm327ModeAddsARowToANewTrip() throws Exception {
		// With trip 4 already on record, the new trip must be numbered 5, as queried below.
		point(4, 37.0, 127.0, T0, 0, 0, 0);
		Obd obd = new Obd(true, "OBDII");
		obd.script = ObdLinkTest.elmAnsweringOneAtz(ObdLinkTest::elm);
		obd.start();
		try {
			// Distance must already be counting before the first location update.
			Obd.until(() -> obd.broadcasts(BackgroundService.ACTION_BR_INFO_MESSAGE).size() >= 2 && obd.service.obd_total_dist > 0);
			LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
			shadowOf(lm).simulateLocation(fix(37.5663, 126.9779, T0 + 60_000));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
			// Several answers can come in one turn of the looper: wait for distance, not for a cycle.
			float atFirstFix = obd.service.obd_total_dist;
			Obd.until(() -> obd.service.obd_total_dist > atFirstFix);
			shadowOf(lm).simulateLocation(fix(37.5670, 126.9785, T0 + 66_000));
			shadowOf(Looper.getMainLooper()).idle();
			SCarDatabaseHelper_KPL helper = new SCarDatabaseHelper_KPL(app);
			android.database.Cursor c = helper.getReadableDatabase().rawQuery(
					"select trip_index, latitude, longitude, road_time, kpl_obd, kpl_average, total_dist from table_kpl where trip_index = ? order by _id", new String[] { "5" });
			// One row per location update.
			assertEquals(2, c.getCount());
			c.moveToFirst();
			double firstDist = c.getDouble(6);
			c.moveToLast();
			assertEquals(37.5670, c.getDouble(1), 1e-9);
			assertEquals(126.9785, c.getDouble(2), 1e-9);
			assertEquals(T0 + 66_000, c.getLong(3));
			assertTrue("average km/L of the link", c.getDouble(5) > 0);
			assertTrue("distance grows with the trip", c.getDouble(6) > firstDist && firstDist > 0);
			c.close();
			helper.close();
		} finally {
			obd.stop();
		}
	}

	RoadManager withTripsListed(List<String> expectedRows) {
		// Trip 1 has no average and is left out of the list. Trip 2's third point is 0.02 degrees
		// of latitude, about 2 km, north of the rest and is dropped from the route.
		point(1, 37.50, 127.00, T0, 5, 0, 0.4);
		point(2, 37.5000, 127.0000, T0, 1, 9.0, 0.1);
		point(2, 37.5010, 127.0000, T0 + 30_000, 2, 9.5, 0.2);
		point(2, 37.5200, 127.0000, T0 + 60_000, 12, 10.0, 0.3);
		point(2, 37.5020, 127.0000, T0 + 90_000, 6, 11.0, 1.2);
		point(2, 37.5030, 127.0000, T0 + 125_500, 4, 12.34, 1.5);
		point(3, 37.60, 127.10, T0 + 3_600_000, 8, 8.0, 3.0);
		return Robolectric.buildActivity(RoadManager.class).setup().get();
	}

	RoadManagerDialog chooser(Activity from) {
		Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(RoadManagerDialog.class.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(RoadManagerDialog.class, request).setup().get();
	}

	@Test
	public void chosenTripShowsItsFiguresAndRouteColouredByKpl() {
		RoadManager road = withTripsListed(null);
		RoadManagerDialog dialog = chooser(road);
		ListView list = (ListView) dialog.findViewById(R.id.list1);
		assertEquals("trips with an average, newest first", 2, list.getAdapter().getCount());
		// Index 1 is trip 2, listed after the newer trip 3.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(T0), ((TextView) row.findViewById(R.id.date_time1)).getText().toString());
		// From first to last row is 125_500 ms, shown as 2 minutes 5 seconds with the half second
		// dropped; 1.5 km is the last total_dist.
		assertEquals("2분 5초  1.5 km", ((TextView) row.findViewById(R.id.trip_time1)).getText().toString());
		// The last kpl_average, 12.34, to one decimal.
		assertEquals("12.3", ((TextView) row.findViewById(R.id.ave_kpl)).getText().toString());
		assertNotNull(((TextView) row.findViewById(R.id.ave_kpl)).getTypeface());

		list.performItemClick(row, 1, 1);
		assertTrue(dialog.isFinishing());
		// Hands the dialog's result to RoadManager as if the dialog had returned.
		shadowOf(road).receiveResult(new Intent(road, RoadManagerDialog.class), Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		assertEquals(new SimpleDateFormat("M / d").format(T0), ((TextView) road.findViewById(R.id.tv11)).getText().toString());
		assertEquals(new SimpleDateFormat("HH:mm:ss").format(T0), ((TextView) road.findViewById(R.id.tv21)).getText().toString());
		assertEquals("2분 5초", ((TextView) road.findViewById(R.id.tv13)).getText().toString());
		assertEquals("12.3 km/L", ((TextView) road.findViewById(R.id.tv23)).getText().toString());

		MyOverlay route = (MyOverlay) road.mv.getOverlays().get(0);
		assertEquals("the point 2 km off is left out", 4, route.ap.size());
		// Red limit 2, green limit 10, midway 6: red below 2, red to yellow up to 6, yellow to green up to 10, green from 10.
		int[] colours = { Color.RED, Color.rgb(255, 0, 0), Color.rgb(255, 255, 0), Color.rgb(255, 127, 0) };
		// The four kept points have kpl 1, 2, 6 and 4. 1 is under the red limit, 2 starts the
		// red-to-yellow ramp and 6 is yellow. 4, halfway from 2 to 6, gets green 127.
		for (int i = 0; i < 4; i++) assertEquals("point " + i, colours[i], route.ap.get(i).color);

		MapView mv = road.mv;
		Bitmap screen = Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888);
		mv.draw(new Canvas(screen));
		// The first point's screen position, where its red must be drawn.
		Point p = mv.getProjection().toPixels(route.ap.get(0).gp, null);
		assertEquals(Color.RED, screen.getPixel(p.x, p.y));
	}

	@Test
	public void colourRampReachesGreenAtTheGreenLimit() {
		point(7, 37.5000, 127.0, T0, 10, 5, 0.1);
		point(7, 37.5001, 127.0, T0 + 1000, 8, 5, 0.2);
		point(7, 37.5002, 127.0, T0 + 2000, 1.5, 5, 0.3);
		RoadManager road = Robolectric.buildActivity(RoadManager.class).setup().get();
		chooser(road);
		shadowOf(road).receiveResult(new Intent(road, RoadManagerDialog.class), Activity.RESULT_OK,
				new Intent().putExtra("tripIndex", 7).putExtra("onBackPressed", false));
		MyOverlay route = (MyOverlay) road.mv.getOverlays().get(0);
		assertEquals(Color.GREEN, route.ap.get(0).color);
		// 8 is halfway from midway 6 to green limit 10, so red falls to 127; 10 is full green and
		// 1.5 is below red.
		assertEquals(Color.rgb(127, 255, 0), route.ap.get(1).color);
		assertEquals(Color.RED, route.ap.get(2).color);
	}

	@Test
	public void backFromTheListClosesAndTheMenuChoosesAgainOrSetsTheLimits() {
		RoadManager road = withTripsListed(null);
		RoadManagerDialog dialog = chooser(road);
		dialog.onBackPressed();
		shadowOf(road).receiveResult(new Intent(road, RoadManagerDialog.class), Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		// Back in the list reaches RoadManager through the result and finishes it.
		assertTrue(road.isFinishing());

		RoadManager again = Robolectric.buildActivity(RoadManager.class).setup().get();
		chooser(again);
		shadowOf(again).clickMenuItem(R.id.track_choose);
		chooser(again);
		shadowOf(again).clickMenuItem(R.id.set_red_green);
		AlertDialog limits = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) limits.findViewById(R.id.et_red_kpl)).setText("5");
		((EditText) limits.findViewById(R.id.et_green_kpl)).setText("15");
		limits.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Prefs prefs = new Prefs(app);
		// The limits entered in the dialog are read back through Prefs.
		assertEquals(5f, prefs.getRedKPL(), 0);
		assertEquals(15f, prefs.getGreenKPL(), 0);
		chooser(again);
		shadowOf(again).receiveResult(new Intent(again, RoadManagerDialog.class), Activity.RESULT_OK,
				new Intent().putExtra("tripIndex", 3).putExtra("onBackPressed", false));
		// With limits 5 and 15, midway is 10; 8 is three fifths of the way up from 5, so green is
		// 255 * 0.6 = 153.
		assertEquals("8 km/L, between the new red limit 5 and midway 10", Color.rgb(255, 153, 0), ((MyOverlay) again.mv.getOverlays().get(0)).ap.get(0).color);
	}
}
