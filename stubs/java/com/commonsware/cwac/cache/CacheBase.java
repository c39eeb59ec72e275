/*
 * Stand-in for the CWAC cache library's CacheBase: an in-memory map that drops its least recently
 * used entry beyond maxSize, plus a cache root folder whose old files a DiskCachePolicy ejects.
 */
package com.commonsware.cwac.cache;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class CacheBase<K, V>
{
	public interface DiskCachePolicy
	{
		/** True when the file should be deleted from the disk cache. */
		boolean eject(File file);
	}

	private final File            _cacheRoot;
	private final DiskCachePolicy _policy;
	private final int             _maxSize;
	private final Map<K, V>       _memory;

	public CacheBase(File cacheRoot, DiskCachePolicy policy, int maxSize)
	{
		_cacheRoot = cacheRoot;
		_policy    = policy;
		_maxSize   = maxSize;
		_memory    = new LinkedHashMap<K, V>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
			{
				return(size() > _maxSize);
			}
		};
	}

	public File getCacheRoot()
	{
		return(_cacheRoot);
	}

	public DiskCachePolicy getPolicy()
	{
		return(_policy);
	}

	public int getMaxSize()
	{
		return(_maxSize);
	}

	/** The value kept in memory, or null. */
	public V get(K key)
	{
		synchronized(_memory)
		{
			return(_memory.get(key));
		}
	}

	public void put(K key, V value)
	{
		synchronized(_memory)
		{
			_memory.put(key, value);
		}
	}

	public V remove(K key)
	{
		synchronized(_memory)
		{
			return(_memory.remove(key));
		}
	}

	public int getMemorySize()
	{
		synchronized(_memory)
		{
			return(_memory.size());
		}
	}

	/** True when the policy says the file should go (a missing policy keeps everything). */
	protected boolean isEjected(File file)
	{
		return(_policy != null && _policy.eject(file));
	}

	/** Deletes the files directly in folder that the policy ejects; returns how many went. */
	protected int cleanDisk(File folder)
	{
		File[] files = (folder == null ? null : folder.listFiles());
		if(files == null)return(0);

		int deleted = 0;
		for(File file : files)
		{
			if(file.isFile() && isEjected(file) && file.delete())deleted++;
		}
		return(deleted);
	}
}
