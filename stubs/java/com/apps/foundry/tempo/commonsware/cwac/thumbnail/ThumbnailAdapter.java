/*
 * Stand-in for the CWAC thumbnail library's ThumbnailAdapter: wraps a ListAdapter and, in each row
 * it returns, fills the ImageViews with the given ids from the image cache. The URL is the
 * ImageView's tag (a String; other or empty tags are skipped). A cached image is set at once;
 * otherwise it is downloaded and set on the UI thread if the view's tag still holds that URL.
 */
package com.apps.foundry.tempo.commonsware.cwac.thumbnail;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.commonsware.cwac.cache.SimpleWebImageCache;

public class ThumbnailAdapter extends BaseAdapter
{
	private final Activity                                            _host;
	private final ListAdapter                                         _wrapped;
	private final SimpleWebImageCache<ThumbnailBus, ThumbnailMessage> _cache;
	private final int[]                                               _imageIds;

	public ThumbnailAdapter(Activity host, ListAdapter wrapped, SimpleWebImageCache<ThumbnailBus, ThumbnailMessage> cache, int[] imageIds)
	{
		_host     = host;
		_wrapped  = wrapped;
		_cache    = cache;
		_imageIds = imageIds;

		// Changes announced by the wrapped adapter reach the list through this one.
		_wrapped.registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated()
			{
				notifyDataSetInvalidated();
			}
		});
	}

	public ListAdapter getWrappedAdapter()
	{
		return(_wrapped);
	}

	public int getCount()
	{
		return(_wrapped.getCount());
	}

	public Object getItem(int position)
	{
		return(_wrapped.getItem(position));
	}

	public long getItemId(int position)
	{
		return(_wrapped.getItemId(position));
	}

	@Override
	public boolean hasStableIds()
	{
		return(_wrapped.hasStableIds());
	}

	@Override
	public int getViewTypeCount()
	{
		return(_wrapped.getViewTypeCount());
	}

	@Override
	public int getItemViewType(int position)
	{
		return(_wrapped.getItemViewType(position));
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return(_wrapped.areAllItemsEnabled());
	}

	@Override
	public boolean isEnabled(int position)
	{
		return(_wrapped.isEnabled(position));
	}

	@Override
	public boolean isEmpty()
	{
		return(_wrapped.isEmpty());
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = _wrapped.getView(position, convertView, parent);
		if(row == null || _imageIds == null || _cache == null)return(row);

		for(int id : _imageIds)
		{
			View view = row.findViewById(id);
			if(view instanceof ImageView)fill((ImageView) view);
		}
		return(row);
	}

	private void fill(final ImageView view)
	{
		Object tag = view.getTag();
		if(!(tag instanceof String) || ((String) tag).length() == 0)return;

		final String url   = (String) tag;
		Drawable     image = _cache.get(url);
		if(image != null)
		{
			view.setImageDrawable(image);
			return;
		}

		_cache.fetch(url, new SimpleWebImageCache.ImageListener()
		{
			public void onImageReady(final String url, final Drawable image)
			{
				_host.runOnUiThread(new Runnable()
				{
					public void run()
					{
						// The row may have been recycled for another URL meanwhile.
						if(!url.equals(view.getTag()))return;
						view.setImageDrawable(image);
						ThumbnailBus bus = _cache.getBus();
						if(bus != null)bus.send(new ThumbnailMessage(url, image));
					}
				});
			}
		});
	}
}
