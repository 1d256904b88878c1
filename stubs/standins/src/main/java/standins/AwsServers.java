/*
 * Part of the plumblets stand-ins (stubs/): starts the served AWS stand-ins, S3Proxy (S3, in-memory
 * store, answering TLS itself with the stand-in key) and ElasticMQ (SQS, reached through the HTTPS
 * front), with the credentials, buckets and queues of stubs/data/credentials.json.
 */
package standins;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.elasticmq.NodeAddress;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

public final class AwsServers
{
	private AwsServers()
	{
	}

	static void startS3(List<String> lines) throws Exception
	{
		JsonNode c = Data.credentials("aws");
		BlobStore store = ContextBuilder.newBuilder("transient").credentials(c.path("access_key").asText(), c.path("secret_key").asText())
				.build(BlobStoreContext.class).getBlobStore();
		for (JsonNode bucket : c.path("buckets"))
		{
			store.createContainerInLocation(null, bucket.asText());
		}
		S3Proxy s3 = S3Proxy.builder().blobStore(store)
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, c.path("access_key").asText(), c.path("secret_key").asText())
				.secureEndpoint(URI.create("https://" + c.path("s3_address").asText() + ":443"))
				.keyStore(System.getProperty("standins.keystore", "stubs/tls/standin.p12"), "changeit")
				.virtualHost("s3.amazonaws.com").build();
		s3.start();
		lines.add("S3    " + c.path("s3_address").asText() + ":443 (S3Proxy)  buckets " + c.path("buckets") + "; key "
				+ c.path("access_key").asText() + " / " + c.path("secret_key").asText() + ", region " + c.path("region").asText());
	}

	/** Starts ElasticMQ and returns the front's route to it. */
	static HttpsFront.Route startSqs(List<String> lines) throws Exception
	{
		JsonNode c = Data.credentials("aws");
		int port = c.path("sqs_port").asInt();
		String host = "sqs." + c.path("region").asText() + ".amazonaws.com";
		// Queue URLs name the front's host, so the SDK's later calls come back through it.
		SQSRestServerBuilder.withPort(port).withInterface("127.0.0.1").withServerAddress(new NodeAddress("https", host, 443, "")).start()
				.waitUntilStarted();
		for (JsonNode queue : c.path("queues"))
		{
			HttpURLConnection create = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/?Action=CreateQueue&QueueName=" + queue.asText()).openConnection();
			create.getInputStream().readAllBytes();
		}
		lines.add("SQS   " + host + " (ElasticMQ on 127.0.0.1:" + port + ")  queues " + c.path("queues") + "; same AWS key");
		return ex -> forward(ex, "http://127.0.0.1:" + port);
	}

	/** Hands a request on to a plain-HTTP server and copies its answer back. */
	static void forward(HttpExchange ex, String target) throws Exception
	{
		HttpURLConnection to = (HttpURLConnection) new URL(target + ex.getRequestURI()).openConnection();
		to.setRequestMethod(ex.getRequestMethod());
		for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
		{
			if (!h.getKey().equalsIgnoreCase("Host") && !h.getKey().equalsIgnoreCase("Content-Length"))
			{
				to.setRequestProperty(h.getKey(), String.join(",", h.getValue()));
			}
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		if (body.length > 0)
		{
			to.setDoOutput(true);
			try (OutputStream os = to.getOutputStream())
			{
				os.write(body);
			}
		}
		int status = to.getResponseCode();
		InputStream in = status < 400 ? to.getInputStream() : to.getErrorStream();
		byte[] answer = in == null ? new byte[0] : in.readAllBytes();
		String type = to.getContentType();
		if (type != null)
		{
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(answer);
		}
	}
}
