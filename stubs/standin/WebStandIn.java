/*
 * Stand-in for the two web services the app calls, which are gone: map.naver.com's region
 * weather (BackgroundService.readJson) and maps.google.co.kr's local search
 * (CarNote1_Map.nearSearchAndMarking). It does each one's work from the request, in the shapes
 * the app parses: the weather of the region nearest the position asked, and the places whose
 * name holds the words asked within the radius of the address asked, from the regions, places
 * and addresses its caller gives it. stubs/hosts points both host names at 127.0.0.1.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebStandIn {
	private final ServerSocket server;
	private final Thread accept;
	private final List<JSONObject> regions = new ArrayList<JSONObject>();
	private final List<JSONObject> places = new ArrayList<JSONObject>();
	private final Map<String, double[]> addresses = new HashMap<String, double[]>();

	/** Listens on 127.0.0.1:80, knowing no region, place or address yet. */
	public WebStandIn() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80));
		accept = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					answer(s);
				} catch (IOException | JSONException e) {
					// closed, or a request cut short
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	/** A region whose weather is reported for the positions nearest to it. */
	public synchronized void addRegion(double lat, double lng, String weatherText, double temperature) throws JSONException {
		regions.add(new JSONObject().put("lat", lat).put("lng", lng)
				.put("weather", new JSONObject().put("weatherText", weatherText).put("temperature", temperature)));
	}

	/** A place the local search can find. */
	public synchronized void addPlace(String name, String phone, double lat, double lng) throws JSONException {
		places.add(new JSONObject().put("name", name).put("sxph", phone)
				.put("latlng", new JSONObject().put("lat", lat).put("lng", lng)));
	}

	/** Where an address line lies, as the geocoder gives the line to the app. */
	public synchronized void addAddress(String line, double lat, double lng) {
		addresses.put(line, new double[] { lat, lng });
	}

	/** Metres between two positions on a sphere of the earth's mean radius. */
	private static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
	}

	/** The request line's target tells the two services apart: the local search is asked at the root. */
	private synchronized void answer(Socket s) throws IOException, JSONException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		String request = in.readLine();
		for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) { }
		if (request == null) return;
		String target = request.split(" ")[1];
		Map<String, String> query = new HashMap<String, String>();
		for (NameValuePair p : URLEncodedUtils.parse(target.substring(target.indexOf('?') + 1), StandardCharsets.UTF_8))
			query.put(p.getName(), p.getValue());
		String body;
		if (target.startsWith("/common2/getRegionByPosition.nhn")) {
			double lat = Double.parseDouble(query.get("yPos")), lng = Double.parseDouble(query.get("xPos"));
			JSONObject nearest = null;
			for (JSONObject r : regions)
				if (nearest == null || metres(lat, lng, r.getDouble("lat"), r.getDouble("lng"))
						< metres(lat, lng, nearest.getDouble("lat"), nearest.getDouble("lng")))
					nearest = r;
			body = nearest == null ? "{}" : new JSONObject().put("result", new JSONObject().put("weather", nearest.get("weather"))).toString();
		} else {
			JSONArray markers = new JSONArray();
			double[] near = addresses.get(query.get("near"));
			double radius = Double.parseDouble(query.get("radius")) * 1609.344;
			for (JSONObject p : places) {
				JSONObject at = p.getJSONObject("latlng");
				if (near != null && p.getString("name").contains(query.get("q"))
						&& metres(near[0], near[1], at.getDouble("lat"), at.getDouble("lng")) <= radius)
					markers.put(p);
			}
			body = "while(1);" + new JSONObject().put("overlays", new JSONObject().put("markers", markers)).toString();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		OutputStream out = s.getOutputStream();
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	/** Closes the port; it is free again when this returns. */
	public void stop() throws IOException, InterruptedException {
		server.close();
		accept.join();
	}
}
