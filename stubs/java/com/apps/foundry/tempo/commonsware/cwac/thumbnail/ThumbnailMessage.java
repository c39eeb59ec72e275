/* Stand-in for the CWAC thumbnail library's ThumbnailMessage: the notice that the image for a URL is ready. */
package com.apps.foundry.tempo.commonsware.cwac.thumbnail;

import android.graphics.drawable.Drawable;

public class ThumbnailMessage
{
	private final String   _url;
	private final Drawable _image;

	public ThumbnailMessage(String url, Drawable image)
	{
		_url   = url;
		_image = image;
	}

	public String getUrl()
	{
		return(_url);
	}

	public Drawable getImage()
	{
		return(_image);
	}
}
