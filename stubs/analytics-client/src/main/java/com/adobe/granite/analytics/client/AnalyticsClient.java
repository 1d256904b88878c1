/*
 * Replacement for the Adobe Analytics client library (no registry here serves it): only the members
 * that OmnitureStandardDataTap calls, speaking the Adobe Analytics 1.4 REST API over HTTPS.
 */
package com.adobe.granite.analytics.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Calls API methods at https://&lt;endpoint&gt;/admin/1.4/rest/ with a WSSE UsernameToken header.
 */
public class AnalyticsClient
{
	/** Maps the domain classes by their fields, which carry the API's JSON names. */
	public static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
			.setSerializationInclusion(JsonInclude.Include.NON_NULL)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private final String _endpoint;
	private final String _username;
	private final String _secret;

	AnalyticsClient(String endpoint, String username, String secret)
	{
		_endpoint = endpoint;
		_username = username;
		_secret = secret;
	}

	/**
	 * Posts body to the given API method and returns the parsed answer; an error answer throws
	 * ApiException carrying the API's error value.
	 */
	public JsonNode call(String method, Object body) throws IOException, ApiException
	{
		URL url = new URL("https://" + _endpoint + "/admin/1.4/rest/?method=" + method);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("X-WSSE", wsseHeader());
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setDoOutput(true);
		try (OutputStream os = connection.getOutputStream())
		{
			MAPPER.writeValue(os, body);
		}

		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		if (status >= 400)
		{
			JsonNode error = text.isEmpty() ? MAPPER.createObjectNode() : MAPPER.readTree(text);
			throw new ApiException(status, error.path("error").asText(null), error.path("error_description").asText(text));
		}
		return MAPPER.readTree(text);
	}

	private String wsseHeader() throws IOException
	{
		byte[] nonce = new byte[20];
		new SecureRandom().nextBytes(nonce);
		String created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date());

		ByteArrayOutputStream digest = new ByteArrayOutputStream();
		digest.write(nonce);
		digest.write(created.getBytes(StandardCharsets.UTF_8));
		digest.write(_secret.getBytes(StandardCharsets.UTF_8));
		try
		{
			byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(digest.toByteArray());
			Base64.Encoder b64 = Base64.getEncoder();
			return "UsernameToken Username=\"" + _username + "\", PasswordDigest=\"" + b64.encodeToString(sha1)
					+ "\", Nonce=\"" + b64.encodeToString(nonce) + "\", Created=\"" + created + "\"";
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
	}
}
