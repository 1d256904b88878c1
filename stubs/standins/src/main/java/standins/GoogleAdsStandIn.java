/*
 * Plain stand-in for Google sign-in (OAuth refresh-token and service-account JWT-bearer grants) and
 * the AdWords v201802 report download (stubs/), not rebuilt: tokens are issued for the client and
 * refresh token of stubs/data/credentials.json, or for a JWT signed by the key of the service
 * account's certificate there, naming that account and scopes it holds; a download must carry such
 * a token, the developer token and a known client customer id, and answers the AWQL query's fields
 * as CSV from stubs/data/<REPORT>.csv, honouring the skip-header, skip-column-header and
 * skip-summary headers.
 */
package standins;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

/** oauth2.googleapis.com/token, accounts.google.com/o/oauth2/token and adwords.google.com. */
public class GoogleAdsStandIn implements HttpsFront.Route
{
	private static final Pattern AWQL = Pattern.compile(
			"(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+.+?)?(?:\\s+DURING\\s+(\\d{8})\\s*,\\s*(\\d{8}))?\\s*");

	private final Set<String> _tokens = ConcurrentHashMap.newKeySet();

	@Override
	public void handle(HttpExchange ex) throws Exception
	{
		JsonNode c = Data.credentials("google");
		// The AdWords library joins its endpoint and path with a doubled slash.
		String path = ex.getRequestURI().toString().replaceFirst("\\?.*", "").replaceAll("/+", "/");
		if (path.equals("/token") || path.equals("/o/oauth2/token"))
		{
			Map<String, String> form = Http.query(Http.body(ex));
			if ("urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")))
			{
				if (!serviceAccountAssertion(c, String.valueOf(form.get("assertion"))))
				{
					Http.send(ex, 400, Http.map("error", "invalid_grant", "error_description", "Invalid JWT Signature, issuer or scope."));
					return;
				}
			}
			else if (!"refresh_token".equals(form.get("grant_type")) || !c.path("client_id").asText().equals(form.get("client_id"))
					|| !c.path("client_secret").asText().equals(form.get("client_secret"))
					|| !c.path("refresh_token").asText().equals(form.get("refresh_token")))
			{
				Http.send(ex, 400, Http.map("error", "invalid_grant", "error_description", "Bad client or refresh token."));
				return;
			}
			String token = "ya29.standin-" + UUID.randomUUID();
			_tokens.add(token);
			Http.send(ex, 200, Http.map("access_token", token, "expires_in", 3599, "token_type", "Bearer"));
			return;
		}
		if (!path.equals("/api/adwords/reportdownload/v201802") || !ex.getRequestMethod().equals("POST"))
		{
			Http.send(ex, 404, "");
			return;
		}
		if (!issued(ex))
		{
			reportError(ex, 401, "AuthenticationError.OAUTH_TOKEN_INVALID");
			return;
		}
		if (!c.path("developer_token").asText().equals(ex.getRequestHeaders().getFirst("developerToken")))
		{
			reportError(ex, 400, "AuthenticationError.DEVELOPER_TOKEN_INVALID");
			return;
		}
		String customer = ex.getRequestHeaders().getFirst("clientCustomerId");
		if (!Data.contains(c.path("client_customer_ids"), customer))
		{
			reportError(ex, 400, "AuthenticationError.CUSTOMER_NOT_FOUND");
			return;
		}
		Map<String, String> form = Http.query(Http.body(ex));
		Matcher m = AWQL.matcher(String.valueOf(form.get("__rdquery")));
		if (!m.matches() || !"CSV".equals(form.get("__fmt")))
		{
			reportError(ex, 400, "QueryError.INVALID_QUERY_OR_FORMAT");
			return;
		}
		List<Map<String, String>> rows;
		try
		{
			rows = Data.csv(m.group(2) + ".csv");
		}
		catch (java.nio.file.NoSuchFileException e)
		{
			reportError(ex, 400, "ReportDefinitionError.INVALID_REPORT_TYPE");
			return;
		}
		String[] fields = m.group(1).split("\\s*,\\s*");
		StringBuilder csv = new StringBuilder();
		if (!"true".equals(ex.getRequestHeaders().getFirst("skipReportHeader")))
		{
			csv.append('"').append(m.group(2)).append(m.group(3) == null ? "" : " (" + m.group(3) + "-" + m.group(4) + ")").append("\"\n");
		}
		if (!"true".equals(ex.getRequestHeaders().getFirst("skipColumnHeader")))
		{
			csv.append(String.join(",", fields)).append('\n');
		}
		int count = 0;
		for (Map<String, String> row : rows)
		{
			String day = String.valueOf(row.get("Date")).replace("-", "");
			if (m.group(3) != null && row.containsKey("Date") && (day.compareTo(m.group(3)) < 0 || day.compareTo(m.group(4)) > 0))
			{
				continue;
			}
			StringBuilder line = new StringBuilder();
			for (String f : fields)
			{
				if (!row.containsKey(f))
				{
					reportError(ex, 400, "QueryError.INVALID_FIELD_NAME " + f);
					return;
				}
				line.append(line.length() == 0 ? "" : ",").append(row.get(f));
			}
			csv.append(line).append('\n');
			count++;
		}
		if (!"true".equals(ex.getRequestHeaders().getFirst("skipReportSummary")))
		{
			csv.append("Total rows,").append(count).append('\n');
		}
		byte[] bytes = csv.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/csv; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(bytes);
		}
	}

	/** True when the request carries a Bearer token that this sign-in issued. */
	public boolean issued(HttpExchange ex)
	{
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		return auth.startsWith("Bearer ") && _tokens.contains(auth.substring(7));
	}

	/** The JWT is signed with the service account's key, issued by it, for this endpoint and its scopes. */
	private static boolean serviceAccountAssertion(JsonNode c, String jwt) throws Exception
	{
		Claims claims;
		try (InputStream in = Files.newInputStream(Data.dir().resolve(c.path("service_account_certificate").asText())))
		{
			claims = Jwts.parserBuilder().setSigningKey(CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey())
					.build().parseClaimsJws(jwt).getBody();
		}
		catch (JwtException | IllegalArgumentException e)
		{
			return false;
		}
		for (String scope : String.valueOf(claims.get("scope")).split(" "))
		{
			if (!Data.contains(c.path("service_account_scopes"), scope))
			{
				return false;
			}
		}
		return c.path("service_account_email").asText().equals(claims.getIssuer())
				&& "https://oauth2.googleapis.com/token".equals(claims.getAudience());
	}

	private static void reportError(HttpExchange ex, int status, String type) throws java.io.IOException
	{
		byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><reportDownloadError><ApiError><type>" + type
				+ "</type><trigger></trigger><fieldPath></fieldPath></ApiError></reportDownloadError>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		ex.sendResponseHeaders(status, xml.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(xml);
		}
	}
}
