/* Stand-in for the Facebook Android SDK's Util: parses a Graph API response. */
package com.apps.foundry.tempo.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util
{
	private Util()
	{
	}

	/** Parses the response; an "error" member (an object with "message", or a string) becomes a FacebookError. */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError
	{
		// Bare true or false bodies are not handled here, unlike the SDK's parseJson, which treats
		// false as a failed request.
		JSONObject json = new JSONObject(response);
		if(json.has("error"))
		{
			JSONObject error = json.optJSONObject("error");
			String message = (error != null ? error.optString("message", "unknown error") : json.optString("error"));
			throw new FacebookError(message);
		}
		return(json);
	}
}
