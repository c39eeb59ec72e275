/* Stand-in for the Facebook SDK sample's SessionEvents: tells registered listeners about sign-in and sign-out. */
package com.apps.foundry.tempo.facebook.android;

import java.util.concurrent.CopyOnWriteArrayList;

public final class SessionEvents
{
	/**
	 * Copy-on-write lists let a listener remove itself inside a callback without breaking the
	 * loop, and adding a listener twice does nothing; the SDK sample kept plain linked lists.
	 */
	private static final CopyOnWriteArrayList<AuthListener>   _authListeners   = new CopyOnWriteArrayList<AuthListener>();
	private static final CopyOnWriteArrayList<LogoutListener> _logoutListeners = new CopyOnWriteArrayList<LogoutListener>();

	public interface AuthListener
	{
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener
	{
		void onLogoutBegin();

		void onLogoutFinish();
	}

	private SessionEvents()
	{
	}

	/** A listener already registered is not added twice. */
	public static void addAuthListener(AuthListener listener)
	{
		_authListeners.addIfAbsent(listener);
	}

	public static void removeAuthListener(AuthListener listener)
	{
		_authListeners.remove(listener);
	}

	public static void addLogoutListener(LogoutListener listener)
	{
		_logoutListeners.addIfAbsent(listener);
	}

	public static void removeLogoutListener(LogoutListener listener)
	{
		_logoutListeners.remove(listener);
	}

	public static void onLoginSuccess()
	{
		for(AuthListener listener : _authListeners)
		{
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error)
	{
		for(AuthListener listener : _authListeners)
		{
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin()
	{
		for(LogoutListener listener : _logoutListeners)
		{
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish()
	{
		for(LogoutListener listener : _logoutListeners)
		{
			listener.onLogoutFinish();
		}
	}
}
