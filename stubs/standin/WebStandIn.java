/*
 * Stand-in for the two web services the app calls, which are gone: map.naver.com's region
 * weather (BackgroundService.readJson) and maps.google.co.kr's local search
 * (CarNote1_Map.nearSearchAndMarking). It answers both, in the shapes the app parses, from the
 * values its caller starts it with. stubs/hosts points both host names at 127.0.0.1.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebStandIn {
	private final ServerSocket server;
	private final Thread accept;
	private final String weatherText;
	private final double temperature;
	private final JSONArray markers = new JSONArray();

	/** Listens on 127.0.0.1:80 with the weather it reports and no stations yet. */
	public WebStandIn(String weatherText, double temperature) throws IOException {
		this.weatherText = weatherText;
		this.temperature = temperature;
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

	/** A station the local search finds. */
	public synchronized void addStation(String name, String phone, double lat, double lng) throws JSONException {
		markers.put(new JSONObject().put("name", name).put("sxph", phone)
				.put("latlng", new JSONObject().put("lat", lat).put("lng", lng)));
	}

	/** The request line's target tells the two services apart: the local search is asked at the root. */
	private synchronized void answer(Socket s) throws IOException, JSONException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		String request = in.readLine();
		for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) { }
		if (request == null) return;
		String body;
		if (request.split(" ")[1].startsWith("/common2/getRegionByPosition.nhn")) {
			JSONObject weather = new JSONObject().put("weatherText", weatherText).put("temperature", temperature);
			body = new JSONObject().put("result", new JSONObject().put("weather", weather)).toString();
		} else {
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
