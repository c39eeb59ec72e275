/*
 * Image view that keeps the JSON item it shows, so a click handler can get the item back from the
 * view.
 */
package com.apps.foundry.tempo.element;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * Image view of the photo strip that carries the photo item it shows.
 */
public class PhotoImageView extends ImageView
{
	/**
	 * Null until setData.
	 */
	private JSONObject _data;

	public PhotoImageView(Context context)
	{
		super(context);
	}

	public PhotoImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setData(JSONObject data)
	{
		_data = data;
	}

	public JSONObject getData()
	{
		return _data;
	}
}
