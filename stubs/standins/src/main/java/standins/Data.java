/*
 * Part of the plumblets stand-ins (stubs/): reads the stand-ins' data files.
 */
package standins;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The stand-ins' records and credentials, from stubs/data or from the folder that
 * -Dstandins.data=DIR names. Files are read on each use, so a run may change them.
 */
public final class Data
{
	private Data()
	{
	}

	public static Path dir()
	{
		return Path.of(System.getProperty("standins.data", "stubs/data"));
	}

	/** A service's entry in credentials.json. */
	public static JsonNode credentials(String service) throws IOException
	{
		return Http.JSON.readTree(dir().resolve("credentials.json").toFile()).path(service);
	}

	/** The rows of a CSV file with a header line, as maps from column to value. */
	public static List<Map<String, String>> csv(String name) throws IOException
	{
		List<Map<String, String>> rows = new ArrayList<>();
		try (Reader in = Files.newBufferedReader(dir().resolve(name));
				CSVParser parser = CSVFormat.RFC4180.builder().setHeader().setSkipHeaderRecord(true).build().parse(in))
		{
			for (CSVRecord record : parser)
			{
				rows.add(record.toMap());
			}
		}
		return rows;
	}

	/** True when the JSON array holds the text. */
	public static boolean contains(JsonNode array, String value)
	{
		for (JsonNode n : array)
		{
			if (n.asText().equals(value))
			{
				return true;
			}
		}
		return false;
	}
}
