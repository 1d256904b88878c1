/*
 * Turns JSON text into a Jackson tree through a single ObjectMapper kept for all calls, instead of
 * building one per parse.
 */
package tenx.common.utils.json;

import java.io.IOException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtilities
{
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JsonUtilities()
	{

	}

	/**
	 * Parses a JSON text into a tree.
	 */
	public static JsonNode getJsonNode(String json) throws IOException
	{
		return MAPPER.readTree(json);
	}
}
