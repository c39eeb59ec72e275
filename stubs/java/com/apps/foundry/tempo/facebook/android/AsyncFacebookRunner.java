/* Stand-in for the Facebook Android SDK's AsyncFacebookRunner: Graph API GET requests on a new thread. */
package com.apps.foundry.tempo.facebook.android;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AsyncFacebookRunner
{
	public static final String GRAPH_BASE_URL = "https://graph.facebook.com/";

	private final Facebook _facebook;

	public interface RequestListener
	{
		/** Called on the request thread with the response body. */
		void onComplete(String response);

		void onIOException(IOException e);

		void onFacebookError(FacebookError e);
	}

	public AsyncFacebookRunner(Facebook facebook)
	{
		_facebook = facebook;
	}

	/** GETs GRAPH_BASE_URL + graphPath with the access token; error bodies are passed on too. */
	public void request(final String graphPath, final RequestListener listener)
	{
		new Thread("AsyncFacebookRunner")
		{
			@Override
			public void run()
			{
				try
				{
					String response = get(graphUrl(graphPath));
					if(listener != null)listener.onComplete(response);
				}
				catch(IOException e)
				{
					if(listener != null)listener.onIOException(e);
				}
			}
		}.start();
	}

	private String graphUrl(String graphPath) throws IOException
	{
		String path  = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		// The token goes out even after its expiry has passed, and as an empty value when null;
		// the SDK's request adds it only when isSessionValid() is true.
		String token = _facebook.getAccessToken();
		return(GRAPH_BASE_URL + path + "?access_token=" + (token == null ? "" : URLEncoder.encode(token, "UTF-8")));
	}

	private static String get(String address) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try
		{
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int         code = connection.getResponseCode();
			InputStream in   = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if(in == null)throw new IOException("HTTP " + code + " with no body");
			try
			{
				return(new String(in.readAllBytes(), "UTF-8"));
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
