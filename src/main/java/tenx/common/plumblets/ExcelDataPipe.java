package tenx.common.plumblets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

/**
 * A wrapper class using Apache POI and native JAVA APIs to read / write data on Excel workbook for both .xls and .xlsx 
 * formats
 *
 */
public class ExcelDataPipe {

	// -------------------------------------------------------------------------------------
	// static members
	// -------------------------------------------------------------------------------------

	private final static String EXCEL_DEFAULT_DATE_FORMAT = "yyyy-mm-dd";
	/**
	 * In Excel formats "mm" means minutes when it follows "hh" and months otherwise, so the same
	 * letters serve both date and time.
	 */
	private final static String EXCEL_DEFAULT_DATETIME_FORMAT = "yyyy-mm-dd hh:mm:ss";
	private final static String EXCEL_DEFAULT_TIME_FORMAT = "hh:mm:ss";

	// -------------------------------------------------------------------------------------
	// instance members
	// -------------------------------------------------------------------------------------

	private String _appName;
	private Tracer _t;
	/**
	 * Both this and the template path are set to "" by newFile(); they must be set again before
	 * the next write.
	 */
	private String _qualified_file_name;
	private String _template;
	private Workbook _wb;
	/**
	 * False until the template has been copied; while true, later writes reuse the in-memory
	 * workbook and do not copy again.
	 */
	private boolean _outputFileCreated;
	private FileInputStream _fis;
	private FileOutputStream _fos;
	/**
	 * The date, date-time and time styles, by format, of the workbook they were made in.
	 */
	private Map<String, CellStyle> _dateStyles;
	private Workbook _styledWorkbook;

	// -------------------------------------------------------------------------------------
	// Class constructor
	// -------------------------------------------------------------------------------------

	/**
	 * construct an ExcelDataPipe
	 *
	 * @param appName
	 *            name of the Application
	 * 
	 */
	public ExcelDataPipe(String appName) {

		Snippets.ThrowIfNullOrEmptyString(appName, "appName should not be null or empty!");

		_appName = appName;
		_t = new Tracer(_appName, ExcelDataPipe.class.getSimpleName());

	}

	// ----------------------------------------------------------------------------------------------------------------
	// public methods
	// ----------------------------------------------------------------------------------------------------------------

	/**
	 * Resets the state to start working on a new Excel file
	 * 
	 * @throws IOException
	 *             If 'input stream' cannot be closed
	 */
	public synchronized ExcelDataPipe newFile() throws IOException {

		// Clearing the workbook and the created flag makes the next write copy the template again.
		_qualified_file_name = "";
		_template = "";
		_wb = null;

		if (_fis != null) {
			_fis.close();
			_fis = null;
		}

		if (_fos != null) {
			_fos.close();
			_fos = null;
		}

		_outputFileCreated = false;

		return this;
	}

	/**
	 * Set an Excel template to be used as a reference.
	 * 
	 * @param templatePath
	 *            Path to an existing Excel file
	 * @throws IllegalArgumentException
	 *             If 'templatePath' is either null or empty
	 */
	public synchronized ExcelDataPipe setTemplate(String templatePath) throws IllegalArgumentException {
		Snippets.ThrowIfNullOrEmptyString(templatePath, "'templatePath' should not be null or empty!");
		_template = templatePath;
		return this;
	}

	/**
	 * Set the fully qualified name of the new file to be created
	 * 
	 * @param qualifiedName
	 *            Qualified name for the file to be created
	 * @throws IllegalArgumentException
	 *             If 'qualifiedPath' is either null or empty
	 */
	public synchronized ExcelDataPipe setQualifiedFileName(String qualifiedName) throws IllegalArgumentException {
		Snippets.ThrowIfNullOrEmptyString(qualifiedName, "'qualifiedPath' should not be null or empty!");
		_qualified_file_name = qualifiedName;
		return this;
	}

	/**
	 * Copies the template to the output path and loads the workbook from the copy, so the template
	 * file itself is never modified. An existing output file is overwritten by the copy.
	 */
	private void CreateOutputFileFromTemplate() throws IOException, InvalidFormatException {
		String my_name = "CreateOutputFileFromTemplate";
		if (!_outputFileCreated) {
			File inputFile = new File(_template);
			File outputFile = new File(_qualified_file_name);

			FileUtils.copyFile(inputFile, outputFile);

			if (_fis != null) {
				_fis.close();
			}

			// Kept open in a field so that newFile() or close() can release it later.
			_fis = new FileInputStream(_qualified_file_name);
			_wb = WorkbookFactory.create(_fis);
			_outputFileCreated = true;

			_t.info(my_name, "Copied " + _template + " to " + _qualified_file_name + "...");
		}
	}

	/**
	 * Write data to a worksheet of an Excel Workbook using List<List<String>>
	 * 
	 * @param sheetName
	 *            Sheet name to be used. If it is not exist, new sheet will be
	 *            created
	 * @param data
	 *            Data in List<List<String>> to be written in the worksheet
	 * @param append
	 *            if true, the new data will be appended to the existing data
	 *            otherwise data on the worksheet will be cleared and replaced
	 *            with the new data.
	 * @throws IOException
	 *             If IO error occurs
	 */
	public synchronized ExcelDataPipe writeData(String sheetName, List<List<String>> data, boolean append)
			throws IllegalArgumentException, InvalidFormatException, IOException {
		Snippets.ThrowIfNull(data, "'data' cannot be null!");
		return writeRows(sheetName, data, append);
	}

	/**
	 * Write data to a worksheet of an Excel Workbook using Object[][]
	 * 
	 * @param sheetName
	 *            Sheet name to be used. If it is not exist, new sheet will be
	 *            created
	 * @param data
	 *            Data to be written in the worksheet
	 * @param append
	 *            if true, the new data will be appended to the existing data
	 *            otherwise data on the worksheet will be cleared and replaced
	 *            with the new data.
	 * @throws IOException
	 *             If IO error occurs
	 */
	public synchronized ExcelDataPipe writeData(String sheetName, Object[][] data, boolean append)
			throws IllegalArgumentException, InvalidFormatException, IOException {
		Snippets.ThrowIfNull(data, "'data' cannot be null!");
		List<List<Object>> rows = new ArrayList<List<Object>>();
		for (Object[] row : data) {
			rows.add(Arrays.asList(row));
		}
		return writeRows(sheetName, rows, append);
	}

	/**
	 * Writes the rows, without a header, below the last existing row of the sheet (from row 0 on an
	 * empty sheet).
	 */
	private ExcelDataPipe writeRows(String sheetName, List<? extends List<?>> rows, boolean append)
			throws InvalidFormatException, IOException {
		Sheet sheet = getSheetForWrite(sheetName, append);
		int dataIndex = sheet.getLastRowNum() + 1;
		for (List<?> row : rows) {
			Row dataRow = sheet.createRow(dataIndex++);
			for (int k = 0; k < row.size(); k++) {
				setCellValue(dataRow.createCell(k), row.get(k));
			}
		}
		return this;
	}

	/**
	 * Copies the template on the first write, then removes the sheet unless appending, and returns
	 * the sheet, created where missing.
	 */
	private Sheet getSheetForWrite(String sheetName, boolean append) throws InvalidFormatException, IOException {
		// The sheet name is checked here, the template and output paths only when the file is
		// first created.
		Snippets.ThrowIfNullOrEmptyString(sheetName, "sheetName should not be null or empty!");

		// The first write creates the output file; later writes add to the same workbook.
		CreateOutputFileFromTemplate();

		if (!append) {
			int sheetIndex = _wb.getSheetIndex(sheetName);
			// Without append the sheet is removed and created again, so it moves to the end of the
			// sheet order.
			if (sheetIndex > -1) {
				_wb.removeSheetAt(sheetIndex);
			}
		}

		Sheet sheet = _wb.getSheet(sheetName);
		if (sheet == null) {
			_wb.createSheet(sheetName);
			sheet = _wb.getSheet(sheetName);
		}
		return sheet;
	}

	/**
	 * The style of the given date format, made once per workbook: a workbook holds a limited number
	 * of cell styles.
	 */
	private CellStyle getDateStyle(String format) {
		if (_styledWorkbook != _wb) {
			_dateStyles = new HashMap<String, CellStyle>();
			_styledWorkbook = _wb;
		}
		return _dateStyles.computeIfAbsent(format, f -> {
			CellStyle style = _wb.createCellStyle();
			style.setDataFormat(_wb.createDataFormat().getFormat(f));
			return style;
		});
	}

	/**
	 * JDBC date and time types get date, datetime or time formats. Numbers are converted to
	 * double, which is how Excel stores numbers, so a Long above 2^53 loses precision:
	 * 9007199254740993 is stored as 9007199254740992. Any other value is written as its text, and
	 * null gives a blank cell.
	 */
	private void setCellValue(Cell cell, Object value) {

		if (value instanceof Boolean) {
			cell.setCellValue((Boolean) value);
		} else if (value instanceof Date) {
			cell.setCellValue((java.util.Date) value);
			cell.setCellStyle(getDateStyle(EXCEL_DEFAULT_DATE_FORMAT));
		} else if (value instanceof Timestamp) {
			cell.setCellValue((java.util.Date) value);
			cell.setCellStyle(getDateStyle(EXCEL_DEFAULT_DATETIME_FORMAT));
		} else if (value instanceof Time) {
			cell.setCellValue((java.util.Date) value);
			cell.setCellStyle(getDateStyle(EXCEL_DEFAULT_TIME_FORMAT));
		} else if (value instanceof Integer) {
			cell.setCellValue((Integer) value);
		} else if (value instanceof Long) {
			cell.setCellValue((Long) value);
		} else if (value instanceof Float) {
			cell.setCellValue((Float) value);
		} else if (value instanceof Double) {
			cell.setCellValue((Double) value);
		} else if (value instanceof Number) {
			cell.setCellValue(((Number) value).doubleValue());
		} else {
			cell.setCellValue(Objects.toString(value, null));
		}

	}

	/**
	 * Write data to a worksheet of an Excel Workbook using ResultSet
	 * 
	 * @param sheetName
	 *            Sheet name to be used. If it is not exist, new sheet will be
	 *            created
	 * @param data
	 *            Data to be written in the worksheet
	 * @param append
	 *            if true, the new data will be appended to the existing data
	 *            otherwise data on the worksheet will be cleared and replaced
	 *            with the new data.
	 * @throws IllegalArgumentException
	 *             If one of the input arguments is null or empty
	 * @throws SQLException
	 *             If the result set cannot be read
	 * @throws InvalidFormatException
	 *             Thrown by Apache POI API
	 * @throws IOException
	 *             If IO error occurs
	 */
	public synchronized ExcelDataPipe writeData(String sheetName, ResultSet data, boolean append)
			throws IllegalArgumentException, SQLException, InvalidFormatException, IOException {

		Snippets.ThrowIfNull(data, "'data' cannot be null!");
		Sheet sheet = getSheetForWrite(sheetName, append);

		ResultSetMetaData metadata = data.getMetaData();
		int colCount = metadata.getColumnCount();

		// getLastRowNum() gives -1 for an empty sheet (0 in older POI, as for one holding only row
		// 0), so the physical row count decides whether a header is needed.
		// if template is empty, we have to construct header at 0 index
		if (sheet.getPhysicalNumberOfRows() == 0) {
			// A header is written only on an empty sheet; an existing sheet is assumed to already
			// have matching columns.
			Row header = sheet.createRow(0);

			// JDBC columns start at 1 and POI cells at 0, hence j - 1. The label is used so column
			// aliases appear as headings.
			for (int j = 1; j <= colCount; j++) {
				Cell cell = header.createCell(j - 1);
				cell.setCellValue(metadata.getColumnLabel(j));
			}
		}

		int lastRowIndex = sheet.getLastRowNum();
		// Data starts right below the last existing row, e.g. a sheet holding only a header at row
		// 0 gets data from row 1.
		int dataIndex = lastRowIndex + 1;

		// Reads the result set forward to its end; closing it is left to the caller.
		while (data.next()) {
			Row dataRow = sheet.createRow(dataIndex);

			for (int k = 1; k <= colCount; k++) {
				Cell cell = dataRow.createCell(k - 1);
				Object value = data.getObject(k);
				setCellValue(cell, value);
			}

			dataIndex++;
		}

		// Changes are only in memory until saveWorkBook() is called.
		return this;
	}

	/**
	 * Read data from a worksheet of an Excel Workbook using List<List<String>>
	 * 
	 * @param sheetName
	 *            Sheet name to read the data
	 * @return the sheet's rows, each cell as Excel shows it ("" for a blank cell or a missing row)
	 * @throws IllegalArgumentException
	 *             If the workbook has no such sheet
	 * @throws IOException
	 *             If IO error occurs
	 */
	public synchronized List<List<String>> readData(String sheetName) throws IllegalArgumentException, IOException {
		Snippets.ThrowIfNullOrEmptyString(sheetName, "sheetName should not be null or empty!");

		// Reads the workbook in memory, or the file named by setQualifiedFileName() when nothing was
		// written yet.
		Workbook wb = _wb;
		if (wb == null) {
			try (FileInputStream fis = new FileInputStream(_qualified_file_name)) {
				wb = WorkbookFactory.create(fis);
			}
		}

		Sheet sheet = wb.getSheet(sheetName);
		if (sheet == null) {
			throw new IllegalArgumentException("Sheet '" + sheetName + "' was not found!");
		}

		DataFormatter formatter = new DataFormatter();
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 0; i <= sheet.getLastRowNum(); i++) {
			Row row = sheet.getRow(i);
			List<String> values = new ArrayList<String>();
			for (int k = 0; row != null && k < row.getLastCellNum(); k++) {
				values.add(formatter.formatCellValue(row.getCell(k)));
			}
			rows.add(values);
		}
		return rows;
	}

	/**
	 * Get the workbook associated with current file
	 */
	public synchronized Workbook getWorkbook() {
		// Null until the first writeData() with a ResultSet has created the output file.
		return _wb;
	}

	/**
	 * Writes the workbook to the output file and reloads it from that file.
	 * 
	 * @throws IOException
	 *             If IO error occurs
	 * @throws InvalidFormatException
	 *             Thrown by Apache POI API
	 */
	public synchronized ExcelDataPipe saveWorkBook() throws IOException, InvalidFormatException {

		String my_name = "saveWorkBook";

		// Needs a workbook, so at least one write must come before the first save. Each save
		// writes the whole workbook anew and closes the file.
		_fos = new FileOutputStream(_qualified_file_name);
		_wb.write(_fos);
		_fos.close();
		_fos = null;

		// Reloading from the written file means later edits apply to what was actually saved.
		try (FileInputStream fis = new FileInputStream(_qualified_file_name)) {
			_wb = WorkbookFactory.create(fis);
		}

		_t.info(my_name, "Saved Excel file: " + _qualified_file_name);

		return this;
	}

	/**
	 * Closes all streams if there is any
	 * 
	 * @throws IOException
	 *             If 'fileinputstream' cannot be closed
	 */
	public synchronized ExcelDataPipe close() throws IOException {

		// The workbook reference is kept, so getWorkbook() still returns it after closing.
		if (_fis != null) {
			_fis.close();
			_fis = null;
		}

		if (_fos != null) {
			_fos.close();
			_fos = null;
		}

		return this;
	}
}
