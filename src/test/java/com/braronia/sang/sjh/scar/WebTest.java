package com.braronia.sang.sjh.scar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.WebStandIn;

/** What the app asks the web for: the weather on the main screen and the gas stations nearby. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlarmTest.KnownAddress.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebTest {
	/**
	 * The test application: its LocationManager takes the simulated fixes, and its shadow routes
	 * the service binding.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	WebStandIn web;

	@After
	public void tearDown() throws Exception {
		// Guarded because a test may end, or fail, before it starts a server; stop returns only
		// once the port is free again.
		if (web != null) web.stop();
	}

	/**
	 * Delivers one GPS fix at lat, lng to every listener registered with the application's
	 * LocationManager.
	 */
	void locate(double lat, double lng) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// Runs the main looper through 6 seconds of simulated time, so that work posted in answer
		// to the fix runs before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
	}

	/**
	 * Creates the service and delivers one start command (flags 0, start id 1), returning the live
	 * instance so a test can read its fields and later end it with onDestroy.
	 */
	BackgroundService service() {
		return Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1).get();
	}

	@Test
	public void weatherOfEachFixShowsOnTheMainScreensNextFrame() throws Exception {
		web = new WebStandIn();
		// The fix below (37.5663, 126.9779) lies about half a kilometre from the second region and
		// far from the first, so the nearest-region answer is "비" at 12.5 degrees.
		web.addRegion(35.1796, 129.0756, "맑음", 3);
		web.addRegion(37.5700, 126.9800, "비", 12.5);
		BackgroundService service = service();
		// Hands this instance's binder to any bind request for BackgroundService, so MainActivity
		// reads the same service whose weather was fetched.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), service.onBind(null));
		locate(37.5663, 126.9779);
		// 4 is the icon index the test expects for "비".
		Obd.until(() -> service.weatherResIndex == 4);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Frames.draw renders one frame of the surface view's thread into a 600 x 1000 bitmap; the
		// callback clears that thread's runFlag.
		Bitmap screen = Frames.draw(main.csv.mThread, 600, 1000, () -> main.csv.mThread.runFlag = false);
		assertEquals("12.5℃", main.temp);
		android.graphics.RectF r = main.csv.mThread.weatherRect;
		// The pixel checked sits on weatherRect's centre column, one eighth of its height below
		// its top, with alpha masked off so only the RGB value is compared.
		assertEquals("rain icon", 0x3498DB, screen.getPixel((int) r.centerX(), (int) (r.top + r.height() / 8)) & 0xFFFFFF);
		// Nothing else destroys the service started in service().
		service.onDestroy();
	}

	@Test
	public void weatherTextPicksTheIconNightOffsetForClearAndCloudyOnly() throws Exception {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The expected icon depends on the wall-clock hour: from 19:00 through 05:59, clear and
		// the two cloudy texts shift by 6 (clear 0 becomes 6, mostly cloudy 2 becomes 8), while
		// the other four keep 3, 5, 3 and 4.
		int night = (hour > 18 || hour < 6) ? 6 : 0;
		String[] texts = { "구름많음", "흐림", "맑음", "눈", "구름조금", "안개", "소나기" };
		int[] icons = { 2 + night, 3, night, 5, 1 + night, 3, 4 };
		web = new WebStandIn();
		// Regions sit 0.01 degrees of latitude apart (about 1.1 km), and fix i lands exactly on
		// region i, so the nearest region is always its own.
		for (int i = 0; i < texts.length; i++)
			web.addRegion(37.5663 + i * 0.01, 126.9779, texts[i], i);
		BackgroundService service = service();
		for (int i = 0; i < texts.length; i++) {
			// Reset so that the wait below ends only once the service writes a new index for this
			// fix.
			service.weatherResIndex = -1;
			locate(37.5663 + i * 0.01, 126.9779);
			Obd.until(() -> service.weatherResIndex != -1);
			// The weather text is the failure message, naming the case that went wrong.
			assertEquals(texts[i], icons[i], service.weatherResIndex);
		}
		service.onDestroy();
	}

	/**
	 * Opens the map and checks that dialog 0 shows before any fix. After one fix it waits for the
	 * second overlay and for dialog 0 to be gone. Callers rely on overlay 1 being the station
	 * overlay.
	 */
	CarNote1_Map mapAfterFirstFix() {
		CarNote1_Map map = Robolectric.buildActivity(CarNote1_Map.class).setup().get();
		assertTrue("searching", shadowOf(map).getDialogById(0).isShowing());
		locate(37.5663, 126.9779);
		Obd.until(() -> map.mapView.getOverlays().size() == 2);
		Obd.until(() -> shadowOf(map).getDialogById(0) == null);
		return map;
	}

	@Test
	public void stationsNearTheFirstFixAreMarkedAndATapNamesOne() throws Exception {
		web = new WebStandIn();
		// Ties AlarmTest.ADDRESS to the fix position, so a search near that address is centred on
		// the fix; the last test shows that without this nothing is marked.
		web.addAddress(AlarmTest.ADDRESS, 37.5663, 126.9779);
		// Only the two nearby stations are expected. The shop at 37.5660 fails the name match, and
		// the station at 35.16, 129.16 lies over 300 km away.
		web.addPlace("SK 세종로주유소", "02-735-0000", 37.5670, 126.9790);
		web.addPlace("광화문 편의점", "02-730-0000", 37.5660, 126.9770);
		web.addPlace("S-OIL 해운대주유소", "051-740-0000", 35.1631, 129.1636);
		web.addPlace("GS칼텍스 광화문주유소", "02-720-0000", 37.5650, 126.9760);
		CarNote1_Map map = mapAfterFirstFix();

		MyItemizedOverlay stations = (MyItemizedOverlay) map.mapView.getOverlays().get(1);
		assertEquals(2, stations.size());
		// The server lists matches in the order the places were added, SK before GS, and the
		// overlay is expected to keep that order.
		assertEquals("GS칼텍스 광화문주유소", stations.getItem(1).getTitle());
		MapView mv = map.mapView;
		// The centre must be the fix, 37.5663 x 1E6; the delta of 1 allows for the latitude being
		// truncated one micro-degree low when converted to an int.
		assertEquals(37566300, mv.getMapCenter().getLatitudeE6(), 1);
		Point p = mv.getProjection().toPixels(stations.getItem(0).getPoint(), null);
		// The tap lands 5 pixels above item 0's point, inside marker bounds that end at the point,
		// as boundCenterBottom sets them; only the ACTION_UP is turned into a tap.
		mv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		// The toast joins the tapped item's title and phone on two lines.
		assertEquals("SK 세종로주유소\n02-735-0000", ShadowToast.getTextOfLatestToast());

		// Back on the map is expected to start CarNote1.
		map.onBackPressed();
		assertEquals(CarNote1.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFixWithNoAddressOrNoAnswerMarksNothingAndTheMapShows() throws Exception {
		// No server is running here, so the search gets no answer; the map must still drop dialog
		// 0 and keep only its first overlay.
		CarNote1_Map noAnswer = Robolectric.buildActivity(CarNote1_Map.class).setup().get();
		locate(37.5663, 126.9779);
		Obd.until(() -> shadowOf(noAnswer).getDialogById(0) == null);
		assertEquals(1, noAnswer.mapView.getOverlays().size());

		web = new WebStandIn();
		CarNote1_Map noAddress = Robolectric.buildActivity(CarNote1_Map.class).setup().get();
		// The server knows no address, and a fix at 0, 0 must likewise leave no station overlay.
		locate(0, 0);
		Obd.until(() -> shadowOf(noAddress).getDialogById(0) == null);
		assertEquals(1, noAddress.mapView.getOverlays().size());
	}

	@Test
	public void anAddressTheSearchDoesNotKnowMarksNothing() throws Exception {
		web = new WebStandIn();
		// A matching place exists but no address was added, so the server finds no centre for near
		// and answers with an empty marker list.
		web.addPlace("SK 세종로주유소", "02-735-0000", 37.5670, 126.9790);
		CarNote1_Map map = mapAfterFirstFix();
		Overlay stations = map.mapView.getOverlays().get(1);
		// The station overlay is still added, but it is empty, and no toast is shown.
		assertEquals(0, ((MyItemizedOverlay) stations).size());
		assertNull(ShadowToast.getLatestToast());
	}
}
