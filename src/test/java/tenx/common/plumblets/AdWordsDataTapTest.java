/*
 * Checks AdWordsDataTap end to end against the services that StandIns.start() brings up once for
 * the class. The three cases are a report downloaded with refresh-token credentials, one
 * downloaded with a service account key file, and a refused format. Each test writes under a fresh
 * JUnit temporary folder.
 */
package tenx.common.plumblets;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standins.StandIns;

/** AdWordsDataTap against the Google sign-in and AdWords report download stand-in. */
class AdWordsDataTapTest
{
	@TempDir
	Path dir;

	@BeforeAll
	static void standIns() throws Exception
	{
		StandIns.start();
	}

	/**
	 * Builds a tap with every setting except the format. The download goes into a folder that does
	 * not exist yet, so the csv test also shows the tap creating missing folders.
	 */
	private AdWordsDataTap tap(String format)
	{
		return new AdWordsDataTap("test").newQuery()
				.setConnectionInfo("standin-client.apps.googleusercontent.com", "google-client-secret", "123-456-7890",
						"1//standin-refresh-token", "ADWORDS-DEV-TOKEN")
				.setAWQLQuery("SELECT CampaignName, Clicks FROM CAMPAIGN_PERFORMANCE_REPORT DURING 20240101,20240102")
				.setReportDownloadFormat(format).setReportDownloadFullPath(dir.resolve("new/folder/report.csv").toString());
	}

	@Test
	void downloadsACsvReportIntoANewFolder() throws Exception
	{
		AdWordsDataTap tap = tap("csv").execute();
		// The expected body is a header and the four rows returned for the two-day range, with
		// plain newline line ends.
		assertEquals("CampaignName,Clicks\nSpring sale,48\nBrand search,61\nSpring sale,52\nBrand search,55\n",
				Files.readString(Path.of(tap.getDownloadedReportFullPath())));
	}

	@Test
	void downloadsWithAServiceAccountKeyFile() throws Exception
	{
		AdWordsDataTap tap = new AdWordsDataTap("test").newQuery().setConnectionInfo("stubs/data/google-service-account.json")
				.setCustomerClientId("123-456-7890").setDeveloperToken("ADWORDS-DEV-TOKEN")
				.setAWQLQuery("SELECT CampaignName, Clicks FROM CAMPAIGN_PERFORMANCE_REPORT DURING 20240101,20240102")
				.setReportDownloadFormat("csv").setReportDownloadFullPath(dir.resolve("report.csv").toString()).execute();
		assertTrue(Files.readString(Path.of(tap.getDownloadedReportFullPath())).startsWith("CampaignName,Clicks\nSpring sale,48\n"));
	}

	@Test
	void refusesAnUnknownFormat()
	{
		// The lambda covers both the setter and execute, so the test holds whichever of them
		// refuses pdf.
		assertThrows(IllegalStateException.class, () -> tap("pdf").execute());
	}
}
