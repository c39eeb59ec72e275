/*
 * Stand-in for the CWAC cache library's SimpleWebImageCache: images by URL, looked up in memory,
 * then on disk (one file per URL, named by the URL's SHA-1, in <cacheRoot>/web-images), else
 * downloaded on a background thread. The bus is only kept for its owner (getBus()).
 */
package com.commonsware.cwac.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SimpleWebImageCache<B, M> extends CacheBase<String, Drawable>
{
	/** Told on the download thread once the image is in the cache; failures are not reported. */
	public interface ImageListener
	{
		void onImageReady(String url, Drawable image);
	}

	private static final String TAG           = "SimpleWebImageCache";
	private static final int    MAX_REDIRECTS = 5;
	private static final int    TIMEOUT_MS    = 15000;

	private final B                                _bus;
	private final File                             _folder;
	private final Map<String, List<ImageListener>> _pending = new HashMap<String, List<ImageListener>>();
	private final ExecutorService                  _executor;

	public SimpleWebImageCache(File cacheRoot, CacheBase.DiskCachePolicy policy, int maxSize, B bus)
	{
		super(cacheRoot, policy, maxSize);

		_bus    = bus;
		_folder = new File(cacheRoot, "web-images");
		_folder.mkdirs();
		cleanDisk(_folder);

		_executor = Executors.newFixedThreadPool(3, new ThreadFactory()
		{
			public Thread newThread(Runnable runnable)
			{
				Thread thread = new Thread(runnable, TAG);
				thread.setDaemon(true);
				return(thread);
			}
		});
	}

	public B getBus()
	{
		return(_bus);
	}

	/** The file the image for url is (or would be) stored in. */
	public File getFile(String url)
	{
		return(new File(_folder, hash(url)));
	}

	/** The image from memory, else from disk (unless the policy ejects the file); null if neither has it. */
	@Override
	public Drawable get(String url)
	{
		Drawable image = super.get(url);
		if(image != null)return(image);

		File file = getFile(url);
		if(!file.isFile())return(null);
		if(isEjected(file))
		{
			file.delete();
			return(null);
		}

		image = decode(BitmapFactory.decodeFile(file.getAbsolutePath()));
		if(image != null)put(url, image);
		return(image);
	}

	/**
	 * Tells the listener at once (on this thread) when the image is cached; otherwise downloads it
	 * in the background, once per URL however many listeners wait, and tells them when it is ready.
	 */
	public void fetch(final String url, ImageListener listener)
	{
		Drawable image = get(url);
		if(image != null)
		{
			if(listener != null)listener.onImageReady(url, image);
			return;
		}

		synchronized(_pending)
		{
			List<ImageListener> listeners = _pending.get(url);
			if(listeners != null)
			{
				if(listener != null)listeners.add(listener);
				return;
			}
			listeners = new ArrayList<ImageListener>();
			if(listener != null)listeners.add(listener);
			_pending.put(url, listeners);
		}

		_executor.execute(new Runnable()
		{
			public void run()
			{
				Drawable image = null;
				try
				{
					image = download(url);
				}
				catch(IOException e)
				{
					Log.w(TAG, "download failed: " + url + ": " + e);
				}
				catch(RuntimeException e)
				{
					Log.w(TAG, "download failed: " + url, e);
				}

				List<ImageListener> listeners;
				synchronized(_pending)
				{
					listeners = _pending.remove(url);
				}
				if(image == null || listeners == null)return;
				for(ImageListener waiting : listeners)
				{
					waiting.onImageReady(url, image);
				}
			}
		});
	}

	private Drawable download(String url) throws IOException
	{
		byte[] bytes = readUrl(url);
		File   file  = getFile(url);
		File   temp  = new File(_folder, file.getName() + ".part");

		OutputStream out = new FileOutputStream(temp);
		try
		{
			out.write(bytes);
		}
		finally
		{
			out.close();
		}

		Drawable image = decode(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
		if(image == null)
		{
			temp.delete();
			throw new IOException("not an image");
		}
		if(!temp.renameTo(file))
		{
			temp.delete();
		}
		put(url, image);
		return(image);
	}

	/** GET with redirects followed by hand, since HttpURLConnection will not change protocol. */
	private static byte[] readUrl(String address) throws IOException
	{
		URL url = new URL(address);
		for(int redirects=0;;redirects++)
		{
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setInstanceFollowRedirects(false);
			try
			{
				int code = connection.getResponseCode();
				if(code >= 300 && code < 400 && code != HttpURLConnection.HTTP_NOT_MODIFIED)
				{
					String location = connection.getHeaderField("Location");
					if(location == null || redirects >= MAX_REDIRECTS)throw new IOException("bad redirect from " + url);
					url = new URL(url, location);
					continue;
				}
				if(code != HttpURLConnection.HTTP_OK)throw new IOException("HTTP " + code + " from " + url);

				InputStream in = connection.getInputStream();
				try
				{
					return(in.readAllBytes());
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

	@SuppressWarnings("deprecation")
	private static Drawable decode(Bitmap bitmap)
	{
		return(bitmap == null ? null : new BitmapDrawable(bitmap));
	}

	private static String hash(String url)
	{
		try
		{
			byte[]        digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
			StringBuilder name   = new StringBuilder();
			for(byte b : digest)
			{
				name.append(String.format("%02x", b & 0xff));
			}
			return(name.toString());
		}
		catch(NoSuchAlgorithmException e)
		{
			return(Integer.toHexString(url.hashCode()));
		}
		catch(java.io.UnsupportedEncodingException e)
		{
			return(Integer.toHexString(url.hashCode()));
		}
	}
}
