package com.apps.foundry.tempo.facebook.android;

import com.apps.foundry.tempo.component.Util;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Form POST to the Graph API.
 */
public class GraphHttpPost {

	/**
	 * @return the response, its body already read; null when there was none.
	 */
	public HttpResponse send(String url, List<NameValuePair> params) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(post);
			EntityUtils.consume(response.getEntity());
			return response;
		} catch (Exception e) {
			Util.log("GraphHttpPost: " + e);
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
