/*
 * Plain stand-in for the Adobe Analytics 1.4 REST API (stubs/), an analytics service that is not
 * rebuilt: the X-WSSE header is checked against the user and secret of stubs/data/credentials.json;
 * DataSources.UploadData answers true; Report.Queue answers a report id; Report.Get answers
 * report_not_ready once, then the report built from stubs/data/omniture.csv for the dates,
 * granularity, elements and metrics asked.
 */
package standins;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

/** api.omniture.com and api2.omniture.com: /admin/1.4/rest/?method=... */
public class OmnitureStandIn implements HttpsFront.Route
{
	private static final Pattern WSSE = Pattern.compile(
			"UsernameToken Username=\"([^\"]*)\", PasswordDigest=\"([^\"]*)\", Nonce=\"([^\"]*)\", Created=\"([^\"]*)\"");

	private final AtomicInteger _ids = new AtomicInteger(1000);
	/** Queued report descriptions by id, and how often each was asked for. */
	private final Map<Integer, JsonNode> _queued = new ConcurrentHashMap<>();
	private final Map<Integer, AtomicInteger> _asked = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange ex) throws Exception
	{
		JsonNode c = Data.credentials("omniture");
		if (!validWsse(ex.getRequestHeaders().getFirst("X-WSSE"), c))
		{
			error(ex, 401, "Bad Request", "The WSSE header is missing or its digest does not match.");
			return;
		}
		String method = Http.query(ex).getOrDefault("method", "");
		String body = Http.body(ex);
		// Any keys of the report description that are not read below, such as segments, top or
		// sortBy, are ignored here, while the public API applies them to the report.
		JsonNode request = body.isEmpty() ? Http.JSON.createObjectNode() : Http.JSON.readTree(body);
		if (method.equals("DataSources.UploadData"))
		{
			boolean ok = request.path("columns").isArray() && request.path("rows").isArray()
					&& Data.contains(c.path("report_suites"), request.path("reportSuiteID").asText());
			if (ok)
			{
				Http.send(ex, 200, "true");
			}
			else
			{
				error(ex, 400, "invalid_data", "reportSuiteID, columns and rows are required");
			}
		}
		else if (method.equals("Report.Queue"))
		{
			JsonNode description = request.path("reportDescription");
			if (!Data.contains(c.path("report_suites"), description.path("reportSuiteID").asText()))
			{
				error(ex, 400, "report_suite_id_invalid", "Unknown report suite");
				return;
			}
			int id = _ids.incrementAndGet();
			_queued.put(id, description);
			_asked.put(id, new AtomicInteger());
			Http.send(ex, 200, Http.map("reportID", id));
		}
		else if (method.equals("Report.Get"))
		{
			int id = request.path("reportID").asInt();
			if (!_queued.containsKey(id))
			{
				error(ex, 400, "report_id_invalid", "Unknown report id");
			}
			else if (_asked.get(id).getAndIncrement() == 0)
			{
				error(ex, 400, "report_not_ready", "Report not ready");
			}
			else
			{
				report(ex, _queued.get(id), c.path("names"));
			}
		}
		else
		{
			error(ex, 400, "method_invalid", "Unknown method " + method);
		}
	}

	private static boolean validWsse(String header, JsonNode c) throws Exception
	{
		Matcher m = WSSE.matcher(String.valueOf(header));
		if (!m.matches() || !m.group(1).equals(c.path("username").asText()))
		{
			return false;
		}
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(Base64.getDecoder().decode(m.group(3)));
		sha1.update(m.group(4).getBytes(StandardCharsets.UTF_8));
		sha1.update(c.path("secret").asText().getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(sha1.digest()).equals(m.group(2));
	}

	private static void report(HttpExchange ex, JsonNode d, JsonNode names) throws Exception
	{
		List<String> elements = new ArrayList<>();
		List<String> metrics = new ArrayList<>();
		d.path("elements").forEach(e -> elements.add(e.path("id").asText()));
		d.path("metrics").forEach(e -> metrics.add(e.path("id").asText()));
		List<String> ids = new ArrayList<>(elements);
		ids.addAll(metrics);
		for (String id : ids)
		{
			if (!names.has(id))
			{
				error(ex, 400, (elements.contains(id) ? "element" : "metric") + "_id_invalid", "Unknown id " + id);
				return;
			}
		}
		LocalDate from = LocalDate.parse(d.path("dateFrom").asText());
		LocalDate to = LocalDate.parse(d.path("dateTo").asText());
		String granularity = d.path("dateGranularity").asText("day");

		// Period name, then each element's value, to the summed metrics.
		Map<String, Object> tree = new LinkedHashMap<>();
		for (Map<String, String> row : Data.csv("omniture.csv"))
		{
			LocalDate date = LocalDate.parse(row.get("date"));
			if (date.isBefore(from) || date.isAfter(to))
			{
				continue;
			}
			Map<String, Object> node = tree;
			List<String> path = new ArrayList<>();
			path.add(period(date, granularity));
			elements.forEach(e -> path.add(row.get(e)));
			for (String key : path.subList(0, path.size() - 1))
			{
				node = cast(node.computeIfAbsent(key, k -> new LinkedHashMap<String, Object>()));
			}
			double[] counts = (double[]) node.computeIfAbsent(path.get(path.size() - 1), k -> new double[metrics.size()]);
			for (int i = 0; i < metrics.size(); i++)
			{
				counts[i] += Double.parseDouble(row.get(metrics.get(i)));
			}
		}
		List<Object> named = new ArrayList<>();
		elements.forEach(e -> named.add(Http.map("id", e, "name", names.path(e).asText())));
		List<Object> metricNames = new ArrayList<>();
		metrics.forEach(m -> metricNames.add(Http.map("id", m, "name", names.path(m).asText(), "type", "number")));
		// The report is always labelled trended and is split by day when dateGranularity is
		// absent, whereas the public API returns a ranked report when no granularity is given.
		Http.send(ex, 200, Http.map("report", Http.map("type", "trended", "reportSuite", Http.map("id", d.path("reportSuiteID").asText()),
				"period", from + " - " + to, "elements", named, "metrics", metricNames, "data", rows(tree))));
	}

	private static List<Object> rows(Map<String, Object> tree)
	{
		List<Object> rows = new ArrayList<>();
		for (Map.Entry<String, Object> e : tree.entrySet())
		{
			if (e.getValue() instanceof double[])
			{
				List<String> counts = new ArrayList<>();
				for (double v : (double[]) e.getValue())
				{
					counts.add(v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v));
				}
				rows.add(Http.map("name", e.getKey(), "counts", counts));
			}
			else
			{
				rows.add(Http.map("name", e.getKey(), "breakdown", rows(cast(e.getValue()))));
			}
		}
		return rows;
	}

	private static String period(LocalDate date, String granularity)
	{
		switch (granularity)
		{
			case "week":
				return "Week of " + date.minusDays(date.getDayOfWeek().getValue() % 7).format(DateTimeFormatter.ofPattern("MMM. d, yyyy", Locale.US));
			case "month":
				return date.format(DateTimeFormatter.ofPattern("MMM. yyyy", Locale.US));
			case "year":
				return String.valueOf(date.getYear());
			default:
				return date.format(DateTimeFormatter.ofPattern("EEE. d MMM. yyyy", Locale.US));
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> cast(Object o)
	{
		return (Map<String, Object>) o;
	}

	private static void error(HttpExchange ex, int status, String error, String description) throws java.io.IOException
	{
		Http.send(ex, status, Http.map("error", error, "error_description", description, "error_uri", null));
	}
}
