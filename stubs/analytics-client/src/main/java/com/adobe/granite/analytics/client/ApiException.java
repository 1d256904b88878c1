/*
 * Replacement for the Adobe Analytics client library (no registry here serves it): only the members
 * that OmnitureStandardDataTap calls, speaking the Adobe Analytics 1.4 REST API over HTTPS.
 */
package com.adobe.granite.analytics.client;

/**
 * An error answer of the API; getError() is its "error" value, such as report_not_ready.
 */
public class ApiException extends Exception
{
	private final String _error;

	public ApiException(int status, String error, String description)
	{
		super(status + " " + error + ": " + description);
		_error = error;
	}

	public String getError()
	{
		return _error;
	}
}
