/*
 * Replacement for the Adobe Analytics client library (no registry here serves it): only the members
 * that OmnitureStandardDataTap calls, speaking the Adobe Analytics 1.4 REST API over HTTPS.
 */
package com.adobe.granite.analytics.client.domain;

public class ReportDescriptionSegment
{
	private String id;
	private String element;
	private String classification;
	private ReportDescriptionSegmentSearch search;

	public void setId(String id) { this.id = id; }
	public void setElement(String element) { this.element = element; }
	public void setClassification(String classification) { this.classification = classification; }
	public void setSearch(ReportDescriptionSegmentSearch search) { this.search = search; }
}
