/*
 * Plain stand-in for Google's analytics and ad reporting APIs and Sheets values (stubs/), not
 * rebuilt: Analytics v3 data (analytics.googleapis.com), AdSense v1.4 and AdExchange Seller v2.0
 * reports (www.googleapis.com) and Sheets v4 values (sheets.googleapis.com). Each request must carry
 * a Bearer token that GoogleAdsStandIn issued. Reports are computed from stubs/data/ga.csv,
 * adsense.csv and adexchangeseller.csv: the account's rows in the date range, grouped by the asked
 * dimensions in their order, each asked metric summed, with the column types of
 * google-columns.csv. Sheet values are the A1 range of stubs/data/sheets/<spreadsheetId>/<sheet>.csv.
 */
package standins;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

import com.sun.net.httpserver.HttpExchange;

/** analytics.googleapis.com, www.googleapis.com (adsense, adexchangeseller) and sheets.googleapis.com. */
public class GoogleApisStandIn implements HttpsFront.Route
{
	private static final Pattern REPORTS = Pattern.compile("/(adsense/v1\\.4|adexchangeseller/v2\\.0)/accounts/([^/]+)/reports");
	private static final Pattern VALUES = Pattern.compile("/v4/spreadsheets/([^/]+)/values/(.+)");
	private static final Pattern A1 = Pattern.compile("([A-Za-z]*)(\\d*):([A-Za-z]*)(\\d*)");
	private static final Pattern DAYS_AGO = Pattern.compile("(\\d+)daysAgo");

	private final GoogleAdsStandIn _signIn;

	public GoogleApisStandIn(GoogleAdsStandIn signIn)
	{
		_signIn = signIn;
	}

	@Override
	public void handle(HttpExchange ex) throws Exception
	{
		String path = ex.getRequestURI().getPath();
		Matcher report = REPORTS.matcher(path);
		Matcher values = VALUES.matcher(path);
		try
		{
			if (!_signIn.issued(ex))
			{
				error(ex, 401, "authError", "Invalid Credentials");
			}
			else if (path.equals("/analytics/v3/data/ga"))
			{
				analytics(ex, Http.query(ex));
			}
			else if (report.matches())
			{
				report(ex, report.group(1).replaceFirst("/.*", ""), report.group(2));
			}
			else if (values.matches())
			{
				values(ex, values.group(1), values.group(2), Http.query(ex));
			}
			else
			{
				error(ex, 404, "notFound", "Not Found");
			}
		}
		catch (DateTimeParseException | NumberFormatException e)
		{
			error(ex, 400, "invalidParameter", "Invalid value: " + e.getMessage());
		}
	}

	private void analytics(HttpExchange ex, Map<String, String> q) throws Exception
	{
		List<Map<String, String>> data = Data.csv("ga.csv");
		String profile = q.get("ids");
		if (data.stream().noneMatch(row -> row.get("ids").equals(profile)))
		{
			error(ex, 403, "insufficientPermissions", "User does not have any Google Analytics account.");
			return;
		}
		List<String> dimensions = split(q.get("dimensions"));
		List<String> metrics = split(q.get("metrics"));
		Map<String, Map<String, String>> columns = columns(data);
		String unknown = unknown(columns, dimensions, metrics);
		if (unknown != null)
		{
			error(ex, 400, "invalidParameter", "Unknown dimension or metric: " + unknown);
			return;
		}
		List<Object> headers = new ArrayList<>();
		for (String name : concat(dimensions, metrics))
		{
			headers.add(Http.map("name", name, "columnType", columns.get(name).get("type"), "dataType", columns.get(name).get("dataType")));
		}
		List<List<String>> rows = report(data, "ids", profile, "ga:date", day(q.get("start-date")), day(q.get("end-date")), dimensions, metrics);
		int start = Integer.parseInt(q.getOrDefault("start-index", "1"));
		int max = Integer.parseInt(q.getOrDefault("max-results", "1000"));
		Map<String, Object> answer = Http.map("kind", "analytics#gaData", "itemsPerPage", max, "totalResults", rows.size(), "columnHeaders", headers);
		// Past the last row the answer has no rows at all.
		if (start - 1 < rows.size())
		{
			answer.put("rows", rows.subList(start - 1, Math.min(rows.size(), start - 1 + max)));
		}
		Http.send(ex, 200, answer);
	}

	/** AdSense v1.4 and AdExchange Seller v2.0 accounts/{accountId}/reports. */
	private void report(HttpExchange ex, String api, String account) throws Exception
	{
		List<Map<String, String>> data = Data.csv(api + ".csv");
		if (data.stream().noneMatch(row -> row.get("account").equals(account)))
		{
			error(ex, 404, "notFound", "Account not found: " + account);
			return;
		}
		List<String> dimensions = Http.values(ex, "dimension");
		List<String> metrics = Http.values(ex, "metric");
		Map<String, Map<String, String>> columns = columns(data);
		String unknown = unknown(columns, dimensions, metrics);
		if (unknown != null)
		{
			error(ex, 400, "invalidParameter", "Invalid dimension or metric: " + unknown);
			return;
		}
		List<Object> headers = new ArrayList<>();
		for (String name : concat(dimensions, metrics))
		{
			headers.add(Http.map("name", name, "type", columns.get(name).get("type")));
		}
		Map<String, String> q = Http.query(ex);
		List<List<String>> rows = report(data, "account", account, "DATE", day(q.get("startDate")), day(q.get("endDate")), dimensions, metrics);
		Map<String, Object> answer = Http.map("kind", api + "#report", "totalMatchedRows", String.valueOf(rows.size()), "headers", headers);
		if (!rows.isEmpty())
		{
			answer.put("rows", rows);
		}
		Http.send(ex, 200, answer);
	}

	/** Sheets v4 spreadsheets/{spreadsheetId}/values/{range}, by ROWS or COLUMNS. */
	private void values(HttpExchange ex, String spreadsheet, String range, Map<String, String> q) throws Exception
	{
		Path folder = Data.dir().resolve("sheets").resolve(spreadsheet);
		int bang = range.lastIndexOf('!');
		Path sheet = folder.resolve((bang < 0 ? range : range.substring(0, bang)).replaceAll("^'|'$", "") + ".csv");
		Matcher a1 = A1.matcher(bang < 0 ? ":" : range.substring(bang + 1));
		if (!Files.isDirectory(folder))
		{
			error(ex, 404, "notFound", "Requested entity was not found.");
			return;
		}
		if (!Files.isRegularFile(sheet) || !a1.matches())
		{
			error(ex, 400, "badRequest", "Unable to parse range: " + range);
			return;
		}
		List<List<String>> cells = new ArrayList<>();
		try (Reader in = Files.newBufferedReader(sheet))
		{
			for (CSVRecord record : CSVFormat.RFC4180.parse(in))
			{
				cells.add(record.toList());
			}
		}
		int firstColumn = column(a1.group(1), 1);
		int lastColumn = column(a1.group(3), Integer.MAX_VALUE);
		int lastRow = a1.group(4).isEmpty() ? cells.size() : Math.min(cells.size(), Integer.parseInt(a1.group(4)));
		List<List<String>> rows = new ArrayList<>();
		for (int r = a1.group(2).isEmpty() ? 1 : Integer.parseInt(a1.group(2)); r <= lastRow; r++)
		{
			List<String> row = cells.get(r - 1);
			rows.add(new ArrayList<>(row.subList(Math.min(firstColumn - 1, row.size()), Math.min(lastColumn, row.size()))));
		}
		List<List<String>> values = rows;
		if ("COLUMNS".equals(q.get("majorDimension")))
		{
			values = new ArrayList<>();
			for (int r = 0; r < rows.size(); r++)
			{
				for (int c = 0; c < rows.get(r).size(); c++)
				{
					while (values.size() <= c)
					{
						values.add(new ArrayList<>());
					}
					while (values.get(c).size() < r)
					{
						values.get(c).add("");
					}
					values.get(c).add(rows.get(r).get(c));
				}
			}
		}
		// UNFORMATTED_VALUE answers number cells as JSON numbers.
		List<List<Object>> typed = new ArrayList<>();
		for (List<String> row : values)
		{
			List<Object> cellsOut = new ArrayList<>();
			for (String value : row)
			{
				cellsOut.add("UNFORMATTED_VALUE".equals(q.get("valueRenderOption")) && value.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(value) : value);
			}
			typed.add(cellsOut);
		}
		Map<String, Object> answer = Http.map("range", range, "majorDimension", q.getOrDefault("majorDimension", "ROWS"));
		if (!typed.isEmpty())
		{
			answer.put("values", typed);
		}
		Http.send(ex, 200, answer);
	}

	/** The account's rows dated from start to end, grouped by the dimensions in their order, each metric summed. */
	private static List<List<String>> report(List<Map<String, String>> data, String accountColumn, String account, String dateColumn,
			String start, String end, List<String> dimensions, List<String> metrics)
	{
		Map<List<String>, BigDecimal[]> groups = new TreeMap<>(Comparator.comparing((List<String> key) -> String.join("\u0001", key)));
		for (Map<String, String> row : data)
		{
			String day = row.get(dateColumn).replace("-", "");
			if (!row.get(accountColumn).equals(account) || day.compareTo(start) < 0 || day.compareTo(end) > 0)
			{
				continue;
			}
			List<String> key = new ArrayList<>();
			for (String dimension : dimensions)
			{
				key.add(row.get(dimension));
			}
			BigDecimal[] sums = groups.computeIfAbsent(key, k -> {
				BigDecimal[] zeros = new BigDecimal[metrics.size()];
				Arrays.fill(zeros, BigDecimal.ZERO);
				return zeros;
			});
			for (int i = 0; i < metrics.size(); i++)
			{
				sums[i] = sums[i].add(new BigDecimal(row.get(metrics.get(i))));
			}
		}
		List<List<String>> rows = new ArrayList<>();
		groups.forEach((key, sums) -> {
			List<String> row = new ArrayList<>(key);
			for (BigDecimal sum : sums)
			{
				row.add(sum.toPlainString());
			}
			rows.add(row);
		});
		return rows;
	}

	/** The columns of google-columns.csv that the data file holds. */
	private static Map<String, Map<String, String>> columns(List<Map<String, String>> data) throws IOException
	{
		Map<String, Map<String, String>> columns = new HashMap<>();
		for (Map<String, String> column : Data.csv("google-columns.csv"))
		{
			if (!data.isEmpty() && data.get(0).containsKey(column.get("name")))
			{
				columns.put(column.get("name"), column);
			}
		}
		return columns;
	}

	/** The first asked column that the data lacks, or that is asked as a dimension and is a metric or the other way round. */
	private static String unknown(Map<String, Map<String, String>> columns, List<String> dimensions, List<String> metrics)
	{
		for (String name : concat(dimensions, metrics))
		{
			Map<String, String> column = columns.get(name);
			if (column == null || column.get("type").equals("DIMENSION") != dimensions.contains(name))
			{
				return name;
			}
		}
		return null;
	}

	/** yyyyMMdd of a YYYY-MM-DD date, today, yesterday or NdaysAgo. */
	private static String day(String date)
	{
		Matcher ago = DAYS_AGO.matcher(String.valueOf(date));
		LocalDate day = "today".equals(date) ? LocalDate.now()
				: "yesterday".equals(date) ? LocalDate.now().minusDays(1)
				: ago.matches() ? LocalDate.now().minusDays(Long.parseLong(ago.group(1))) : LocalDate.parse(String.valueOf(date));
		return day.format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	/** 1 for A, 27 for AA; the default for no letters. */
	private static int column(String letters, int otherwise)
	{
		int n = 0;
		for (char ch : letters.toUpperCase(Locale.ROOT).toCharArray())
		{
			n = n * 26 + ch - 'A' + 1;
		}
		return letters.isEmpty() ? otherwise : n;
	}

	private static List<String> split(String names)
	{
		return names == null || names.isEmpty() ? List.of() : Arrays.asList(names.split(","));
	}

	private static List<String> concat(List<String> first, List<String> second)
	{
		List<String> all = new ArrayList<>(first);
		all.addAll(second);
		return all;
	}

	private static void error(HttpExchange ex, int code, String reason, String message) throws IOException
	{
		Http.send(ex, code, Http.map("error", Http.map("code", code, "message", message, "errors",
				List.of(Http.map("domain", "global", "reason", reason, "message", message)))));
	}
}
