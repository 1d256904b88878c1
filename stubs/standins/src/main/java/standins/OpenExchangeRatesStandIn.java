/*
 * Stand-in replacement for the openexchangerates.org API (stubs/), doing the real work from
 * stubs/data/openexchangerates.csv: rates per date stored against USD, converted to the asked base.
 */
package standins;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

/** /api/latest.json, /api/historical/yyyy-MM-dd.json and /api/usage.json, each with app_id. */
public class OpenExchangeRatesStandIn implements HttpsFront.Route
{
	private static final Pattern HISTORICAL = Pattern.compile("/api/historical/(\\d{4}-\\d{2}-\\d{2})\\.json");
	private final Map<String, AtomicInteger> _usage = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange ex) throws Exception
	{
		Map<String, String> q = Http.query(ex);
		String appId = q.get("app_id");
		if (appId == null || !Data.contains(Data.credentials("openexchangerates").path("app_ids"), appId))
		{
			error(ex, 401, "invalid_app_id", "Invalid App ID provided.");
			return;
		}
		int requests = _usage.computeIfAbsent(appId, k -> new AtomicInteger()).incrementAndGet();

		String path = ex.getRequestURI().getPath();
		TreeMap<String, Map<String, Double>> byDate = new TreeMap<>();
		for (Map<String, String> row : Data.csv("openexchangerates.csv"))
		{
			byDate.computeIfAbsent(row.get("date"), d -> new TreeMap<>()).put(row.get("currency"), Double.valueOf(row.get("rate_per_usd")));
		}

		Matcher m = HISTORICAL.matcher(path);
		String date;
		if (path.equals("/api/usage.json"))
		{
			Http.send(ex, 200, Http.map("status", 200, "data", Http.map("app_id", appId, "status", "active",
					"usage", Http.map("requests", requests))));
			return;
		}
		else if (path.equals("/api/latest.json"))
		{
			// The latest rates here are those of the last date in the CSV, with a midnight UTC
			// timestamp, whereas the public API gives its current rates with the time they were
			// last updated.
			date = byDate.lastKey();
		}
		else if (m.matches())
		{
			date = m.group(1);
		}
		else
		{
			error(ex, 404, "not_found", "Unknown route " + path);
			return;
		}

		Map<String, Double> usd = byDate.get(date);
		String base = q.getOrDefault("base", "USD");
		if (usd == null)
		{
			error(ex, 400, "not_available", "No rates for " + date);
			return;
		}
		if (!usd.containsKey(base))
		{
			error(ex, 400, "invalid_base", "Unknown base " + base);
			return;
		}
		Map<String, Double> rates = new TreeMap<>();
		for (Map.Entry<String, Double> e : usd.entrySet())
		{
			rates.put(e.getKey(), e.getValue() / usd.get(base));
		}
		long timestamp = java.time.LocalDate.parse(date).atStartOfDay(java.time.ZoneOffset.UTC).toEpochSecond();
		Http.send(ex, 200, Http.map("disclaimer", "Stand-in data", "timestamp", timestamp, "base", base, "rates", rates));
	}

	private static void error(HttpExchange ex, int status, String message, String description) throws java.io.IOException
	{
		Http.send(ex, status, Http.map("error", true, "status", status, "message", message, "description", description));
	}
}
