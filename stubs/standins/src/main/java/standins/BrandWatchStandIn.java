/*
 * Stand-in replacement for the BrandWatch API (stubs/), doing the real work: mentions of a query
 * from stubs/data/mentions.csv, paged by page and pageSize, with the access token checked.
 */
package standins;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

/** api.brandwatch.com/projects/{projectId}/data/mentions?queryId=...&access_token=... */
public class BrandWatchStandIn implements HttpsFront.Route
{
	private static final Pattern MENTIONS = Pattern.compile("/projects/(\\d+)/data/mentions/?");

	@Override
	public void handle(HttpExchange ex) throws Exception
	{
		Map<String, String> q = Http.query(ex);
		if (!Data.contains(Data.credentials("brandwatch").path("access_tokens"), q.get("access_token")))
		{
			Http.send(ex, 401, Http.map("errors", List.of(Http.map("code", 401, "message", "Invalid access token"))));
			return;
		}
		Matcher m = MENTIONS.matcher(ex.getRequestURI().getPath());
		if (!m.matches() || q.get("queryId") == null)
		{
			Http.send(ex, 400, Http.map("errors", List.of(Http.map("code", 400, "message", "A project's mentions need a queryId"))));
			return;
		}
		int page = Integer.parseInt(q.getOrDefault("page", "0"));
		int pageSize = Math.min(5000, Integer.parseInt(q.getOrDefault("pageSize", "10")));

		List<Map<String, String>> mentions = new ArrayList<>();
		for (Map<String, String> row : Data.csv("mentions.csv"))
		{
			if (List.of(q.get("queryId").split(",")).contains(row.get("queryId")))
			{
				mentions.add(row);
			}
		}
		List<Object> results = new ArrayList<>();
		for (int i = page * pageSize; i < Math.min(mentions.size(), (page + 1) * pageSize); i++)
		{
			Map<String, String> row = mentions.get(i);
			// Each mention has only these five fields, and its date is set to midnight UTC, while
			// the Brandwatch API returns many more fields and the mention's own time.
			results.add(Http.map("queryId", Long.valueOf(row.get("queryId")), "resourceId", row.get("id"), "date",
					row.get("date") + "T00:00:00.000+0000", "title", row.get("title"), "sentiment", row.get("sentiment")));
		}
		Http.send(ex, 200, Http.map("resultsTotal", mentions.size(), "resultsPage", page, "resultsPageSize", pageSize, "results", results));
	}
}
