/*
 * Stand-in for the CWAC thumbnail library's ThumbnailBus: hands each ThumbnailMessage to every
 * registered receiver, on the sender's thread. ThumbnailAdapter sends one on the UI thread each
 * time it has put a downloaded image into a row.
 */
package com.apps.foundry.tempo.commonsware.cwac.thumbnail;

import java.util.concurrent.CopyOnWriteArrayList;

public class ThumbnailBus
{
	public interface Receiver
	{
		void onReceive(ThumbnailMessage message);
	}

	private final CopyOnWriteArrayList<Receiver> _receivers = new CopyOnWriteArrayList<Receiver>();

	public ThumbnailBus()
	{
	}

	public void register(Receiver receiver)
	{
		_receivers.addIfAbsent(receiver);
	}

	public void unregister(Receiver receiver)
	{
		_receivers.remove(receiver);
	}

	public void send(ThumbnailMessage message)
	{
		for(Receiver receiver : _receivers)
		{
			receiver.onReceive(message);
		}
	}
}
