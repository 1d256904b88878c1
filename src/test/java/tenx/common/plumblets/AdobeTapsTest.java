/*
 * Runs the Omniture upload and report taps and the Adobe Target tap against services started once
 * by StandIns.start(). The report tests build a query through report(), add elements, execute it
 * and load the results into the in-memory table OMFetched. They also show that newQuery resets the
 * settings and fetched columns, so one tap can be reused. The Target test checks the key exchange:
 * it accepts the key file on disk and refuses a freshly generated key.
 */
package tenx.common.plumblets;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standins.StandIns;

/** The Omniture and Adobe Target taps against the Adobe stand-ins. */
class AdobeTapsTest
{
	@TempDir
	Path dir;

	@BeforeAll
	static void standIns() throws Exception
	{
		StandIns.start();
	}

	/**
	 * Builds an upload request whose only varying part is the shared secret. The source data is
	 * one row for one day with the Date and Event 1 columns.
	 */
	private static OmnitureDataSourcesUploadDataTap upload(String secret)
	{
		return new OmnitureDataSourcesUploadDataTap("test").newRequest().setUsername("api.user:Plumblets").setPassword(secret)
				.setEndPoint("https://api.omniture.com/admin/1.4/rest/")
				.setSourceData("{\"reportSuiteID\": \"plumbletsprod\", \"dataSourceID\": 3, \"jobName\": \"daily\","
						+ " \"columns\": [\"Date\", \"Event 1\"], \"rows\": [[\"01/01/2024\", \"12\"]]}");
	}

	@Test
	void omnitureUploadIsAcceptedAndAWrongSecretRefused() throws Exception
	{
		assertTrue(upload("omniture-shared-secret").execute().getResponseBoolean());
		// A wrong secret surfaces as an IOException from execute, so no false response is ever
		// returned.
		assertThrows(IOException.class, () -> upload("wrong").execute());
	}

	private static OmnitureStandardDataTap report(String... metrics) throws Exception
	{
		OmnitureStandardDataTap tap = new OmnitureStandardDataTap("test").newQuery()
				.setConnectionInfo("plumbletsprod", "omniture-shared-secret", "api.user:Plumblets")
				.setStartDate("2024-01-01").setEndDate("2024-01-02").setGranularity("day");
		OmnitureStandardDataTap.MetricsDescription[] m = new OmnitureStandardDataTap.MetricsDescription[metrics.length];
		for (int i = 0; i < metrics.length; i++)
		{
			// MetricsDescription is an inner class, so each instance is made through the tap with
			// tap.new.
			m[i] = tap.new MetricsDescription().setId(metrics[i]);
		}
		return tap.setMetrics(Arrays.asList(m));
	}

	@Test
	void omnitureReportByDayLandsInOMFetched() throws Exception
	{
		OmnitureStandardDataTap tap = report("pageviews", "visits");
		tap.setElements(List.of(tap.new ElementDescription().setId("page")));
		Connection conn = tap.execute().toInMemTable();
		// Columns are named by display names, such as Page Views for pageviews, and are bracketed
		// because of the spaces.
		ResultSet rs = conn.createStatement().executeQuery("SELECT [DAY], [Page], [Page Views], [Visits] FROM OMFetched");
		StringBuilder rows = new StringBuilder();
		while (rs.next())
		{
			rows.append(rs.getString(1)).append('|').append(rs.getString(2)).append('|').append(rs.getString(3)).append('|')
					.append(rs.getString(4)).append('\n');
		}
		// Values come back as the text of doubles, such as 160.0. Two days times two pages give
		// the four rows counted on the next check.
		assertEquals("Mon. 1 Jan. 2024|home|160.0|111.0\nMon. 1 Jan. 2024|pricing|35.0|30.0\n"
				+ "Tue. 2 Jan. 2024|home|132.0|90.0\nTue. 2 Jan. 2024|pricing|53.0|43.0\n", rows.toString());
		assertEquals(4, tap.getFetchedRowsCount());
		conn.close();

		// Reused: newQuery drops the day granularity set above and the first query's columns.
		tap.newQuery().setConnectionInfo("plumbletsprod", "omniture-shared-secret", "api.user:Plumblets").setStartDate("2024-01-01")
				.setEndDate("2024-01-02").setMetrics(List.of(tap.new MetricsDescription().setId("visits")));
		// Right after newQuery nothing has been fetched, so asking for column types throws until
		// execute runs again.
		assertThrows(IllegalStateException.class, tap::getColumnDatatypes);
		// After the rerun only the day and visits columns remain, each keyed with the om_ prefix.
		// The page element and pageviews from the first query are gone.
		assertEquals(Set.of("om_DAY", "om_Visits"), tap.execute().getColumnDatatypes().keySet());
	}

	@Test
	void omnitureValidationRefusesSortOutsideMetricsAndCheckpointsWithTwoElements() throws Exception
	{
		OmnitureStandardDataTap sorted = report("pageviews").setSort("visits");
		// A sort metric must be among the requested metrics. Only pageviews was requested, so
		// sorting by visits is refused at execute.
		assertThrows(IllegalArgumentException.class, sorted::execute);
		OmnitureStandardDataTap pathing = report("pageviews");
		pathing.setElements(List.of(pathing.new ElementDescription().setId("page").setCheckpoints(List.of("home", "pricing")),
				pathing.new ElementDescription().setId("browser")));
		// Checkpoints on an element are refused when the query has two elements.
		assertThrows(IllegalArgumentException.class, pathing::execute);
		// With no successful execute behind it, toInMemTable throws as well.
		assertThrows(IllegalStateException.class, pathing::toInMemTable);
	}

	private static AdobeTargetDataTap target(String keyFile)
	{
		AdobeTargetDataTap tap = new AdobeTargetDataTap("test").newRequest().setOrganizationId("PLUMBLETS0000000@AdobeOrg")
				.setTechnicalAccountId("TECH0000000@techacct.adobe.com").setApiKey("adobe-io-api-key").setClientSecret("adobe-io-client-secret")
				.setPathToPrivateKeyFile(keyFile).setTenant("plumblets");
		tap.setEndPoint("https://mc.adobe.io/plumblets/target/activities");
		return tap;
	}

	@Test
	void adobeTargetAnswersAfterTheJwtExchangeAndOtherKeysAreRefused() throws Exception
	{
		AdobeTargetDataTap tap = target("stubs/data/adobe-io-private.der");
		tap.execute();
		// The first result string holds the activity list, which names the Homepage hero test
		// activity.
		assertTrue(tap.getResults().get(0).contains("Homepage hero test"));

		Path otherKey = dir.resolve("other.der");
		// A new 2048-bit RSA private key is written in its DER encoding. It is readable as a key
		// but is not the one the services expect, so execute refuses it with
		// IllegalArgumentException.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		Files.write(otherKey, gen.generateKeyPair().getPrivate().getEncoded());
		assertThrows(IllegalArgumentException.class, () -> target(otherKey.toString()).execute());
	}
}
