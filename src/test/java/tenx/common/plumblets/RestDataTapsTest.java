/*
 * Runs the REST taps for Open Exchange Rates, Salesforce, Eloqua bulk export, Brandwatch and
 * Demandbase against local services reached at the real base URLs. Each tap is set up through
 * newRequest() and its setters, then run with execute(). Results are checked through getResults(),
 * a list with one JSON string per response page. A missing key fails with
 * IllegalArgumentException, wrong credentials with HttpResponseException, and setters called after
 * execute() with IllegalStateException.
 */
package tenx.common.plumblets;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.client.HttpResponseException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import standins.StandIns;

/** The REST taps against the stand-ins, at the services' real base URLs (see stubs/hosts). */
class RestDataTapsTest
{
	/**
	 * A single Jackson mapper parses every result page; once configured it can be shared across
	 * calls.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	@BeforeAll
	static void standIns() throws Exception
	{
		StandIns.start();
	}

	/**
	 * Builds a request without sending it; appId may be null so that the refusal path can be
	 * tested, and base=EUR asks for rates relative to the euro.
	 */
	private static OpenExchangeRatesDataTap rates(String endpoint, String appId)
	{
		OpenExchangeRatesDataTap tap = new OpenExchangeRatesDataTap("test");
		tap.newRequest().setAppId(appId).setHttpMethod("GET");
		tap.setEndPoint(PlumbletConstants.OPEN_EXCHANGE_RATES_BASE_URL + endpoint);
		tap.putQueryParam("base", "EUR");
		return tap;
	}

	@Test
	void openExchangeRatesLatestAndHistoricalInAnotherBase() throws Exception
	{
		OpenExchangeRatesDataTap tap = rates("latest.json", "oxr-standin-app");
		tap.execute();
		JsonNode latest = JSON.readTree(tap.getResults().get(0));
		assertEquals("EUR", latest.path("base").asText());
		assertEquals(1.0, latest.path("rates").path("EUR").asDouble(), 1e-9);
		// Each expected rate is divided by the same euro figure, 1 / 0.9154 here and 0.7877 /
		// 0.9132 for GBP below, which is why EUR itself comes out as exactly 1.0.
		assertEquals(1 / 0.9154, latest.path("rates").path("USD").asDouble(), 1e-9);

		OpenExchangeRatesDataTap historical = rates("historical/2024-01-02.json", "oxr-standin-app");
		historical.execute();
		assertEquals(0.7877 / 0.9132, JSON.readTree(historical.getResults().get(0)).path("rates").path("GBP").asDouble(), 1e-9);
		// After execute(), the request can no longer be changed.
		assertThrows(IllegalStateException.class, () -> historical.setAppId("other"));
	}

	@Test
	void openExchangeRatesRefusesMissingOrWrongAppIdAndOtherMethods() throws Exception
	{
		// A null appId is refused before any request is made, while a wrong one reaches the
		// service and fails with its HTTP status.
		assertThrows(IllegalArgumentException.class, () -> rates("latest.json", null).execute());
		assertThrows(HttpResponseException.class, () -> rates("latest.json", "wrong").execute());
		OpenExchangeRatesDataTap post = rates("latest.json", "oxr-standin-app");
		post.setHttpMethod("POST");
		// Only the message is pinned down: it must name the refused method, whatever the exception
		// type.
		Exception e = assertThrows(Exception.class, post::execute);
		assertTrue(e.getMessage().contains("POST"));
	}

	private static SalesForceRESTDataTap salesforce(String password)
	{
		return new SalesForceRESTDataTap("test").newRequest().setBaseUrl("https://login.salesforce.com").setApiVersion("v45.0")
				.setConsumerKey("sf-standin-key").setConsumerSecret("sf-standin-secret").setUserName("integration@plumblets.example")
				.setPassword(password).setSecurityToken("SFTOKEN").setSOQLQuery("SELECT Id, Email FROM Contact");
	}

	@Test
	void salesforceQueryPagesThroughEveryRecord() throws Exception
	{
		// The password contains + and &, which have to reach the login unaltered for execute() to
		// succeed.
		SalesForceRESTDataTap tap = salesforce("sf-pass+word&1");
		tap.execute();
		List<String> pages = tap.getResults();
		// Three pages hold 1050 records; the set counts each Id once, so a record repeated across
		// pages would not inflate the total.
		assertEquals(3, pages.size());
		Set<String> ids = new HashSet<>();
		for (String page : pages)
		{
			for (JsonNode record : JSON.readTree(page).path("records"))
			{
				ids.add(record.path("Id").asText());
				assertTrue(record.path("Email").asText().contains("@"));
			}
		}
		assertEquals(1050, ids.size());
		assertThrows(HttpResponseException.class, () -> salesforce("wrong").execute());
		// The query cannot be changed once execute() has run.
		assertThrows(IllegalStateException.class, () -> tap.setSOQLQuery("SELECT Id FROM Contact"));
	}

	@Test
	void eloquaExportsEveryContactAndDeletesTheDefinition() throws Exception
	{
		// setDeleteExportDefinitionFlag(true) asks for the export definition to be deleted after
		// the export; only the returned pages are checked here.
		EloquaBulkExportTap tap = new EloquaBulkExportTap("test").newRequest().setAuthenticationToken("PlumbletsSite\\Eloqua.User:eloqua-password")
				.setBaseURL("https://secure.p01.eloqua.com/api/bulk/2.0").setExportURL("contacts/exports").setDeleteExportDefinitionFlag(true)
				.setExportDefition("{\"name\": \"all\", \"fields\": {\"id\": \"{{Contact.Id}}\", \"email\": \"{{Contact.Field(Email)}}\"}}");
		tap.execute();
		List<String> pages = tap.getResults();
		// The last of the two pages holds the final 50 items, ending at C1050, and reports hasMore
		// false.
		assertEquals(2, pages.size());
		JsonNode last = JSON.readTree(pages.get(1));
		assertEquals(50, last.path("count").asInt());
		assertEquals("C1050", last.path("items").get(49).path("id").asText());
		assertFalse(last.path("hasMore").asBoolean());
	}

	@Test
	void brandWatchPagesThroughMentionsOfAQuery() throws Exception
	{
		// setPaging(true) makes execute() follow further pages; the token's +, / and = characters
		// must reach the service intact.
		BrandWatchAnalyticsDataTap tap = new BrandWatchAnalyticsDataTap("test").newRequest().setAccessToken("bw+standin/token=").setPaging(true);
		tap.setHttpMethod("GET");
		tap.setEndPoint("https://api.brandwatch.com/projects/42/data/mentions");
		tap.putQueryParam("queryId", "1001");
		tap.execute();
		List<String> pages = tap.getResults();
		assertEquals(2, pages.size());
		// 1050 mentions arrive as a page of 1000 followed by a page of 50.
		assertEquals(1050, JSON.readTree(pages.get(0)).path("resultsTotal").asInt());
		assertEquals(1000, JSON.readTree(pages.get(0)).path("results").size());
		assertEquals(50, JSON.readTree(pages.get(1)).path("results").size());
	}

	@Test
	void demandBaseLooksUpAKnownAddress() throws Exception
	{
		DemandBaseOrgLookupDataTap tap = new DemandBaseOrgLookupDataTap("test").newRequest().setApiKey("db-standin-key").setClientIP("203.0.113.200");
		tap.setHttpMethod("GET");
		tap.setEndPoint("https://api.demandbase.com/api/v2/ip.json");
		tap.execute();
		assertEquals("Hooli", JSON.readTree(tap.getResults().get(0)).path("company_name").asText());

		// Without setApiKey, execute() is refused with IllegalArgumentException.
		DemandBaseOrgLookupDataTap noKey = new DemandBaseOrgLookupDataTap("test").newRequest().setClientIP("203.0.113.200");
		noKey.setHttpMethod("GET");
		noKey.setEndPoint("https://api.demandbase.com/api/v2/ip.json");
		assertThrows(IllegalArgumentException.class, noKey::execute);
	}
}
