/*
 * Replacement for the Adobe Analytics client library (no registry here serves it): only the members
 * that OmnitureStandardDataTap calls, speaking the Adobe Analytics 1.4 REST API over HTTPS.
 */
package com.adobe.granite.analytics.client.domain;

import java.util.List;

/** The reportDescription of Report.Queue; fields carry the API's JSON names. */
public class ReportDescription
{
	private String reportSuiteID;
	private String dateFrom;
	private String dateTo;
	private ReportDescriptionDateGranularity dateGranularity;
	private List<ReportDescriptionMetric> metrics;
	private List<ReportDescriptionElement> elements;
	private List<ReportDescriptionSegment> segments;
	private String sortBy;
	private ReportDescriptionLocale locale;

	public void setReportSuiteID(String reportSuiteID) { this.reportSuiteID = reportSuiteID; }
	public void setDateFrom(String dateFrom) { this.dateFrom = dateFrom; }
	public void setDateTo(String dateTo) { this.dateTo = dateTo; }
	public void setDateGranularity(ReportDescriptionDateGranularity dateGranularity) { this.dateGranularity = dateGranularity; }
	public void setMetrics(List<ReportDescriptionMetric> metrics) { this.metrics = metrics; }
	public void setElements(List<ReportDescriptionElement> elements) { this.elements = elements; }
	public void setSegments(List<ReportDescriptionSegment> segments) { this.segments = segments; }
	public void setSortBy(String sortBy) { this.sortBy = sortBy; }
	public void setLocale(ReportDescriptionLocale locale) { this.locale = locale; }
}
