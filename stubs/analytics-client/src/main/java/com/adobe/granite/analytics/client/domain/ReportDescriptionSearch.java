/*
 * Replacement for the Adobe Analytics client library (no registry here serves it): only the members
 * that OmnitureStandardDataTap calls, speaking the Adobe Analytics 1.4 REST API over HTTPS.
 */
package com.adobe.granite.analytics.client.domain;

import java.util.List;

public class ReportDescriptionSearch
{
	private ReportDescriptionSearchType type;
	private List<String> keywords;

	public void setType(ReportDescriptionSearchType type) { this.type = type; }
	public void setKeywords(List<String> keywords) { this.keywords = keywords; }
}
