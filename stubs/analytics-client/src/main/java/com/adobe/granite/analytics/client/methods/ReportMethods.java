/*
 * Replacement for the Adobe Analytics client library (no registry here serves it): only the members
 * that OmnitureStandardDataTap calls, speaking the Adobe Analytics 1.4 REST API over HTTPS.
 */
package com.adobe.granite.analytics.client.methods;

import java.io.IOException;
import java.util.Map;

import com.adobe.granite.analytics.client.AnalyticsClient;
import com.adobe.granite.analytics.client.ApiException;
import com.adobe.granite.analytics.client.domain.ReportDescription;
import com.adobe.granite.analytics.client.domain.ReportResponse;

/**
 * Report.Queue and Report.Get.
 */
public class ReportMethods
{
	private final AnalyticsClient _client;

	public ReportMethods(AnalyticsClient client)
	{
		_client = client;
	}

	/** Queues the report and returns its id. */
	public int queue(ReportDescription description) throws IOException, ApiException
	{
		return _client.call("Report.Queue", Map.of("reportDescription", description)).path("reportID").asInt();
	}

	/** Gets a queued report; ApiException with error report_not_ready while it is being built. */
	public ReportResponse get(int reportId) throws IOException, ApiException
	{
		return AnalyticsClient.MAPPER.treeToValue(_client.call("Report.Get", Map.of("reportID", reportId)), ReportResponse.class);
	}
}
