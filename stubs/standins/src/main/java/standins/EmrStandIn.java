/*
 * Plain stand-in for Amazon EMR (stubs/), a service that commands other machines and is not rebuilt:
 * RunJobFlow answers a cluster id, and DescribeCluster reports the cluster RUNNING while its steps'
 * durations from stubs/data/emr.csv pass, then TERMINATED, or TERMINATED_WITH_ERRORS when a step's
 * name is marked failing there or its jar lies in another region's elasticmapreduce bucket. Requests
 * must carry a valid AWS Signature V4 for the key of stubs/data/credentials.json.
 */
package standins;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

/** elasticmapreduce.<region>.amazonaws.com, AWS JSON 1.1 protocol. */
public class EmrStandIn implements HttpsFront.Route
{
	private static final Pattern AUTH = Pattern.compile(
			"AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)/aws4_request, ?SignedHeaders=([^,]+), ?Signature=([0-9a-f]+)");

	/** Clusters by id: name, start time, run time in ms, failing step or null, kept alive. */
	private final Map<String, Object[]> _clusters = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange ex) throws Exception
	{
		byte[] body = ex.getRequestBody().readAllBytes();
		if (!signedByStandInKey(ex, body))
		{
			Http.send(ex, 403, Http.map("__type", "InvalidSignatureException", "message", "The request signature does not match."));
			return;
		}
		String action = String.valueOf(ex.getRequestHeaders().getFirst("X-Amz-Target")).replace("ElasticMapReduce.", "");
		JsonNode request = Http.JSON.readTree(body);
		if (action.equals("RunJobFlow"))
		{
			if (request.path("Instances").path("InstanceCount").asInt() < 1)
			{
				Http.send(ex, 400, Http.map("__type", "ValidationException", "message", "InstanceCount must be at least 1."));
				return;
			}
			long runTime = 0;
			String failing = null;
			List<Map<String, String>> known = Data.csv("emr.csv");
			String region = String.valueOf(ex.getRequestHeaders().getFirst("Host")).split("\\.")[1];
			for (JsonNode step : request.path("Steps"))
			{
				// The service's own scripts lie only in the region's bucket, "<region>.elasticmapreduce".
				String jar = step.path("HadoopJarStep").path("Jar").asText();
				if (jar.matches("s3://[^/]+\\.elasticmapreduce/.*") && !jar.startsWith("s3://" + region + ".elasticmapreduce/"))
				{
					failing = failing == null ? step.path("Name").asText() : failing;
				}
				for (Map<String, String> row : known)
				{
					if (row.get("step_name").equals(step.path("Name").asText()))
					{
						runTime += Long.parseLong(row.get("duration_ms"));
						failing = failing == null && Boolean.parseBoolean(row.get("fails")) ? row.get("step_name") : failing;
					}
				}
			}
			String id = "j-" + UUID.randomUUID().toString().replace("-", "").substring(0, 13).toUpperCase();
			_clusters.put(id, new Object[] { request.path("Name").asText(), System.currentTimeMillis(), runTime, failing,
					request.path("Instances").path("KeepJobFlowAliveWhenNoSteps").asBoolean() });
			Http.send(ex, 200, Http.map("JobFlowId", id, "ClusterArn", "arn:aws:elasticmapreduce:standin:000000000000:cluster/" + id));
		}
		else if (action.equals("DescribeCluster") && _clusters.containsKey(request.path("ClusterId").asText()))
		{
			String id = request.path("ClusterId").asText();
			Object[] c = _clusters.get(id);
			boolean done = System.currentTimeMillis() - (Long) c[1] >= (Long) c[2];
			// The cluster goes straight to RUNNING, skipping the STARTING and BOOTSTRAPPING states
			// that EMR reports first. Later states come from elapsed time alone: with a run time
			// of 3000 ms, a describe 2 s after the start gives RUNNING, and one at 3 s gives
			// TERMINATED.
			String state = !done ? "RUNNING" : c[3] != null ? "TERMINATED_WITH_ERRORS" : (Boolean) c[4] ? "WAITING" : "TERMINATED";
			Map<String, Object> reason = !done ? Http.map() : c[3] != null
					? Http.map("Code", "STEP_FAILURE", "Message", "Shut down as step failed: " + c[3])
					: Http.map("Code", "ALL_STEPS_COMPLETED", "Message", "Steps completed");
			Http.send(ex, 200, Http.map("Cluster", Http.map("Id", id, "Name", c[0], "Status", Http.map("State", state, "StateChangeReason", reason))));
		}
		else
		{
			Http.send(ex, 400, Http.map("__type", "InvalidRequestException", "message", "Unknown action or cluster: " + action));
		}
	}

	private static boolean signedByStandInKey(HttpExchange ex, byte[] body) throws Exception
	{
		JsonNode c = Data.credentials("aws");
		Matcher m = AUTH.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
		if (!m.matches() || !m.group(1).equals(c.path("access_key").asText()))
		{
			return false;
		}
		// The raw query string is used as it stands, while AWS Signature V4 sorts and encodes the
		// query parameters.
		StringBuilder canonical = new StringBuilder(ex.getRequestMethod()).append('\n').append(ex.getRequestURI().getRawPath()).append('\n')
				.append(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery()).append('\n');
		for (String name : m.group(5).split(";"))
		{
			canonical.append(name).append(':').append(String.valueOf(ex.getRequestHeaders().getFirst(name)).trim()).append('\n');
		}
		canonical.append('\n').append(m.group(5)).append('\n').append(hex(MessageDigest.getInstance("SHA-256").digest(body)));
		String scope = m.group(2) + "/" + m.group(3) + "/" + m.group(4) + "/aws4_request";
		// X-Amz-Date is checked against neither the clock nor the credential's date, so an old
		// signature still passes. AWS rejects requests whose time is too far off.
		String toSign = "AWS4-HMAC-SHA256\n" + ex.getRequestHeaders().getFirst("X-Amz-Date") + "\n" + scope + "\n"
				+ hex(MessageDigest.getInstance("SHA-256").digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
		byte[] key = ("AWS4" + c.path("secret_key").asText()).getBytes(StandardCharsets.UTF_8);
		for (String part : new String[] { m.group(2), m.group(3), m.group(4), "aws4_request", toSign })
		{
			key = hmac(key, part);
		}
		return hex(key).equals(m.group(6));
	}

	private static byte[] hmac(byte[] key, String data) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
	}

	private static String hex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
		{
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
