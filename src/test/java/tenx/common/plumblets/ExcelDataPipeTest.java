/*
 * Writes a workbook from a template with ExcelDataPipe, then reads the saved file back with a
 * second pipe. One sheet is filled from a SQLite result set and a row list, another from object
 * grids, and the workbook is saved twice. The read-back rows show that writeData's last flag
 * appends when true and replaces the sheet's rows when false.
 */
package tenx.common.plumblets;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelDataPipeTest
{
	@TempDir
	Path dir;

	@Test
	void writesResultSetAndRowsFromTemplateAndReadsTheSavedFile() throws Exception
	{
		String template = dir.resolve("template.xlsx").toString();
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(template))
		{
			wb.createSheet("Notes").createRow(0).createCell(0).setCellValue("kept");
			wb.createSheet("Data").createRow(0).createCell(0).setCellValue("old");
			wb.write(out);
		}

		SqliteDataPipe sdp = new SqliteDataPipe("test");
		sdp.newConnection().createInMemDatabase().newQuery().setSql("CREATE TABLE t (name TEXT, qty INTEGER)").execute();
		sdp.newQuery().setSql("INSERT INTO t VALUES ('a', 1), ('b', 2)").execute();
		sdp.newQuery().setSql("SELECT name, qty FROM t ORDER BY name").execute();

		String output = dir.resolve("out.xlsx").toString();
		ExcelDataPipe excel = new ExcelDataPipe("test");
		excel.newFile().setTemplate(template).setQualifiedFileName(output);
		// Passing false replaces the template's old cell with a header row of column names
		// followed by the two result rows.
		excel.writeData("Data", sdp.getResultSet(), false);
		excel.writeData("Data", Arrays.asList(Arrays.asList("c", "3")), true);
		excel.writeData("Grid", new Object[][] { { "x", 1.5 } }, true);
		// Passing false starts Grid over, so the x row is gone and y becomes its first row.
		excel.writeData("Grid", new Object[][] { { "y", 2.5 } }, false);
		excel.saveWorkBook();
		sdp.closeAll();

		// More rows after a save: the date styles are made once, and the next save holds all.
		int styles = excel.getWorkbook().getNumCellStyles();
		Object[][] more = new Object[200][];
		Arrays.fill(more, new Object[] { new BigDecimal("12.50"), null, Date.valueOf("2024-03-01"),
				Timestamp.valueOf("2024-03-01 10:20:30") });
		excel.writeData("Grid", more, true);
		// Two hundred rows, each with a date and a timestamp, add two styles in all rather than
		// four hundred.
		assertEquals(styles + 2, excel.getWorkbook().getNumCellStyles());
		excel.saveWorkBook().close();

		ExcelDataPipe reader = new ExcelDataPipe("test");
		reader.newFile().setQualifiedFileName(output);
		List<List<String>> data = reader.readData("Data");
		assertEquals(Arrays.asList(Arrays.asList("name", "qty"), Arrays.asList("a", "1"), Arrays.asList("b", "2"),
				Arrays.asList("c", "3")), data);
		List<List<String>> grid = reader.readData("Grid");
		assertEquals(201, grid.size());
		assertEquals(Arrays.asList("y", "2.5"), grid.get(0));
		// The last of the 201 rows reads BigDecimal 12.50 back as 12.5, the null cell as an empty
		// string, and the date and timestamp as plain text.
		assertEquals(Arrays.asList("12.5", "", "2024-03-01", "2024-03-01 10:20:30"), grid.get(200));
		// The template's Notes sheet comes through untouched.
		assertEquals(Arrays.asList(Arrays.asList("kept")), reader.readData("Notes"));
		assertThrows(IllegalArgumentException.class, () -> reader.readData("Missing"));
	}
}
