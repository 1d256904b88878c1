/*
 * Replacement for the Adobe Analytics client library (no registry here serves it): only the members
 * that OmnitureStandardDataTap calls, speaking the Adobe Analytics 1.4 REST API over HTTPS.
 */
package com.adobe.granite.analytics.client.domain;

public class ReportDescriptionMetric
{
	private String id;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
}
