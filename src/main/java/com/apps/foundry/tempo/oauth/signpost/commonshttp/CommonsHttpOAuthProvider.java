/*
 * Extends signpost's Commons HttpClient provider so that, once the access token is fetched, the
 * reply's screen_name parameter is handed to this package's consumer.
 */
package com.apps.foundry.tempo.oauth.signpost.commonshttp;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

/**
 * Signpost's provider that hands the screen_name of the access-token reply to the consumer.
 */
public class CommonsHttpOAuthProvider extends oauth.signpost.commonshttp.CommonsHttpOAuthProvider {
	private static final long serialVersionUID = 1L;

	public CommonsHttpOAuthProvider(String requestTokenEndpointUrl, String accessTokenEndpointUrl, String authorizationWebsiteUrl) {
		super(requestTokenEndpointUrl, accessTokenEndpointUrl, authorizationWebsiteUrl);
	}

	/**
	 * This overloads rather than overrides the inherited retrieveAccessToken, because its consumer
	 * type is narrower; a call made through signpost's base types runs the plain method and sets
	 * no screen name.
	 */
	public void retrieveAccessToken(CommonsHttpOAuthConsumer consumer, String oauthVerifier) throws OAuthMessageSignerException, OAuthNotAuthorizedException, OAuthExpectationFailedException, OAuthCommunicationException {
		super.retrieveAccessToken(consumer, oauthVerifier);
		// This must follow the super call, because the response parameters read here are those of
		// the access-token reply that the call has just parsed.
		consumer.setScreenName(getResponseParameter("screen_name"));
	}
}
