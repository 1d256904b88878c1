/*
 * Replacement for the Adobe Analytics client library (no registry here serves it): only the members
 * that OmnitureStandardDataTap calls, speaking the Adobe Analytics 1.4 REST API over HTTPS.
 */
package com.adobe.granite.analytics.client.domain;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ReportDescriptionSearchType
{
	AND, OR, NOT;

	@JsonValue
	public String json()
	{
		return name().toLowerCase();
	}
}
