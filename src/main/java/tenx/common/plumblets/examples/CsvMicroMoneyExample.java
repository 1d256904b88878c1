/*
 * Reads a CSV file with a header row through CsvDataPipe, then runs the XformMicroMoneyToCurrency
 * transform on the resulting table, then selects and prints every row. One JDBC connection carries
 * the table through all three steps. It outlives both the CSV pipe and the transform object, so it
 * is closed last.
 */
package tenx.common.plumblets.examples;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import com.fasterxml.jackson.databind.ObjectMapper;

import tenx.common.plumblets.CsvDataPipe;
import tenx.common.plumblets.transformations.ITransformInMem;
import tenx.common.plumblets.transformations.TransformInMemFactory;

/**
 * Loads a CSV file (default examples/costs.csv) into the in-memory table CsvFetched, turns its
 * cost_micros column from micro-units into currency and prints the rows.
 */
public class CsvMicroMoneyExample
{
	public static void main(String[] args) throws Exception
	{
		String file = args.length > 0 ? args[0] : "examples/costs.csv";
		CsvDataPipe csv = new CsvDataPipe("example");
		csv.existingFile(file).setCsvFormatToRFC4180().withFirstRecordAsHeader().inReadMode().open();
		// Only the three listed columns are loaded. The returned connection holds CsvFetched and
		// is still used after the pipe is closed on the next line.
		Connection conn = csv.toInMemTable(Arrays.asList("campaign", "clicks", "cost_micros"));
		csv.close();

		ITransformInMem xform = TransformInMemFactory.tryGetTransformInMemObject("XformMicroMoneyToCurrency", "example");
		// The transform is looked up by name and changes the table in place through the connection
		// it is given.
		xform.newTransform().setConnection(conn).setTableName("CsvFetched")
				.setInputJson(new ObjectMapper().readTree("{\"targetColumns\": [\"cost_micros\"]}")).transform();
		xform.close();

		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM CsvFetched"))
		{
			System.out.println("campaign | clicks | cost");
			while (rs.next())
			{
				System.out.println(rs.getString(1) + " | " + rs.getString(2) + " | " + rs.getString(3));
			}
		}
		conn.close();
	}
}
