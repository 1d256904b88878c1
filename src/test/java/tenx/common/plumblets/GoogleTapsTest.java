/*
 * Drives the Google Analytics, AdSense, Ad Exchange seller and Google Sheets taps end to end
 * against the services started once by StandIns.start(). Each test builds a tap through its
 * chained setters and checks that reading results before execute() throws IllegalStateException.
 * It then runs execute() and queries the SQL table behind the connection that toInMemTable()
 * returns. Reuse is covered as well: newQuery() on the same tap must drop the earlier rows, count
 * and columns. Bad metric, dimension, sort or option values surface as IllegalArgumentException.
 */
package tenx.common.plumblets;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standins.StandIns;

/**
 * The Google taps against the Google sign-in and API stand-ins, reached through stubs/google-trust's
 * google.p12 on the test class path. Each starts with a stale access token, so the credential
 * refreshes it.
 */
class GoogleTapsTest
{
	/**
	 * Every OAuth setConnectionInfo call below uses these three values, always paired with the
	 * access token "stale-token".
	 */
	private static final String CLIENT = "standin-client.apps.googleusercontent.com";
	private static final String SECRET = "google-client-secret";
	private static final String REFRESH = "1//standin-refresh-token";

	/**
	 * JUnit runs this once per class, before any test, so the services are up before the first tap
	 * connects.
	 */
	@BeforeAll
	static void standIns() throws Exception
	{
		StandIns.start();
	}

	/** Each row of the query, its columns joined by "|". */
	private static List<String> rows(Connection c, String sql) throws Exception
	{
		// JDBC columns are 1-based, hence the loop from 1 to getColumnCount inclusive; a SQL NULL
		// column gives a null string, which String.join writes as "null".
		List<String> rows = new ArrayList<>();
		try (ResultSet rs = c.createStatement().executeQuery(sql))
		{
			while (rs.next())
			{
				List<String> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				{
					row.add(rs.getString(i));
				}
				rows.add(String.join("|", row));
			}
		}
		// The caller's connection is closed here, so it cannot be used again after this helper
		// returns.
		c.close();
		return rows;
	}

	@Test
	void googleAnalyticsPagesIntoItsTableWithRefreshTokenAndWithServiceAccountKey() throws Exception
	{
		// setMaxResults(2) against three dates means the tap must fetch more than one page; the
		// count of 3 below shows that the pages were joined.
		GADataTap refresh = new GADataTap("test").newQuery().setConnectionInfo("ga:1234", CLIENT, SECRET, "stale-token", REFRESH)
				.startAt("2024-01-01").endAt("2024-01-03").setMetrics("ga:sessions,ga:users").setDimensions("ga:date").setSort("-ga:sessions")
				.setMaxResults(2);
		// Before execute() there is nothing to load, so toInMemTable refuses rather than building
		// an empty table.
		assertThrows(IllegalStateException.class, refresh::toInMemTable);
		assertEquals(3, refresh.execute().getFetchedRowsCount());
		// Columns are the requested names with the colon replaced by an underscore, e.g.
		// ga:sessions becomes ga_sessions, in the table GAFetched.
		assertEquals(Arrays.asList("20240101|225|192", "20240102|170|145", "20240103|105|100"),
				rows(refresh.toInMemTable(), "SELECT ga_date, ga_sessions, ga_users FROM GAFetched ORDER BY ga_date"));

		// The same tap, reused: newQuery forgets the first query's rows, count and columns.
		GADataTap service = refresh.newQuery()
				.setConnectionInfo("ga:1234", "reader@plumblets-standin.iam.gserviceaccount.com", "stubs/data/google-service-account.p12")
				.startAt("2024-01-01").endAt("2024-01-04").setMetrics("ga:pageviews").setDimensions("ga:source");
		// getColumnDatatypes also needs an executed query, and after newQuery() the first query's
		// columns no longer count.
		assertThrows(IllegalStateException.class, service::getColumnDatatypes);
		assertEquals(2, service.execute().getFetchedRowsCount());
		// Only the new dimension and metric appear, so ga_date, ga_sessions and ga_users from the
		// first query were dropped.
		assertEquals(Set.of("ga_source", "ga_pageviews"), service.getColumnDatatypes().keySet());
		assertEquals(Arrays.asList("google|1540", "newsletter|160"),
				rows(service.toInMemTable(), "SELECT ga_source, ga_pageviews FROM GAFetched ORDER BY ga_source"));
	}

	@Test
	void googleAnalyticsRefusesTooManyMetricsOrDimensionsAndForeignSortItems() throws Exception
	{
		// The setters accept any values; each case below is refused only when execute() runs.
		GADataTap tap = new GADataTap("test").newQuery().setConnectionInfo("ga:1", "c", "s", "a", "r").startAt("today").endAt("today");
		// Eleven metrics are refused, and on the next step eight dimensions are refused.
		tap.setMetrics("ga:m1,ga:m2,ga:m3,ga:m4,ga:m5,ga:m6,ga:m7,ga:m8,ga:m9,ga:m10,ga:m11").setDimensions("ga:date");
		assertThrows(IllegalArgumentException.class, tap::execute);
		tap.setMetrics("ga:sessions").setDimensions("ga:d1,ga:d2,ga:d3,ga:d4,ga:d5,ga:d6,ga:d7,ga:d8");
		assertThrows(IllegalArgumentException.class, tap::execute);
		// The sign is valid, but ga:users is not among the requested metrics (only ga:sessions
		// is), so the sort item is refused.
		tap.setDimensions("ga:date").setSort("-ga:users");
		assertThrows(IllegalArgumentException.class, tap::execute);
	}

	@Test
	void adSenseAndAdExchangeLoadTheirReportsAndAcceptSignedSortItemsOnlyForRequestedColumns() throws Exception
	{
		// Both report taps share this list; AdSense prefixes its columns with as_ and Ad Exchange
		// with adex_, in the tables AdsenseFetched and AdExchangeSellerFetched.
		List<String> metrics = Arrays.asList("EARNINGS", "CLICKS");
		AdsenseDataTap adsense = new AdsenseDataTap("test").newQuery().setConnectionInfo("pub-1111111111111111", CLIENT, SECRET, "stale-token", REFRESH)
				.startAt("2024-01-01").endAt("2024-01-02").setMetrics(metrics).setDimensions(Arrays.asList("DATE"))
				.setSort(Arrays.asList("+DATE", "-EARNINGS"));
		assertThrows(IllegalStateException.class, adsense::toInMemTable);
		assertEquals(Arrays.asList("2024-01-01|5.55|21", "2024-01-02|6.0|22"),
				rows(adsense.execute().toInMemTable(), "SELECT as_DATE, as_EARNINGS, as_CLICKS FROM AdsenseFetched ORDER BY as_DATE"));
		// PAGE_VIEWS is not a requested metric, so the sort is refused at execute(), not in
		// setSort.
		adsense.setSort(Arrays.asList("-PAGE_VIEWS"));
		assertThrows(IllegalArgumentException.class, adsense::execute);
		// A later query on the same tap that finds no rows reports none.
		adsense.newQuery().setConnectionInfo("pub-1111111111111111", CLIENT, SECRET, "stale-token", REFRESH).startAt("2030-01-01")
				.endAt("2030-01-02").setMetrics(Arrays.asList("PAGE_VIEWS")).setDimensions(Arrays.asList("DATE")).execute();
		// A range with no data still executes without error, leaving a zero count and an empty
		// column map.
		assertEquals(0, adsense.getFetchedRowsCount());
		assertTrue(adsense.getColumnDatatypes().isEmpty());

		AdExchangeSellerDataTap adx = new AdExchangeSellerDataTap("test").newQuery()
				.setConnectionInfo("pub-3333333333333333", CLIENT, SECRET, "stale-token", REFRESH).startAt("2024-01-01").endAt("2024-01-07")
				.setMetrics(metrics).setDimensions(Arrays.asList("COUNTRY_CODE")).setSort(Arrays.asList("-CLICKS"));
		assertThrows(IllegalStateException.class, adx::toInMemTable);
		// ORDER BY adex_CLICKS DESC mirrors the -CLICKS sort passed to the tap.
		assertEquals(Arrays.asList("US|75.6|122", "DE|17.95|26"), rows(adx.execute().toInMemTable(),
				"SELECT adex_COUNTRY_CODE, adex_EARNINGS, adex_CLICKS FROM AdExchangeSellerFetched ORDER BY adex_CLICKS DESC"));
		adx.setSort(Arrays.asList("+AD_REQUESTS"));
		assertThrows(IllegalArgumentException.class, adx::execute);
		adx.newQuery().setConnectionInfo("pub-3333333333333333", CLIENT, SECRET, "stale-token", REFRESH).startAt("2024-01-01").endAt("2024-01-07")
				.setMetrics(Arrays.asList("CLICKS")).setDimensions(Arrays.asList("DATE")).execute();
		// After newQuery(), only the second query's DATE and CLICKS columns remain.
		assertEquals(Set.of("adex_DATE", "adex_CLICKS"), adx.getColumnDatatypes().keySet());
	}

	@Test
	void googleSheetsLoadsARangeBelowItsHeaderAndRefusesBadOptions() throws Exception
	{
		// setIgnoreTopRows(1) skips the first row of A1:C5; the query casts revenue to INTEGER
		// before summing it per region.
		GoogleSheetsDataTap tap = new GoogleSheetsDataTap("test").setConnectionInfo("plumblets-sheet", CLIENT, SECRET, "stale-token", REFRESH)
				.setSheetName("Sales").setRange("A1:C5").setIgnoreTopRows(1).setMajorDimension("ROWS").setValueRenderOption("FORMATTED_VALUE")
				.setDateTimeRenderOption("FORMATTED_STRING");
		assertThrows(IllegalStateException.class, tap::toInMemTable);
		assertEquals(Arrays.asList("North|2550", "South|1750"), rows(tap.execute().toInMemTable(),
				"SELECT region, SUM(CAST(revenue AS INTEGER)) FROM GoogleSheetFetched GROUP BY region ORDER BY region"));
		// These bad values are refused as soon as they are set: a range that is not in the A1:C5
		// form, and dimension or render names outside the accepted set.
		assertThrows(IllegalArgumentException.class, () -> tap.setRange("A1-C10"));
		assertThrows(IllegalArgumentException.class, () -> tap.setMajorDimension("DIAGONAL"));
		assertThrows(IllegalArgumentException.class, () -> tap.setValueRenderOption("PRETTY"));
		assertThrows(IllegalArgumentException.class, () -> tap.setDateTimeRenderOption("EPOCH"));
	}

	@Test
	void googleSheetsNamesNumberAndLookAlikeHeadersAndLoadsOnlyRowsBelowTheHeader() throws Exception
	{
		GoogleSheetsDataTap tap = new GoogleSheetsDataTap("test").setConnectionInfo("plumblets-sheet", CLIENT, SECRET, "stale-token", REFRESH)
				.setSheetName("Years").setRange("A1:E3").setValueRenderOption("UNFORMATTED_VALUE");
		// A header that is a bare number is kept as the column 2024, which needs back-quotes in
		// SQL, and a second header that maps to the same name gets the suffix _1, as in
		// target_2024_1.
		assertEquals(Arrays.asList("North|2900|3000|2950", "South|1900|2000|1950"), rows(tap.execute().toInMemTable(),
				"SELECT region, `2024`, target_2024, target_2024_1 FROM GoogleSheetFetched ORDER BY region"));
		// All three rows ignored: the last is the header and nothing is left to load.
		assertEquals(Arrays.asList("0"), rows(tap.setIgnoreTopRows(3).execute().toInMemTable(), "SELECT COUNT(*) FROM GoogleSheetFetched"));
		// When every row is ignored the table still exists with zero rows, but a range beyond the
		// data fetches nothing, and toInMemTable then returns null.
		tap.setRange("A10:E20").execute();
		assertEquals(0, tap.getFetchedRowsCount());
		assertNull(tap.toInMemTable());
	}
}
