package tenx.common.plumblets;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

import tenx.common.utils.Snippets;

public class Utilities
{

	private Utilities()
	{

	}

	/**
	 * @param d incoming date that has to be converted to a string using the given string format
	 * @param format incoming string based date format
	 * @return String representation of the input date
	 * @throws ParseException
	 * @throws IllegalArgumentException
	 */
	public static String GetStringFromDate(DateTime d, String format) throws ParseException, IllegalArgumentException
	{
		Snippets.ThrowIfNull(d, "Please pass in a valid date object!");
		Snippets.ThrowIfNullOrEmptyString(format, "Please pass a non-null non-empty string representing a valid date format!");

		DateTimeFormatter df = new DateTimeFormatterBuilder().appendPattern(format).toFormatter();
		return df.print(d);
	}

	/**
	 * Given an Http endpoint, formulates a valid URI by appending the Query Param Key and Values to the end.
	 * The QueryParams Map cannot be null, though it can be empty. A Query Param Key cannot be null or empty.
	 * If the 'throwOnEmptyValues' flag is set to false, Query Param Values can be null, empty or non-empty.
	 * If the 'throwOnEmptyValues' flag is set to true, Query Param Values cannot be null or empty.
	 * 
	 * @param endpoint endpoint that starts with "http" or "https"
	 * @param queryParams Map of Query Param Keys and Values
	 * @param throwOnEmptyValues indicates whether encountering null or empty Query Param Values should pull plug on operation.
	 * @return a valid Http Uri
	 */
	public static String getHttpUri(String endpoint, Map<String, String> queryParams, boolean throwOnEmptyValues)
	{
		Snippets.ThrowIfNullOrEmptyString(endpoint, "'endpoint' cannot be null or empty!");

		// The default validator accepts only the http, https and ftp schemes.
		UrlValidator uv = new UrlValidator();
		if (!uv.isValid(endpoint))
		{
			throw new IllegalArgumentException("'" + endpoint + "' is NOT a valid endpoint!");
		}

		// Only one trailing "/" and then one trailing "\" are removed, so query parameters attach
		// straight to the path.
		endpoint = StringUtils.removeEnd(endpoint, "/");
		endpoint = StringUtils.removeEnd(endpoint, "\\");

		String uri = endpoint;
		// A null map fails here with NullPointerException.
		if (!queryParams.isEmpty())
		{
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : queryParams.entrySet())
			{
				String k = entry.getKey();
				Snippets.ThrowIfNullOrEmptyString(k, "Found a Query Param Key that was null or empty!");

				String v = entry.getValue();
				if (v == null) { v = ""; }
				if (v.isEmpty() && throwOnEmptyValues)
				{
					throw new IllegalArgumentException("Query Param Value cannot be null or empty!");
				}

				// Keys and values are form-encoded and joined in map iteration order. For example,
				// {a=1 2, b=null} with throwOnEmptyValues false gives "...?a=1+2&b=".
				sb.append(URLEncoder.encode(k, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8) + "&");
			}

			// Turns "a=1&b=&" into "?a=1&b=" by adding the leading "?" and dropping the trailing
			// "&".
			if (sb.length() > 0)
			{
				sb.insert(0, "?");
				sb.deleteCharAt(sb.length() - 1);
			}

			uri = uri + sb.toString();
		}

		return uri;
	}
}
