/*
 * Three HTTP paths, each giving back text or null on failure. connectToService posts JSON to
 * Global.SERVICE_URL + path through HttpClient. connectToGMap GETs any full URL through
 * HttpURLConnection and returns error bodies as text, not null.
 */
package com.apps.foundry.tempo.component;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HTTP access to the news service and to the outside services. Each call returns the reply text,
 * or null when there was no reply.
 */
public class Service {

	/**
	 * Posts the JSON text to the news service at Global.SERVICE_URL + path, e.g. "/news/".
	 */
	public static String connectToService(String path, String jsonBody) {
		HttpPost post = new HttpPost(Global.SERVICE_URL + path);
		try {
			// A body that cannot be built returns null without sending anything.
			StringEntity entity = new StringEntity(jsonBody, "UTF-8");
			entity.setContentType("application/json");
			post.setEntity(entity);
		} catch (Exception e) {
			return null;
		}
		return execute(post);
	}

	/**
	 * Gets a whole URL, such as the geocoder's or the Graph profile. It goes through
	 * HttpURLConnection: on this host HttpClient's SSL classes clash with android-all's older copies
	 * of them, so HttpClient cannot reach an https URL.
	 */
	public static String connectToGMap(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// At status 400 or above the error body is read instead, so the caller gets text
			// either way; a missing stream gives "".
			try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				return in == null ? "" : new String(in.readAllBytes(), "UTF-8");
			}
		} catch (Exception e) {
			Util.log("Service: " + url + " " + e);
			return null;
		}
	}

	private static String execute(HttpUriRequest request) {
		// A new client per call, whose connections are shut down in finally even when execute
		// throws.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			return Util.httpResponseHelper(response);
		} catch (Exception e) {
			Util.log("Service: " + request.getURI() + " " + e);
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
