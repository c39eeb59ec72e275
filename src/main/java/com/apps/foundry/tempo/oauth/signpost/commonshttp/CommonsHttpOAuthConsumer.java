/*
 * Signpost OAuth consumer that also holds the signed-in user's screen name.
 */
package com.apps.foundry.tempo.oauth.signpost.commonshttp;

/**
 * Signpost's consumer that also keeps the screen name of the signed-in user.
 */
public class CommonsHttpOAuthConsumer extends oauth.signpost.commonshttp.CommonsHttpOAuthConsumer {
	/**
	 * Fixed, because the base consumer is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	private String _screenName;

	public CommonsHttpOAuthConsumer(String consumerKey, String consumerSecret) {
		super(consumerKey, consumerSecret);
	}

	public String getScreenName() {
		return _screenName;
	}

	/**
	 * Package-private, so only this package can set the name.
	 */
	void setScreenName(String screenName) {
		_screenName = screenName;
	}
}
