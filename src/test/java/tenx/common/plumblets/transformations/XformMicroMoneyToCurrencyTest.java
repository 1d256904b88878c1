/*
 * Checks that XformMicroMoneyToCurrency, obtained by name from TransformInMemFactory, divides the
 * listed columns of an in-memory table by one million. It also checks that unknown names, setters
 * called before newTransform(), and input JSON without a targetColumns array are refused.
 */
package tenx.common.plumblets.transformations;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;

import tenx.common.plumblets.CsvDataPipe;

class XformMicroMoneyToCurrencyTest
{
	@TempDir
	Path dir;

	@Test
	void dividesTargetColumnsOfACsvTableByAMillion() throws Exception
	{
		Path file = dir.resolve("costs.csv");
		// One data row; cost 2500000 / 1000000 = 2.5 and budget 1000000 / 1000000 = 1.0, while
		// name is not listed and stays "x".
		Files.writeString(file, "name,cost,budget\nx,2500000,1000000\n");
		CsvDataPipe csv = new CsvDataPipe("test");
		csv.existingFile(file.toString()).setCsvFormatToRFC4180().withFirstRecordAsHeader().inReadMode().open();
		Connection conn = csv.toInMemTable();
		// The CSV pipe is closed before the transform runs, yet the connection from toInMemTable
		// stays usable and is closed at the end of the test.
		csv.close();

		ITransformInMem xform = TransformInMemFactory.tryGetTransformInMemObject("XformMicroMoneyToCurrency", "test");
		xform.newTransform().setConnection(conn).setTableName("CsvFetched")
				.setInputJson(new ObjectMapper().readTree("{\"targetColumns\": [\"cost\", \"budget\"]}")).transform();
		xform.close();

		ResultSet rs = conn.createStatement().executeQuery("SELECT name, cost, budget FROM CsvFetched");
		assertTrue(rs.next());
		assertEquals("x", rs.getString(1));
		assertEquals(2.5, rs.getDouble(2));
		assertEquals(1.0, rs.getDouble(3));
		conn.close();
	}

	@Test
	void refusesUnknownNamesMisorderedCallsAndBadJson() throws Exception
	{
		assertThrows(IllegalArgumentException.class, () -> TransformInMemFactory.tryGetTransformInMemObject("Nope", "test"));
		ITransformInMem xform = TransformInMemFactory.tryGetTransformInMemObject("XformMicroMoneyToCurrency", "test");
		assertThrows(IllegalStateException.class, () -> xform.setTableName("t"));
		xform.newTransform();
		ObjectMapper mapper = new ObjectMapper();
		// targetColumns must be an array and the input must be an object; a bare string or a
		// top-level array is refused when set.
		assertThrows(IllegalArgumentException.class, () -> xform.setInputJson(mapper.readTree("{\"targetColumns\": \"cost\"}")));
		assertThrows(IllegalArgumentException.class, () -> xform.setInputJson(mapper.readTree("[]")));
	}
}
