/*
 * Replacement for the Adobe Analytics client library (no registry here serves it): only the members
 * that OmnitureStandardDataTap calls, speaking the Adobe Analytics 1.4 REST API over HTTPS.
 */
package com.adobe.granite.analytics.client.domain;

import java.util.List;

public class ReportDescriptionElement
{
	private String id;
	private String classification;
	private Integer top;
	private ReportDescriptionSearch search;
	private List<String> selected;
	private List<String> checkpoints;
	private List<List<String>> pattern;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public void setClassification(String classification) { this.classification = classification; }
	public Integer getTop() { return top; }
	public void setTop(Integer top) { this.top = top; }
	public void setSearch(ReportDescriptionSearch search) { this.search = search; }
	public void setSelected(List<String> selected) { this.selected = selected; }
	public List<String> getCheckpoints() { return checkpoints; }
	public void setCheckpoints(List<String> checkpoints) { this.checkpoints = checkpoints; }
	public List<List<String>> getPattern() { return pattern; }
	public void setPattern(List<List<String>> pattern) { this.pattern = pattern; }
}
