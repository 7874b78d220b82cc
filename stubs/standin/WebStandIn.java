/*
 * Stand-in for the two web services the app calls, which are gone: map.naver.com's region
 * weather (BackgroundService.readJson) and maps.google.co.kr's local search
 * (CarNote1_Map.nearSearchAndMarking). It answers both, in the shapes the app parses, from the
 * values its caller starts it with. stubs/hosts points both host names at 127.0.0.1.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebStandIn {
	private final HttpServer server;
	private volatile String weatherText;
	private volatile double temperature;
	private final JSONArray markers = new JSONArray();

	/** Listens on 127.0.0.1:80 with the weather it reports and no stations yet. */
	public WebStandIn(String weatherText, double temperature) throws IOException {
		this.weatherText = weatherText;
		this.temperature = temperature;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/common2/getRegionByPosition.nhn", exchange -> {
			String body;
			try {
				JSONObject weather = new JSONObject().put("weatherText", this.weatherText).put("temperature", this.temperature);
				body = new JSONObject().put("result", new JSONObject().put("weather", weather)).toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}
			send(exchange, body);
		});
		server.createContext("/", exchange -> {
			String body;
			try {
				body = "while(1);" + new JSONObject().put("overlays", new JSONObject().put("markers", markers)).toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}
			send(exchange, body);
		});
		server.start();
	}

	/** A station the local search finds. */
	public synchronized void addStation(String name, String phone, double lat, double lng) throws JSONException {
		markers.put(new JSONObject().put("name", name).put("sxph", phone)
				.put("latlng", new JSONObject().put("lat", lat).put("lng", lng)));
	}

	private static void send(com.sun.net.httpserver.HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
