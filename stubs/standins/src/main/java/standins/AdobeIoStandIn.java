/*
 * Plain stand-in for Adobe sign-in (IMS JWT exchange) and the Adobe Target API (stubs/), not
 * rebuilt: the exchange checks client id and secret and the JWT's RS256 signature and claims against
 * stubs/data/credentials.json and the public key it names, and answers an access token; Target
 * answers GETs carrying that token and the api key with the JSON of stubs/data/adobe-target.json.
 */
package standins;

import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

/** ims-na1.adobelogin.com/ims/exchange/jwt/ and mc.adobe.io. */
public class AdobeIoStandIn implements HttpsFront.Route
{
	/**
	 * Tokens handed out stay valid as long as the process runs, because nothing ever removes them
	 * from this set; Adobe IMS access tokens expire.
	 */
	private final Set<String> _tokens = ConcurrentHashMap.newKeySet();

	@Override
	public void handle(HttpExchange ex) throws Exception
	{
		JsonNode c = Data.credentials("adobe_io");
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		if (host.startsWith("ims-"))
		{
			exchange(ex, c);
			return;
		}
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		if (!auth.startsWith("Bearer ") || !_tokens.contains(auth.substring(7))
				|| !c.path("api_key").asText().equals(ex.getRequestHeaders().getFirst("x-api-key")))
		{
			Http.send(ex, 401, Http.map("error_code", "401013", "message", "Oauth token is not valid"));
			return;
		}
		JsonNode answer = Http.JSON.readTree(Data.dir().resolve("adobe-target.json").toFile()).path(ex.getRequestURI().getPath());
		// Only GET gets an answer here, and any other method gets 404, although the Target API
		// also accepts writes.
		if (!ex.getRequestMethod().equals("GET") || answer.isMissingNode())
		{
			Http.send(ex, 404, Http.map("httpStatus", 404, "message", "Resource not found"));
			return;
		}
		Http.send(ex, 200, answer);
	}

	private void exchange(HttpExchange ex, JsonNode c) throws Exception
	{
		Map<String, String> form = Http.query(Http.body(ex));
		if (!ex.getRequestURI().getPath().equals("/ims/exchange/jwt/") || !c.path("api_key").asText().equals(form.get("client_id"))
				|| !c.path("client_secret").asText().equals(form.get("client_secret")))
		{
			Http.send(ex, 400, Http.map("error", "invalid_client", "error_description", "invalid client_id or client_secret"));
			return;
		}
		Claims claims;
		try
		{
			String pem = Files.readString(Data.dir().resolve(c.path("public_key").asText())).replaceAll("-----[A-Z ]+-----|\\s", "");
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
			claims = Jwts.parserBuilder().setSigningKey(key).build().parseClaimsJws(String.valueOf(form.get("jwt_token"))).getBody();
		}
		catch (Exception e)
		{
			Http.send(ex, 400, Http.map("error", "invalid_token", "error_description", "JWT token is incorrectly formatted or signed: " + e.getMessage()));
			return;
		}
		if (!c.path("org_id").asText().equals(claims.getIssuer()) || !c.path("technical_account_id").asText().equals(claims.getSubject())
				|| !("https://ims-na1.adobelogin.com/c/" + c.path("api_key").asText()).equals(claims.get("aud")))
		{
			Http.send(ex, 400, Http.map("error", "invalid_token", "error_description", "iss, sub or aud do not match the integration"));
			return;
		}
		String token = "eyStandIn." + UUID.randomUUID();
		_tokens.add(token);
		Http.send(ex, 200, Http.map("token_type", "bearer", "access_token", token, "expires_in", claims.getExpiration().getTime() - System.currentTimeMillis()));
	}
}
