/*
 * Stand-in replacement for the Salesforce REST API (stubs/), doing the real work: the OAuth
 * password grant, and SOQL "SELECT field, ... FROM Object" over stubs/data/<Object>.csv, paged with
 * nextRecordsUrl by the batchSize of Sforce-Query-Options.
 */
package standins;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

/** login.salesforce.com and the instance host that login answers. */
public class SalesforceStandIn implements HttpsFront.Route
{
	private static final Pattern SOQL = Pattern.compile("(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)\\s*");
	private static final Pattern QUERY = Pattern.compile("/services/data/(v[\\d.]+)/query(?:/([\\w-]+)-(\\d+))?/?");
	private static final Pattern BATCH_SIZE = Pattern.compile("batchSize=(\\d+)");

	private final Set<String> _tokens = ConcurrentHashMap.newKeySet();
	/** Open query cursors: id to {object, fields, page size}. */
	private final Map<String, String[]> _cursors = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange ex) throws Exception
	{
		String path = ex.getRequestURI().getPath();
		if (path.equals("/services/oauth2/token") && ex.getRequestMethod().equals("POST"))
		{
			login(ex);
			return;
		}
		Matcher m = QUERY.matcher(path);
		if (!m.matches())
		{
			Http.send(ex, 404, List.of(Http.map("errorCode", "NOT_FOUND", "message", "The requested resource does not exist")));
			return;
		}
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		if (!auth.matches("(OAuth|Bearer) .+") || !_tokens.contains(auth.substring(auth.indexOf(' ') + 1)))
		{
			Http.send(ex, 401, List.of(Http.map("errorCode", "INVALID_SESSION_ID", "message", "Session expired or invalid")));
			return;
		}

		String cursor = m.group(2);
		int offset = 0;
		String[] query;
		if (cursor == null)
		{
			Matcher soql = SOQL.matcher(Http.query(ex).getOrDefault("q", ""));
			if (!soql.matches())
			{
				Http.send(ex, 400, List.of(Http.map("errorCode", "MALFORMED_QUERY", "message", "Only SELECT fields FROM Object is served")));
				return;
			}
			Matcher size = BATCH_SIZE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Sforce-Query-Options")));
			String pageSize = size.find() ? String.valueOf(Math.max(200, Math.min(2000, Integer.parseInt(size.group(1))))) : "2000";
			cursor = "01g" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
			query = new String[] { soql.group(2), soql.group(1), pageSize };
			_cursors.put(cursor, query);
		}
		else
		{
			query = _cursors.get(cursor);
			offset = Integer.parseInt(m.group(3));
			if (query == null)
			{
				Http.send(ex, 400, List.of(Http.map("errorCode", "INVALID_QUERY_LOCATOR", "message", "invalid query locator")));
				return;
			}
		}

		String object = query[0];
		List<Map<String, String>> rows;
		try
		{
			rows = Data.csv(object + ".csv");
		}
		catch (java.nio.file.NoSuchFileException e)
		{
			Http.send(ex, 400, List.of(Http.map("errorCode", "INVALID_TYPE", "message", "sObject type '" + object + "' is not supported.")));
			return;
		}
		int pageSize = Integer.parseInt(query[2]);
		List<Object> records = new ArrayList<>();
		for (int i = offset; i < Math.min(rows.size(), offset + pageSize); i++)
		{
			Map<String, Object> record = Http.map("attributes", Http.map("type", object, "url",
					"/services/data/" + m.group(1) + "/sobjects/" + object + "/" + rows.get(i).get("Id")));
			// Field names are only checked against rows that fall on the current page, so a query
			// over an empty CSV or an empty page returns no INVALID_FIELD error for an unknown
			// column. Salesforce rejects such a query whatever rows it would have matched.
			for (String field : query[1].split("\\s*,\\s*"))
			{
				if (!rows.get(i).containsKey(field))
				{
					Http.send(ex, 400, List.of(Http.map("errorCode", "INVALID_FIELD", "message", "No such column '" + field + "' on entity '" + object + "'")));
					return;
				}
				record.put(field, rows.get(i).get(field));
			}
			records.add(record);
		}
		int next = offset + pageSize;
		Map<String, Object> answer = Http.map("totalSize", rows.size(), "done", next >= rows.size());
		if (next < rows.size())
		{
			answer.put("nextRecordsUrl", "/services/data/" + m.group(1) + "/query/" + cursor + "-" + next);
		}
		else
		{
			_cursors.remove(cursor);
		}
		answer.put("records", records);
		Http.send(ex, 200, answer);
	}

	private void login(HttpExchange ex) throws Exception
	{
		Map<String, String> q = Http.query(ex);
		if (q.isEmpty())
		{
			q = Http.query(Http.body(ex));
		}
		JsonNode c = Data.credentials("salesforce");
		if (!"password".equals(q.get("grant_type")) || !c.path("consumer_key").asText().equals(q.get("client_id"))
				|| !c.path("consumer_secret").asText().equals(q.get("client_secret")))
		{
			Http.send(ex, 400, Http.map("error", "invalid_client_id", "error_description", "client identifier invalid"));
			return;
		}
		if (!c.path("username").asText().equals(q.get("username"))
				|| !(c.path("password").asText() + c.path("security_token").asText()).equals(q.get("password")))
		{
			Http.send(ex, 400, Http.map("error", "invalid_grant", "error_description", "authentication failure"));
			return;
		}
		String token = "00D" + UUID.randomUUID().toString().replace("-", "");
		_tokens.add(token);
		// The token answer has no id or signature fields, both of which Salesforce includes.
		// Tokens are also never removed from the set, so a session here never expires.
		Http.send(ex, 200, Http.map("access_token", token, "instance_url", c.path("instance_url").asText(), "token_type", "Bearer",
				"issued_at", String.valueOf(System.currentTimeMillis())));
	}
}
