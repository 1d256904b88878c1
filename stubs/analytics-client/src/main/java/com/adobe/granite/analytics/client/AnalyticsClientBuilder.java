/*
 * Replacement for the Adobe Analytics client library (no registry here serves it): only the members
 * that OmnitureStandardDataTap calls, speaking the Adobe Analytics 1.4 REST API over HTTPS.
 */
package com.adobe.granite.analytics.client;

public class AnalyticsClientBuilder
{
	private String _endpoint;
	private String _username;
	private String _secret;

	/** The API host, such as api2.omniture.com. */
	public AnalyticsClientBuilder setEndpoint(String endpoint)
	{
		_endpoint = endpoint;
		return this;
	}

	public AnalyticsClientBuilder authenticateWithSecret(String username, String secret)
	{
		_username = username;
		_secret = secret;
		return this;
	}

	public AnalyticsClient build()
	{
		return new AnalyticsClient(_endpoint, _username, _secret);
	}
}
