package tenx.common.utils;

import java.io.File;
import java.util.Collection;

import org.joda.time.DateTime;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Argument checks shared by the plumblets. Each check throws IllegalArgumentException with the
 * given message.
 */
public class Snippets
{
	private Snippets()
	{

	}

	public static void ThrowIfNull(Object o, String message)
	{
		if (o == null)
		{
			throw new IllegalArgumentException(message);
		}
	}

	public static void ThrowIfNullOrEmptyString(String s, String message)
	{
		if (s == null || s.isEmpty())
		{
			throw new IllegalArgumentException(message);
		}
	}

	public static void ThrowIfNullOrEmptyCollection(Collection<?> c, String message)
	{
		if (c == null || c.isEmpty())
		{
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Throws when value is less than min.
	 */
	public static void ThrowIfLessThan(long min, long value)
	{
		if (value < min)
		{
			throw new IllegalArgumentException(value + " should not be less than " + min + "!");
		}
	}

	public static void ThrowIfNotObject(JsonNode node, String message)
	{
		if (node == null || !node.isObject())
		{
			throw new IllegalArgumentException(message);
		}
	}

	public static void ThrowIfNotArrayNode(JsonNode node, String message)
	{
		if (node == null || !node.isArray())
		{
			throw new IllegalArgumentException(message);
		}
	}

	public static void ThrowIfNotTextualValueNode(JsonNode node, String message)
	{
		if (node == null || !node.isTextual())
		{
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Throws unless path names an existing local file.
	 */
	public static void ThrowIfNotValidFilePath(String path)
	{
		ThrowIfNullOrEmptyString(path, "file path cannot be null or empty!");
		if (!new File(path).isFile())
		{
			throw new IllegalArgumentException(path + " is not a valid file path!");
		}
	}

	/**
	 * True when every given (non-null) date is in the time zone of the first one.
	 */
	public static boolean IsSameTimezone(DateTime first, DateTime second, DateTime third, DateTime fourth)
	{
		ThrowIfNull(first, "first date cannot be null!");
		for (DateTime d : new DateTime[] { second, third, fourth })
		{
			if (d != null && !d.getZone().equals(first.getZone()))
			{
				return false;
			}
		}
		return true;
	}
}
