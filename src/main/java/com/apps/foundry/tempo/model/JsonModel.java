/*
 * Sends a request map to the news service as one JSON object and parses the reply into a
 * JSONObject. Service supplies the transport, and null stands for no reply.
 */
package com.apps.foundry.tempo.model;

import android.content.Context;

import com.apps.foundry.tempo.component.Service;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the news service: the request map goes out as a JSON object and the reply comes back
 * parsed.
 */
public class JsonModel {
	/**
	 * Kept but never read.
	 */
	@SuppressWarnings("unused")
	private Context _context;

	public JsonModel(Context context) {
		_context = context;
	}

	/**
	 * @return the parsed reply, or null when the service gave none.
	 */
	public JSONObject loadResponse(String path, Map<String, ?> params) throws JSONException {
		JSONObject request = new JSONObject();
		for (Map.Entry<String, ?> entry : params.entrySet()) {
			Object value = entry.getValue();
			// Text such as an Editable is sent as its text; lists become JSON arrays.
			request.put(entry.getKey(), value instanceof CharSequence ? value.toString() : JSONObject.wrap(value));
		}

		String response = Service.connectToService(path, request.toString());
		if (response == null) {
			return null;
		}
		// A reply that is not a JSON object throws JSONException.
		return new JSONObject(response);
	}
}
