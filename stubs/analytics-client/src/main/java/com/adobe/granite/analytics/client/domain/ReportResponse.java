/*
 * Replacement for the Adobe Analytics client library (no registry here serves it): only the members
 * that OmnitureStandardDataTap calls, speaking the Adobe Analytics 1.4 REST API over HTTPS.
 */
package com.adobe.granite.analytics.client.domain;

/** The answer of Report.Get. */
public class ReportResponse
{
	private Report report;

	public Report getReport() { return report; }
}
