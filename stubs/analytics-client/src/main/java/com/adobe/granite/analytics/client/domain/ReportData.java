/*
 * Replacement for the Adobe Analytics client library (no registry here serves it): only the members
 * that OmnitureStandardDataTap calls, speaking the Adobe Analytics 1.4 REST API over HTTPS.
 */
package com.adobe.granite.analytics.client.domain;

import java.util.List;

/** A row of a report: its name, its counts (one per metric) and its breakdown rows. */
public class ReportData
{
	private String name;
	private List<Double> counts;
	private List<ReportData> breakdown;

	public String getName() { return name; }
	public List<Double> getCounts() { return counts; }
	public List<ReportData> getBreakdown() { return breakdown; }
}
