package org.obtarix.flickrj.security;

/**
 * The application's API key and secret, and the user's authentication token, which is null when
 * none is stored yet.
 */
public class FlickrApiCredentials {
	private String	apiKey;
	private String	secret;
	private String	authenticationToken;

	/**
	 * Values are kept as given with no checks, and never change afterwards.
	 */
	public FlickrApiCredentials(String apiKey, String secret, String authenticationToken) {
		this.apiKey = apiKey;
		this.secret = secret;
		this.authenticationToken = authenticationToken;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getSecret() {
		return secret;
	}

	public String getAuthenticationToken() {
		return authenticationToken;
	}
}
