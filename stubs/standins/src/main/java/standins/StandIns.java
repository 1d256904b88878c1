/*
 * Launcher of the plumblets stand-ins (stubs/): starts every stand-in and served server in this JVM.
 * Tests call start() once per JVM; main() prints how to reach each and runs until stopped.
 */
package standins;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class StandIns
{
	private static List<String> _started;

	private StandIns()
	{
	}

	/** Starts everything once; later calls return what the first one started. */
	public static synchronized List<String> start() throws Exception
	{
		if (_started != null)
		{
			return _started;
		}
		List<String> lines = new ArrayList<>();
		GoogleAdsStandIn googleSignIn = new GoogleAdsStandIn();
		HttpsFront front = new HttpsFront()
				.route(new OpenExchangeRatesStandIn(), "openexchangerates.org")
				.route(new SalesforceStandIn(), "login.salesforce.com", "na1.salesforce.com")
				.route(new EloquaStandIn(), "secure.p01.eloqua.com")
				.route(new BrandWatchStandIn(), "api.brandwatch.com")
				.route(new DemandBaseStandIn(), "api.demandbase.com")
				.route(new EmrStandIn(), "elasticmapreduce.us-east-1.amazonaws.com")
				.route(new OmnitureStandIn(), "api.omniture.com", "api2.omniture.com")
				.route(new AdobeIoStandIn(), "ims-na1.adobelogin.com", "mc.adobe.io")
				.route(googleSignIn, "oauth2.googleapis.com", "accounts.google.com", "adwords.google.com")
				.route(new GoogleApisStandIn(googleSignIn), "analytics.googleapis.com", "www.googleapis.com", "sheets.googleapis.com");
		front.start(System.getProperty("standins.keystore", "stubs/tls/standin.p12"), Integer.getInteger("standins.port", 443));
		Map<String, String> byService = new TreeMap<>();
		front.routes().forEach((host, route) -> byService.merge(route.getClass().getSimpleName(), host, (a, b) -> a + ", " + b));
		byService.forEach((service, hosts) -> lines.add("HTTPS 127.0.0.1:443  " + service + ": " + hosts));
		front.route(AwsServers.startSqs(lines), "sqs.us-east-1.amazonaws.com", "queue.amazonaws.com");
		AwsServers.startS3(lines);
		FileAndMailServers.startMail(lines);
		FileAndMailServers.startFtp(lines);
		FileAndMailServers.startSftp(lines);
		lines.add("Data and credentials: " + Data.dir().toAbsolutePath() + "/credentials.json");
		_started = lines;
		return lines;
	}

	public static void main(String[] args) throws Exception
	{
		for (String line : start())
		{
			System.out.println(line);
		}
		System.out.println("Programs reach them with -Djdk.net.hosts.file=stubs/hosts"
				+ " -Djavax.net.ssl.trustStore=stubs/tls/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit -Dvfs.sftp.sshdir=stubs/ssh,"
				+ " and the Google taps with stubs/google-trust first on the class path (Google's transport trusts its google.p12 alone).");
		System.out.println("Running until stopped (Ctrl-C).");
		Thread.currentThread().join();
	}
}
