/*
 * Replacement for the Adobe Analytics client library (no registry here serves it): only the members
 * that OmnitureStandardDataTap calls, speaking the Adobe Analytics 1.4 REST API over HTTPS.
 */
package com.adobe.granite.analytics.client.domain;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ReportDescriptionLocale
{
	EN_US, DE_DE, ES_ES, FR_FR, JA_JP, JP_JP, KO_KR, PT_BR, ZH_CN, ZH_TW;

	@JsonValue
	public String json()
	{
		return name().substring(0, 2).toLowerCase() + name().substring(2);
	}
}
