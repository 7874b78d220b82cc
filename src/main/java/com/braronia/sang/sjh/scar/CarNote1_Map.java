/*
 * Shows a map centred on the device position and marks gas stations found near it. When the
 * location overlay gets its first fix, FixRun reverse-geocodes the position to an address line,
 * asks a web local-search service for stations near that address, parses the JSON reply into
 * LocData records and adds them as markers on the UI thread. A handler shows a spinner dialog when
 * the screen opens and removes it once the search call returns. Location and compass updates run
 * only between onResume and onPause.
 */
package com.braronia.sang.sjh.scar;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

//내 위치 구글 맵 적용해서 표시하는 소스
public class CarNote1_Map extends MapActivity
{

	private static final String TAG = "My Tag Scar4";
	private static final boolean D = true;
	MapView mapView;
	MapController mControl;
	MyLocationOverlay2 mLocation;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		// The message is queued, so the dialog appears after onCreate finishes; FixRun later sends
		// the matching removal.
		handler.sendEmptyMessage(MAP_GET_CURRENT_POSITION);
		//	지도 뷰 생성
		mapView = (MapView)findViewById(R.id.mapview);
		//	지도에 포커스를 줌
		mControl = mapView.getController();
		//  확대레벨 지정
		mControl.setZoom(16);
		//	확대, 축소 가능한 줌컨트롤러를 보여줌
		mapView.setBuiltInZoomControls(true);
		
		//	현재 위치 표시 해주는 오버레이
		mLocation = new MyLocationOverlay2(this, mapView);
		
		List <Overlay> overlays = mapView.getOverlays();
		overlays.add(mLocation);		
		
		//	위치를 고정 시키고 여기서는 FixRun 을 이용하여
		//	현재 위치로 포커스를 바로 줌
		mLocation.runOnFirstFix(new FixRun());
		
	}

	public class FixRun implements Runnable
	{
		@Override
		public void run()
		{
			//	현재 위치
			GeoPoint currentGeo = mLocation.getMyLocation();
			//	현재 위치 근처 주유소 검색
			nearSearchAndMarking(currentGeo);
			
			// Sent through the handler because this runs off the UI thread; the handler was
			// created with the activity on the main thread, so the dialog is removed there. It is
			// reached even when the search returned early for lack of an address or a reply.
			handler.sendEmptyMessage(MAP_REMOVE_DIALOG);			
			//	현재 위치로 포커스 이동			
			mControl.animateTo(currentGeo);
		}
		
	}

	//	터치 오버레이를 이용하여 마커를 표시하는 함수
	public void nearSearchAndMarking(GeoPoint currentGeo)
	{
		Drawable drawable = getResources().getDrawable(R.drawable.mapmark_sk);
		int offsetDp = 15;
		Resources r = getResources();
		// 15 dp becomes pixels for this screen; at a density of 2.0 that is 30 pixels.
		int offsetPixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offsetDp, r.getDisplayMetrics());

		//	터치 가능한 이미지 오버레이 생성
		MyItemizedOverlay itemizedoverlay = new MyItemizedOverlay(drawable, mapView, offsetPixel);
		itemizedoverlay.mPopulate();
		
		// E6 values are micro-degrees: 37500000 becomes 37.5 degrees.
		double myGeoLat = (currentGeo.getLatitudeE6() / 1.0E6);
		double myGeoLon = (currentGeo.getLongitudeE6() / 1.0E6);
		
		Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.KOREA);
		List<Address> geocodeResults = null;
		try
		{			
			// Only the best match is asked for; its first address line is the place text sent as
			// the search's near parameter.
			geocodeResults = geocoder.getFromLocation(myGeoLat, myGeoLon, 1);
		} catch (IOException e)
		{			
			e.printStackTrace();
		}		
		// No address for this fix (or no geocoder): there is nothing to search near.
		if (geocodeResults == null || geocodeResults.isEmpty())
			return;
		String currentLoc = geocodeResults.get(0).getAddressLine(0);		
		if(D) Log.d(TAG, "currentLoc = " + currentLoc);

		//	구글 로컬 서비스에 보낼 검색 파라미터를 만든다.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The query asks for the word for gas station near that address, with JSON output in
		// UTF-8.
		params.add(new BasicNameValuePair("near", currentLoc));
		params.add(new BasicNameValuePair("q", "주유소"));
		params.add(new BasicNameValuePair("radius", "2.485484768"));
		params.add(new BasicNameValuePair("output", "json"));
		params.add(new BasicNameValuePair("mrt", "yp"));
		params.add(new BasicNameValuePair("oe", "utf-8"));

		// Opening the stream blocks this worker thread until the server answers; any failure is
		// logged and leaves is null.
		InputStream is = null;
		try
		{			
			is = URIUtils.createURI("http", "maps.google.co.kr", -1, "",
					URLEncodedUtils.format(params, "UTF-8"), null)
					.toURL().openStream();	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// No answer, as with no network: no stations to mark.
		if (is == null)
			return;
			
		//	받은 스트림을 TextBuffer 형식으로 변경시켜준다.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		// Every line of the response is kept, with "&nbsp" replaced by a space and a newline
		// restored after each line.
		StringBuilder sb = new StringBuilder();
			
		String str = null;
		try
		{
			while((str = br.readLine()) != null)
			{
				str = str.replace("&nbsp", " ");
				sb.append(str);
				sb.append("\n");
			}
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closing the reader also closes the network stream under it.
			try { br.close(); } catch (IOException e) {}
		}
		//	현재 String 에서 필요 없은 부분 9개의 캐릭터 제거
		sb.delete(0, 9);
		
		//	검색 결과를 Json 형식으로 파싱하고 그 자료를 이미지 오버레이로 표시한다.
		ArrayList<LocData> gpArr = parsingJson(sb.toString());    
		// A reply under nine characters leaves the buffer empty after the delete; empty or
		// malformed text makes parsingJson return an empty list, so no markers are added.
		for(LocData data : gpArr)
		{
			// Each station becomes one item titled with its name, with the sxph text as its
			// snippet.
			OverlayItem overlayItem = new OverlayItem(data.getGeopoint(), data.getName(), data.getSnippet());
			if(D) Log.d(TAG, data.getName() + " " + data.getSnippet());
			itemizedoverlay.addOverlay(overlayItem);
		}
		
		//	등록된 오버레이 객체를 mapview 에 적용하여 마커를 표시한다.
		// This runs on the first fix's thread: the map's overlays change on the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				List<Overlay> overlays = mapView.getOverlays();
				overlays.add(itemizedoverlay);
			}
		});
		
	}
	//google local search Json parser
	public ArrayList<LocData>  parsingJson(String str)
	{
		ArrayList<LocData> gpArr = new ArrayList<LocData>();
		try
		{
			// The reply must be an object holding overlays.markers, each marker with name, sxph
			// and latlng.lat/lng. A missing key throws JSONException, which ends the loop and
			// returns the stations read so far.
			JSONObject parser = new JSONObject(str);
			JSONObject olays = parser.getJSONObject("overlays");
			JSONArray markers = olays.getJSONArray("markers");
			
			for(int i = 0; i < markers.length(); i++)
			{
				LocData ldata = new LocData();			
				
				JSONObject marker = markers.getJSONObject(i);
				ldata.setName(marker.getString("name"));
				ldata.setSnippet(marker.getString("sxph"));				
				
				JSONObject latlng = marker.getJSONObject("latlng");
				// Degrees are scaled to micro-degrees and truncated: 37.5 becomes 37500000.
				ldata.setGeopoint(
						new GeoPoint(
						(int)(latlng.getDouble("lat") * 1E6), 
						(int)(latlng.getDouble("lng") * 1E6)
						));
				gpArr.add(ldata);
				if(D) Log.d(TAG, "name : " + marker.getString("name") + ", sxph : " + marker.getString("sxph") 
				+ "latlng : " + latlng.getDouble("lat") + " " + latlng.getDouble("lng")
				);
			}
		}
		catch (JSONException e)
		{			
			e.printStackTrace();
		}
		   
		return gpArr;
	}
	
	//google local search KML(Xml) parser
	public ArrayList<LocData> parsingXml(String str)
	{
		ArrayList<LocData> gpArr = new ArrayList<LocData>();
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(str));
			
			int eventType = xpp.getEventType();
			//	Placemark 태그 안에 있는지 여부
			boolean flag = false;
			LocData ldata = null;
			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				switch(eventType)
				{
					case XmlPullParser.START_TAG:
						String tag = xpp.getName();
						if(tag.equalsIgnoreCase("Placemark"))
						{
							flag = true;
							ldata = new LocData();
						}
						// xpp.next() moves onto the element's content, and only a TEXT event is
						// read, so an empty element is skipped.
						if(flag && tag.equalsIgnoreCase("name") && xpp.next() == XmlPullParser.TEXT)
						{
							ldata.setName(xpp.getText());
						}
						if(flag && tag.equalsIgnoreCase("Snippet") && xpp.next() == XmlPullParser.TEXT)
						{
							ldata.setSnippet(xpp.getText().replace("<br/>", "\n"));
						}
						if(flag && tag.equalsIgnoreCase("coordinates") && xpp.next() == XmlPullParser.TEXT)
						{
							//	"경도,위도" 형식
							String latlon = xpp.getText();
							// Positions are fixed: characters 0 to 9 are read as longitude and 11
							// to 19 as latitude, so a shorter string throws and ends parsing with
							// the places gathered so far.
							double lon = Double.parseDouble(latlon.substring(0, 10));
							double lat = Double.parseDouble(latlon.substring(11, 20));
							ldata.setGeopoint(new GeoPoint((int)(1E6 * lat), (int)(1E6 * lon)));
							// A place is added only once its coordinates are read, so a Placemark
							// without them is dropped.
							gpArr.add(ldata);
						}
						break;
						
					case XmlPullParser.END_TAG:
						if(xpp.getName().equalsIgnoreCase("Placemark"))
						{
							flag = false;
						}
						break;
				}
				eventType = xpp.next();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return gpArr;
	}
	
	/**
	 * Plain holder filled by the parsers and read when building map items.
	 */
	class LocData
	{
		private GeoPoint geopoint;
		private String name;
		private String snippet;		
		
		public GeoPoint getGeopoint() { return geopoint; }
		public String getName() { return name; }
		public String getSnippet() { return snippet; }
		
		public void setGeopoint(GeoPoint geopoint) { this.geopoint = geopoint; }
		public void setName(String name) {this.name = name;	}
		public void setSnippet(String snippet) { this.snippet = snippet; }
	}
	
	class MyLocationOverlay2 extends MyLocationOverlay
	{

		public MyLocationOverlay2(Context context, MapView mv)
		{
			super(context, mv);
		}
		
		protected boolean dispatchTap()
		{
			// Overrides MyLocationOverlay's dispatchTap() to show a toast
			Toast.makeText(CarNote1_Map.this, "현재 위치입니다", Toast.LENGTH_SHORT).show();
		    return false;
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// mLocation is set in onCreate, which runs before this; enabling here and disabling in
		// onPause keeps the location and compass listeners off while the screen is hidden.
		mLocation.enableMyLocation();
		mLocation.enableCompass();
	}

	@Override
	public void onPause() {
		super.onPause();
		mLocation.disableMyLocation();
		mLocation.disableCompass();					
	}

	@Override
	protected boolean isRouteDisplayed() { 
		return false; 
	}
	
	static final int MAP_REMOVE_DIALOG = 1;
	static final int MAP_GET_CURRENT_POSITION = 0;
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case MAP_GET_CURRENT_POSITION:
					// showDialog builds the dialog through onCreateDialog on first use.
					showDialog(Progress_Dialog1);
					break;
					
				case MAP_REMOVE_DIALOG:
					// removeDialog also discards the dialog, so a later showDialog builds a fresh
					// one.
					removeDialog(Progress_Dialog1);
					break;
			}
		};
	};
	
	private static final int Progress_Dialog1 = 0;
	
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
			case Progress_Dialog1:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setTitle("검색 중 : ");
				pd.setMessage("가까운 주유소");
				//	원형
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setIndeterminate(false);
				// Cancelable, so back dismisses the spinner while the search keeps running.
				pd.setCancelable(true);
				dialog = pd;
				break;
		}
		return dialog;
	}

	@Override
	public void onBackPressed() {
		finish();
		// Back returns to CarNote1 through a new intent with a slide from the left instead of the
		// default back behaviour.
		startActivity(new Intent(CarNote1_Map.this,CarNote1.class));	
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
