/*
 * Exercises CsvDataPipe on small files in a JUnit temporary folder. The cases cover reading
 * records by header name, writing into missing folders, loading into the in-memory table
 * CsvFetched, and the state rules that refuse calls made out of order. Each call to sample()
 * rewrites the same header and three records, replacing the previous copy.
 */
package tenx.common.plumblets;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvDataPipeTest
{
	@TempDir
	Path dir;

	private Path sample() throws Exception
	{
		Path file = dir.resolve("in.csv");
		Files.writeString(file, "id,name,cost\n1,a,10\n2,b,20\n3,c,30\n");
		return file;
	}

	/**
	 * Collects the first column of every row as text, each followed by a semicolon, so rows a, b
	 * and c give a;b;c;.
	 */
	private static String rows(Connection conn, String sql) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		try (ResultSet rs = conn.createStatement().executeQuery(sql))
		{
			while (rs.next())
			{
				sb.append(rs.getString(1)).append(';');
			}
		}
		return sb.toString();
	}

	@Test
	void readsRecordsWithTheFirstRecordAsHeader() throws Exception
	{
		CsvDataPipe csv = new CsvDataPipe("test");
		csv.existingFile(sample().toString()).setCsvFormatToRFC4180().withFirstRecordAsHeader().inReadMode().open();
		// With the first record as header, the first readRecord returns the data row 1,a,10.
		assertEquals("a", csv.readRecord().get("name"));
		// Asking for five records when two remain returns just those two.
		List<CSVRecord> rest = csv.readRecords(5);
		assertEquals(2, rest.size());
		assertEquals("30", rest.get(1).get("cost"));
		// The header is not counted: one record plus two records makes three parsed.
		assertEquals(3, csv.parsedRecordCount());
		assertFalse(csv.hasNextRecord());
		csv.close();
		// Another file on the same pipe counts its own records.
		csv.existingFile(sample().toString()).setCsvFormatToRFC4180().inReadMode().open().readRecord();
		assertEquals(1, csv.parsedRecordCount());
		csv.close();
	}

	@Test
	void writesIntoANewFolderAndReadsBack() throws Exception
	{
		String path = dir.resolve("new/sub/out.csv").toString();
		CsvDataPipe csv = new CsvDataPipe("test");
		// The path's folders do not exist yet, and opening in write mode creates them.
		csv.newOrExistingFile(path).setCsvFormatToRFC4180().inWriteMode(false).open();
		csv.writeRecord(Arrays.asList("x", "y"));
		CsvDataPipe in = new CsvDataPipe("test");
		in.existingFile(sample().toString()).setCsvFormatToRFC4180().inReadMode().open();
		csv.writeRecords(in.readRecords(2));
		in.close();
		csv.close();
		// Records end with RFC 4180's CRLF separators. The copied records include id,name,cost
		// because the second pipe reads without header mode.
		assertEquals("x,y\r\nid,name,cost\r\n1,a,10\r\n", Files.readString(Path.of(path)));
	}

	@Test
	void loadsIntoCsvFetchedWithAndWithoutSignature() throws Exception
	{
		CsvDataPipe csv = new CsvDataPipe("test");
		csv.existingFile(sample().toString()).setCsvFormatToRFC4180().withFirstRecordAsHeader().inReadMode().open();
		Connection conn = csv.toInMemTable();
		csv.close();
		assertEquals("a;b;c;", rows(conn, "SELECT name FROM CsvFetched ORDER BY id"));
		conn.close();

		try (Connection mine = DriverManager.getConnection("jdbc:sqlite::memory:"))
		{
			CsvDataPipe signed = new CsvDataPipe("test");
			signed.existingFile(sample().toString()).setCsvFormatToRFC4180().withFirstRecordAsHeader().inReadMode().open();
			// Passing a connection makes the pipe build CsvFetched inside it and return that same
			// object. Only the two named columns are loaded, as the column count below confirms.
			assertSame(mine, signed.toInMemTable(Arrays.asList("cost", "id"), mine));
			signed.close();
			assertEquals("10;20;30;", rows(mine, "SELECT cost FROM CsvFetched ORDER BY id"));
			assertEquals(2, mine.createStatement().executeQuery("SELECT * FROM CsvFetched").getMetaData().getColumnCount());
		}
	}

	@Test
	void refusesWhatTheRulesForbid() throws Exception
	{
		CsvDataPipe csv = new CsvDataPipe("test");
		csv.existingFile(sample().toString()).setCsvFormatToRFC4180().withFirstRecordAsHeader().inReadMode().open();
		// A signature column absent from the header is refused, with a message that starts
		// Signature-Not-Matching.
		Exception e = assertThrows(IllegalArgumentException.class, () -> csv.toInMemTable(Arrays.asList("id", "missing")));
		assertTrue(e.getMessage().startsWith("Signature-Not-Matching"));
		csv.close();

		Path locked = sample();
		csv.existingFile(locked.toString()).setCsvFormatToRFC4180().inWriteMode(true);
		// A file that another pipe holds is left whole when it can't be locked for overwriting.
		assertThrows(Exception.class, () -> new CsvDataPipe("test").existingFile(locked.toString()).inWriteMode(false));
		assertEquals("id,name,cost\n1,a,10\n2,b,20\n3,c,30\n", Files.readString(locked));
		// Once a pipe is in write mode, switching to read mode or changing the format is refused.
		assertThrows(IllegalStateException.class, () -> csv.inReadMode());
		assertThrows(IllegalStateException.class, () -> csv.setCsvFormatToEXCEL());
		csv.close();
		// The lambda covers both existingFile and withTrim after close, so the test holds
		// whichever of them refuses.
		assertThrows(IllegalStateException.class, () -> csv.existingFile(sample().toString()).withTrim());
	}
}
