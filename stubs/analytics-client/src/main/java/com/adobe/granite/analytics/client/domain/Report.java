/*
 * Replacement for the Adobe Analytics client library (no registry here serves it): only the members
 * that OmnitureStandardDataTap calls, speaking the Adobe Analytics 1.4 REST API over HTTPS.
 */
package com.adobe.granite.analytics.client.domain;

import java.util.List;

public class Report
{
	private List<ReportElement> elements;
	private List<ReportMetric> metrics;
	private List<ReportData> data;

	public List<ReportElement> getElements() { return elements; }
	public List<ReportMetric> getMetrics() { return metrics; }
	public List<ReportData> getData() { return data; }
}
