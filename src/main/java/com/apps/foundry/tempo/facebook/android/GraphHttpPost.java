/*
 * Posts form fields to a URL through HttpURLConnection and reduces the reply to its status line.
 * The body is read and dropped, so callers see only the code and message, and any failure gives
 * null.
 */
package com.apps.foundry.tempo.facebook.android;

import com.apps.foundry.tempo.component.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Form POST to the Graph API. It goes through HttpURLConnection: on this host HttpClient's SSL
 * classes clash with android-all's older copies of them, so HttpClient cannot reach an https URL.
 */
public class GraphHttpPost {

	/**
	 * @return the response's status, its body already read; null when there was none.
	 */
	public HttpResponse send(String url, List<NameValuePair> params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Allowing output makes HttpURLConnection send a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				// UTF-8 form encoding, so the field message with value "a b" is sent as
				// message=a+b.
				new UrlEncodedFormEntity(params, "UTF-8").writeTo(out);
			}
			int code = connection.getResponseCode();
			try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				if (in != null) {
					in.readAllBytes();
				}
			}
			// The returned response has no entity; only getStatusLine carries data.
			return new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, code, connection.getResponseMessage()));
		} catch (Exception e) {
			Util.log("GraphHttpPost: " + e);
			return null;
		}
	}
}
