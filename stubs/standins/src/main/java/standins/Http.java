/*
 * Part of the plumblets stand-ins (stubs/): helpers shared by the stand-in handlers.
 */
package standins;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

/** Request parsing and answers for the stand-ins' handlers. */
public final class Http
{
	public static final ObjectMapper JSON = new ObjectMapper();

	private Http()
	{
	}

	/** The decoded query parameters of a request. */
	public static Map<String, String> query(HttpExchange ex)
	{
		return query(ex.getRequestURI().getRawQuery());
	}

	/** Decodes a query string or a form body. */
	public static Map<String, String> query(String raw)
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (raw != null && !raw.isEmpty())
		{
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** Every value of a query parameter that may repeat, in order. */
	public static List<String> values(HttpExchange ex, String name)
	{
		List<String> values = new ArrayList<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			if (pair.startsWith(name + "="))
			{
				values.add(URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	public static String body(HttpExchange ex) throws IOException
	{
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Answers with a JSON document (a String is sent as it is). */
	public static void send(HttpExchange ex, int status, Object json) throws IOException
	{
		byte[] bytes = (json instanceof String ? (String) json : JSON.writeValueAsString(json)).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(bytes);
		}
	}

	public static Map<String, Object> map(Object... keysAndValues)
	{
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}
}
