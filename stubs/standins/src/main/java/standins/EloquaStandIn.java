/*
 * Stand-in replacement for the Eloqua bulk API 2.0 (stubs/), doing the real work: contact export
 * definitions, syncs (pending, then success), data pages by offset and limit from
 * stubs/data/Contact.csv, and deletion of definitions. Basic authentication "Site\User:Password".
 */
package standins;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

/** secure.p01.eloqua.com/api/bulk/2.0/... */
public class EloquaStandIn implements HttpsFront.Route
{
	private static final String BASE = "/api/bulk/2.0";
	/**
	 * Only {{Contact.Field(name)}} and {{Contact.Id}} statements are accepted here, and anything
	 * else gets a 400. Eloqua also accepts other statements, such as account fields.
	 */
	private static final Pattern FIELD = Pattern.compile("\\{\\{Contact\\.(?:Field\\((\\w+)\\)|(Id))\\}\\}");

	private final AtomicInteger _ids = new AtomicInteger();
	/** Export definitions by uri. */
	private final Map<String, JsonNode> _exports = new ConcurrentHashMap<>();
	/** Syncs by uri: the export uri and how often its status was read. */
	private final Map<String, Object[]> _syncs = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange ex) throws Exception
	{
		JsonNode c = Data.credentials("eloqua");
		String expected = "Basic " + Base64.getEncoder().encodeToString((c.path("site").asText() + "\\" + c.path("user").asText()
				+ ":" + c.path("password").asText()).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization")))
		{
			Http.send(ex, 401, "");
			return;
		}
		String path = ex.getRequestURI().getPath();
		if (!path.startsWith(BASE))
		{
			Http.send(ex, 404, "");
			return;
		}
		String uri = path.substring(BASE.length()).replaceAll("/$", "");
		String method = ex.getRequestMethod();

		if (method.equals("POST") && uri.equals("/contacts/exports"))
		{
			JsonNode definition = Http.JSON.readTree(Http.body(ex));
			if (!definition.path("fields").isObject() || definition.path("fields").size() == 0)
			{
				Http.send(ex, 400, Http.map("failures", List.of(Http.map("field", "fields", "value", "", "constraint", "Must be present."))));
				return;
			}
			for (Iterator<JsonNode> it = definition.path("fields").elements(); it.hasNext();)
			{
				if (!FIELD.matcher(it.next().asText()).matches())
				{
					Http.send(ex, 400, Http.map("failures", List.of(Http.map("field", "fields", "constraint", "Must be a valid statement."))));
					return;
				}
			}
			String exportUri = "/contacts/exports/" + _ids.incrementAndGet();
			_exports.put(exportUri, definition);
			Http.send(ex, 201, Http.map("name", definition.path("name").asText(), "fields", definition.path("fields"), "uri", exportUri));
		}
		else if (method.equals("POST") && uri.equals("/syncs"))
		{
			String exportUri = Http.JSON.readTree(Http.body(ex)).path("syncedInstanceUri").asText();
			if (!_exports.containsKey(exportUri))
			{
				Http.send(ex, 400, Http.map("failures", List.of(Http.map("field", "syncedInstanceUri", "value", exportUri, "constraint", "Must reference an existing definition."))));
				return;
			}
			String syncUri = "/syncs/" + _ids.incrementAndGet();
			_syncs.put(syncUri, new Object[] { exportUri, new AtomicInteger() });
			Http.send(ex, 201, Http.map("syncedInstanceUri", exportUri, "status", "pending", "uri", syncUri));
		}
		else if (method.equals("GET") && _syncs.containsKey(uri))
		{
			// Reported pending on the first status read, then done.
			Object[] sync = _syncs.get(uri);
			// A sync here never ends in error or warning, although Eloqua syncs can.
			String status = ((AtomicInteger) sync[1]).getAndIncrement() == 0 ? "pending" : "success";
			Http.send(ex, 200, Http.map("syncedInstanceUri", sync[0], "status", status, "uri", uri));
		}
		else if (method.equals("GET") && uri.endsWith("/data") && _syncs.containsKey(uri.substring(0, uri.length() - 5)))
		{
			Object[] sync = _syncs.get(uri.substring(0, uri.length() - 5));
			JsonNode definition = _exports.get((String) sync[0]);
			// Data is refused until the sync's status has been read at least twice, a rule found
			// only in this code; Eloqua instead waits for the sync to actually finish.
			if (definition == null || ((AtomicInteger) sync[1]).get() < 2)
			{
				Http.send(ex, 400, Http.map("failures", List.of(Http.map("constraint", "Sync is not complete or its definition is gone."))));
				return;
			}
			sendData(ex, definition);
		}
		else if (method.equals("DELETE") && _exports.remove(uri) != null)
		{
			ex.sendResponseHeaders(204, -1);
		}
		else
		{
			Http.send(ex, 404, "");
		}
	}

	private static void sendData(HttpExchange ex, JsonNode definition) throws Exception
	{
		Map<String, String> q = Http.query(ex);
		int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
		int limit = Math.min(50000, Integer.parseInt(q.getOrDefault("limit", "1000")));
		List<Map<String, String>> contacts = Data.csv("Contact.csv");
		List<Object> items = new ArrayList<>();
		for (int i = offset; i < Math.min(contacts.size(), offset + limit); i++)
		{
			Map<String, Object> item = Http.map();
			for (Iterator<Map.Entry<String, JsonNode>> it = definition.path("fields").fields(); it.hasNext();)
			{
				Map.Entry<String, JsonNode> field = it.next();
				Matcher m = FIELD.matcher(field.getValue().asText());
				m.matches();
				item.put(field.getKey(), contacts.get(i).get(m.group(1) != null ? m.group(1) : "Id"));
			}
			items.add(item);
		}
		Http.send(ex, 200, Http.map("totalResults", contacts.size(), "limit", limit, "offset", offset, "count", items.size(),
				"hasMore", offset + items.size() < contacts.size(), "items", items));
	}
}
