/*
 * Stand-in replacement for the DemandBase IP API (stubs/), doing the real work: the company of an IP
 * address from the ranges of stubs/data/demandbase.csv, with the key checked.
 */
package standins;

import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/** api.demandbase.com/api/v2/ip.json?key=...&query=IP */
public class DemandBaseStandIn implements HttpsFront.Route
{
	@Override
	public void handle(HttpExchange ex) throws Exception
	{
		Map<String, String> q = Http.query(ex);
		if (!Data.contains(Data.credentials("demandbase").path("keys"), q.get("key")))
		{
			Http.send(ex, 403, Http.map("error", "Invalid key"));
			return;
		}
		if (!ex.getRequestURI().getPath().matches("/api/v[23]/ip\\.json") || q.get("query") == null
				|| !q.get("query").matches("\\d{1,3}(\\.\\d{1,3}){3}"))
		{
			Http.send(ex, 400, Http.map("error", "query must be an IPv4 address"));
			return;
		}
		long ip = number(q.get("query"));
		for (Map<String, String> row : Data.csv("demandbase.csv"))
		{
			if (number(row.get("ip_from")) <= ip && ip <= number(row.get("ip_to")))
			{
				Http.send(ex, 200, Http.map("ip", q.get("query"), "company_name", row.get("company_name"), "industry",
						row.get("industry"), "city", row.get("city"), "country", row.get("country")));
				return;
			}
		}
		Http.send(ex, 404, Http.map("error", "No company found for " + q.get("query")));
	}

	private static long number(String ip)
	{
		long n = 0;
		for (String part : ip.split("\\."))
		{
			n = (n << 8) | Integer.parseInt(part);
		}
		return n;
	}
}
