package tenx.common.plumblets;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Google taps run through their own code into the Google client libraries and fail only at the
 * network: Google's transport trusts its own certificates alone, so no stand-in can answer it.
 */
class GoogleTapsTest
{
	@TempDir
	Path dir;

	/**
	 * Google's API hosts do not resolve under stubs/hosts; its sign-in host is the stand-ins' front,
	 * whose certificate Google's transport refuses (or which is not started).
	 */
	private static void failsAtTheNetwork(Executable execute)
	{
		IOException e = assertThrows(IOException.class, execute);
		assertTrue(e instanceof UnknownHostException || e instanceof SSLException || e instanceof ConnectException, e.toString());
	}

	@Test
	void googleAnalyticsWithRefreshTokenAndWithServiceAccountKey() throws Exception
	{
		GADataTap refresh = new GADataTap("test").newQuery().setConnectionInfo("ga:1234", "client", "secret", "access", "refresh")
				.startAt("2024-01-01").endAt("2024-01-07").setMetrics("ga:sessions,ga:users").setDimensions("ga:date").setSort("-ga:sessions");
		failsAtTheNetwork(refresh::execute);
		assertThrows(IllegalStateException.class, refresh::toInMemTable);

		Path p12 = dir.resolve("service.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "privatekey", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=service", "-storetype", "PKCS12",
				"-keystore", p12.toString(), "-storepass", "notasecret", "-keypass", "notasecret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		GADataTap service = new GADataTap("test").newQuery().setConnectionInfo("ga:1234", "reader@project.iam.gserviceaccount.com", p12.toString())
				.startAt("7daysAgo").endAt("today").setMetrics("ga:sessions").setDimensions("ga:date");
		failsAtTheNetwork(service::execute);
	}

	@Test
	void googleAnalyticsRefusesTooManyMetricsOrDimensionsAndForeignSortItems() throws Exception
	{
		GADataTap tap = new GADataTap("test").newQuery().setConnectionInfo("ga:1", "c", "s", "a", "r").startAt("today").endAt("today");
		tap.setMetrics("ga:m1,ga:m2,ga:m3,ga:m4,ga:m5,ga:m6,ga:m7,ga:m8,ga:m9,ga:m10,ga:m11").setDimensions("ga:date");
		assertThrows(IllegalArgumentException.class, tap::execute);
		tap.setMetrics("ga:sessions").setDimensions("ga:d1,ga:d2,ga:d3,ga:d4,ga:d5,ga:d6,ga:d7,ga:d8");
		assertThrows(IllegalArgumentException.class, tap::execute);
		tap.setDimensions("ga:date").setSort("-ga:users");
		assertThrows(IllegalArgumentException.class, tap::execute);
	}

	@Test
	void adSenseAndAdExchangeAcceptSignedSortItemsOnlyForRequestedColumns() throws Exception
	{
		List<String> metrics = Arrays.asList("EARNINGS", "CLICKS");
		AdsenseDataTap adsense = new AdsenseDataTap("test").newQuery().setConnectionInfo("pub-1", "c", "s", "a", "r")
				.startAt("2024-01-01").endAt("2024-01-07").setMetrics(metrics).setDimensions(Arrays.asList("DATE"))
				.setSort(Arrays.asList("+DATE", "-EARNINGS"));
		failsAtTheNetwork(adsense::execute);
		assertThrows(IllegalStateException.class, adsense::toInMemTable);
		adsense.setSort(Arrays.asList("-PAGE_VIEWS"));
		assertThrows(IllegalArgumentException.class, adsense::execute);

		AdExchangeSellerDataTap adx = new AdExchangeSellerDataTap("test").newQuery().setConnectionInfo("pub-1", "c", "s", "a", "r")
				.startAt("2024-01-01").endAt("2024-01-07").setMetrics(metrics).setDimensions(Arrays.asList("DATE"))
				.setSort(Arrays.asList("-CLICKS"));
		failsAtTheNetwork(adx::execute);
		assertThrows(IllegalStateException.class, adx::toInMemTable);
		adx.setSort(Arrays.asList("+AD_REQUESTS"));
		assertThrows(IllegalArgumentException.class, adx::execute);
	}

	@Test
	void googleSheetsRunsToTheNetworkAndRefusesBadOptions() throws Exception
	{
		GoogleSheetsDataTap tap = new GoogleSheetsDataTap("test").setConnectionInfo("sheet-id", "c", "s", "a", "r").setSheetName("Data")
				.setRange("A1:C10").setMajorDimension("ROWS").setValueRenderOption("FORMATTED_VALUE").setDateTimeRenderOption("FORMATTED_STRING");
		failsAtTheNetwork(tap::execute);
		assertThrows(IllegalStateException.class, tap::toInMemTable);
		assertThrows(IllegalArgumentException.class, () -> tap.setRange("A1-C10"));
		assertThrows(IllegalArgumentException.class, () -> tap.setMajorDimension("DIAGONAL"));
		assertThrows(IllegalArgumentException.class, () -> tap.setValueRenderOption("PRETTY"));
		assertThrows(IllegalArgumentException.class, () -> tap.setDateTimeRenderOption("EPOCH"));
	}
}
