/*
 * Wraps one CSV file in a chained, stateful API: select a file, pick read or write mode, set a
 * base format and its options, call open(), use it, then close(). Read mode opens an input stream
 * under a shared lock and hands out parsed records, counting the ones it returns; write mode opens
 * an append stream under an exclusive lock and prints records, lists or a JDBC result set,
 * flushing after each call. Records still unread can instead be loaded into a table named
 * CsvFetched through the SqliteDataPipe, with every column typed TEXT. Selecting another file runs
 * reset(), which releases the lock, closes streams and clears the mode flags, format and counter.
 */
package tenx.common.plumblets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;

import tenx.common.utils.Snippets;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.logs.Tracer;

public class CsvDataPipe
{
	//--------------------
	//--------------------
	private final String _className = "CsvDataPipe";
	private String _appName = "";
	private Tracer _t;
	//--------------------
	//--------------------
	private File _csvFile;
	/**
	 * Shared while reading and exclusive while writing; released by reset() and closed and nulled
	 * by unlock().
	 */
	private FileLock _lock;
	private CSVFormat _csvFormat;
	/**
	 * Lets exactly one base format be chosen per file selection, and makes the with* options and
	 * open() wait until one is.
	 */
	private boolean _formatAssigned = false;
	//--------------------
	//--------------------
	private boolean _readMode = false;
	/**
	 * Created by open() in read mode; close() closes it, which also closes the stream under it.
	 */
	private CSVParser _parser;
	private Iterator<CSVRecord> _parseIterator;
	private FileInputStream _readStream;
	/**
	 * Columns used for the CsvFetched table, in order. Set by the toInMemTable signature overloads
	 * or filled from the parser's header map; reset() leaves it alone.
	 */
	private List<String> _headers;
	//--------------------
	//--------------------
	private boolean _writeMode = false;
	private CSVPrinter _printer;
	private FileOutputStream _writeStream;
	/**
	 * Counts only records returned by readRecord and readRecords; rows loaded by pushToInMemTable
	 * are not counted.
	 */
	private int _recordCounter=0;
	//--------------------
	//--------------------
	private SqliteDataPipe _sdp;
	//--------------------
	//--------------------
	public CsvDataPipe(String appName) 
	{
		// The app name is checked before the tracer and SQLite pipe are built from it.
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!!");
		_appName = appName;
		_t = new Tracer(_appName, _className);
		_sdp = new SqliteDataPipe(_appName);
	}
	//--------------------
	/**
	 * NOTE: a new csv file is created if the file does not exists
	 */
	public synchronized CsvDataPipe newOrExistingFile(String filePath) throws Exception
	{
		String my_name = "newOrExistingFile";
		try 
		{
			// Reset runs before validation, so a bad path still drops the previous file, lock and
			// streams.
			reset();
			Snippets.ThrowIfNullOrEmptyString(filePath, "filePath cannot be null or empty!!");
			_csvFile = new File(filePath);
			// A missing file is created empty from its parent folder and file name, so the read or
			// write mode that follows has a file to open.
			if(!_csvFile.exists())
			{
				String parentFolder = FileUtilities.getParent(filePath);
				String childFile = FileUtilities.getFilename(filePath); 
				FileUtilities.createNewFile(parentFolder, childFile);
			}
			return this;
		} 
		catch (IOException e) 
		{
			// Both handlers log through the tracer and rethrow the same exception.
			_t.error(my_name, e);
			throw e;
		}
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e;
		}
	}
	//--------------------
	//--------------------
	public synchronized CsvDataPipe existingFile(String filePath)
	{
		reset();
		Snippets.ThrowIfNullOrEmptyString(filePath, "filePath cannot be null or empty!!");
		_csvFile = new File(filePath);
		// isFile() is false both for a missing path and for a directory, so either is rejected
		// here.
		throwIfNotFile(_csvFile);
		if(_csvFile.isFile() && _csvFile.exists())
			return this;
		else
			throw new IllegalArgumentException("Invalid file path or file does not exists!!");
	}
	//--------------------
	//--------------------	
	private void reset() 
	{
		String my_name = "reset";
		try 
		{
			if(_lock!=null)
				_lock.release();
			// Streams still open on the previous file are closed before the next is selected.
			if(_readStream!=null)
				_readStream.close();
			if(_writeStream!=null)
				_writeStream.close();
			// The parser, printer and header list are not cleared; open() replaces the first two,
			// and the header list carries over to the next table load.
			_csvFile=null;
			_readMode = false;
			_writeMode = false;
			_formatAssigned = false;	
			_writeStream = null;
			_readStream = null;
			_csvFormat = null;
			_recordCounter = 0;
		} 
		catch (IOException e) 
		{
			// Failures are logged and swallowed, so selecting a new file still goes ahead.
			_t.error(my_name, e);
		}
	}
	//--------------------
	//--------------------
	public synchronized CsvDataPipe inReadMode() throws IOException
	{
		if(!_writeMode)
		{
			_readMode=true;
			// A new stream is opened on each call, and the lock is taken on its channel.
			_readStream = new FileInputStream(_csvFile);
			getReadLock();
			return this;
		}
		else
			throw new IllegalStateException("You cannot call inReadMode() after inWriteMode(). Call existingFile() or newOrExistingFile() first...");
	}
	//--------------------
	//--------------------
	private void getReadLock() throws IOException
	{
		String my_name = "getReadLock";
		try 
		{
			if(_readMode && _readStream!=null)	
			{
				FileChannel channel = _readStream.getChannel();
				// A shared lock over the whole file, from 0 for Long.MAX_VALUE bytes. It must be
				// shared because a FileInputStream channel is read-only, and an exclusive lock
				// there throws NonWritableChannelException. The call returns null instead of
				// blocking when another process holds an overlapping exclusive lock.
				_lock = channel.tryLock(0L, Long.MAX_VALUE, true);
				if(_lock==null)
				{
					// Closing the stream and clearing the flag lets the caller try inReadMode
					// again later.
					_readStream.close();
					_readMode = false;
					throw new IllegalStateException("Unable to get the read lock on this file!!!");	
				}
			}
		} 
		catch (IOException e) 
		{
			_t.error(my_name, e);
			throw e;
		}
	}
	//--------------------
	//--------------------
	public synchronized CsvDataPipe inWriteMode(boolean append) throws IOException
	{
		if(!_readMode)
		{
			_writeMode = true;
			// The file is opened for appending and emptied only once the lock is held, so a file
			// that another holder has locked is never truncated.
			_writeStream = new FileOutputStream(_csvFile, true);
			getWriteLock();
			// With append true nothing is truncated, and writes land after the existing content
			// because the stream was opened in append mode.
			if(!append)
				_writeStream.getChannel().truncate(0);
			return this;
		}
		else
			throw new IllegalStateException("You cannot call inWriteMode() after inReadMode(). Call existingFile() or newOrExistingFile() first...");
	}
	//--------------------
	//--------------------
	private synchronized void getWriteLock() throws IOException
	{
		if(_writeMode && _writeStream!=null)
		{
			FileChannel channel = _writeStream.getChannel();
			// An exclusive lock over the whole file; null comes back at once if another process
			// holds any overlapping lock, including a reader's shared one.
			_lock = channel.tryLock();
			if(_lock==null)
			{
				_writeStream.close();
				_writeMode = false;
				throw new IllegalStateException("Unable to get the write lock on this file!!!");
			}
		}
	}
	//--------------------
	//--------------------
	private void throwIfCsvFormatAssigned()
	{
		if(_formatAssigned)
			throw new IllegalStateException("Csv format already assgined!!");
	}
	//--------------------
	//--------------------
	private void throwIfCsvFormatNotAssigned()
	{
		if(!_formatAssigned)
			throw new IllegalStateException("Csv format is not assgined!!");
	}
	//--------------------
	//--------------------	
	private void throwIfNotInReadMode() 
	{
		if(!_readMode)
			throw new IllegalStateException("This operation supported only in Read mode!!!");	
	}
	//--------------------
	//--------------------
	private void throwIfNotInWriteMode() 
	{
		if(!_writeMode)
			throw new IllegalStateException("This operation supported only in Write mode!!!");	
	}
	//--------------------
	//--------------------
	private void throwIfNotFile(File file)
	{
		if(!file.isFile())
			throw new IllegalArgumentException("Invalid file path !!");	
	}
	//--------------------------------
	//--------------------------------
	//--------------------------------
	//--------------------------------
	//--------------------------------
	//--------------------------------
	//--------------------------------
	//--------------------------------
	//--------------------------------
	public CsvDataPipe open() throws IOException
	{
		// The format must be set first, and its options are fixed at this point; changes made
		// after open() do not reach the parser or printer already built.
		throwIfCsvFormatNotAssigned();
		if(_readMode)
		{
			// No charset is given, so the platform default is used for reading here and for
			// writing below.
			Reader rdr = new InputStreamReader(_readStream);
			// If the format defines a header, the parser builds its header map here;
			// withFirstRecordAsHeader makes it consume the first line as that header.
			_parser = new CSVParser(rdr, _csvFormat);
			_parseIterator = _parser.iterator();
			return this;
		}
		else if(_writeMode)
		{
			Writer wtr = new OutputStreamWriter(_writeStream);
			// If the format has a header and header records are not skipped, the printer writes
			// that header row when it is built.
			_printer = new CSVPrinter(wtr, _csvFormat);
			return this;
		}
		else
			throw new IllegalStateException("you cannot call build() method without opening the file for read/write..");
	}
	//--------------------
	//--------------------
	private synchronized void unlock() throws IOException 
	{
		String my_name = "unlock";
		try 
		{
			if(_lock!=null)
			{
				// FileLock.close() releases the lock; nulling it stops a second release.
				_lock.close();
				_lock=null;
			}
		} 
		catch (IOException e) 
		{
			_t.error(my_name, e);
			throw e;
		}
	}
	//--------------------
	//--------------------
	public synchronized void close() 
	{
		String my_name = "close";
		try
		{
			// The lock is dropped before the streams so it is freed even if closing them fails.
			unlock();
			// Without open() there is no parser or printer, so the stream itself is closed.
			if(_readMode)
			{
				if(_parser!=null)
					_parser.close();
				else if(_readStream!=null)
					_readStream.close();
				_parser = null;
				_readStream = null;
			}
			else if(_writeMode)
			{
				if(_printer!=null)
				{
					// The printer is flushed before closing so buffered rows reach the file.
					_printer.flush();
					_printer.close();
				}
				else if(_writeStream!=null)
					_writeStream.close();
				_printer = null;
				_writeStream = null;
			}
		} 
		catch (Exception e)
		{
			// Errors on close are logged, not thrown.
			_t.error(my_name, e);
		}
	}
	//--------------------
	//--------------------	
	public boolean hasNextRecord()
	{
		throwIfNotInReadMode();
		// open() must already have run, since the iterator is only created there.
		return _parseIterator.hasNext();
	}
	//--------------------
	//--------------------
	public synchronized CSVRecord readRecord()
	{
		throwIfNotInReadMode();
		// Throws NoSuchElementException past the last record; the counter only grows after a
		// record was actually returned.
		CSVRecord nextRow = _parseIterator.next();
		_recordCounter++;
		return nextRow;
	}
	//--------------------
	//--------------------
	public synchronized int parsedRecordCount()
	{
		throwIfNotInReadMode();
		return _recordCounter;
	}
	//--------------------
	//--------------------
	public synchronized List<CSVRecord> readRecords(int count)
	{
		Snippets.ThrowIfLessThan(1, count);
		throwIfNotInReadMode();
		List<CSVRecord> records= new ArrayList<CSVRecord>(); 
		// Stops at count records or at end of input, whichever comes first: with count 500 and 120
		// records left, it returns 120 and the counter grows by 120.
		for(int index=0; index < count && _parseIterator.hasNext();index++)
		{
			records.add(_parseIterator.next());
			_recordCounter++;
		}
		return records;
	}
	//--------------------
	//--------------------
	public synchronized List<CSVRecord> readRecords()
	{
		throwIfNotInReadMode();
		List<CSVRecord> records= new ArrayList<CSVRecord>(); 
		// Drains everything left, giving an empty list if the iterator is already at its end.
		while(_parseIterator.hasNext())
		{
			records.add(_parseIterator.next());
			_recordCounter++;
		}
		return records;
	}
	//--------------------
	//--------------------
	private Connection pushToInMemTable() throws Exception
	{
		String my_name="pushToInMemTable";
		Connection ret;	
		try
		{
			throwIfNotInReadMode();
			// The table and the insert statement both take their columns from _headers; the create
			// call fills it from the file header when it is empty. Because of IF NOT EXISTS,
			// loading twice into the same connection adds rows to the existing table.
			_sdp.newQuery().setSql(GetCreateTableStatement("CsvFetched")).execute();
			// The insert is prepared once and run in batches of 500 rows.
			_sdp.newQuery().setPreparedSql(GetInsertRecordPreparedStatement("CsvFetched")).setBatchSize(500).executeBatchStart();
			// getRecords() reads every record the iterator has not yet returned, so rows already
			// read through readRecord are not loaded.
			List<CSVRecord> records = _parser.getRecords();
			List<Object> vals=  new ArrayList<Object>();
			if(_headers!=null && _headers.size() > 0)
			{
				for(CSVRecord r:records)
				{
					String val;
					for(String header:_headers)
					{
						try
						{
							// Values are looked up by column name, which picks and orders them by
							// the signature. A name absent from the file header makes get throw
							// IllegalArgumentException, rewrapped below as a signature mismatch.
							val = r.get(header);
							vals.add(val);
						}
						catch (IllegalArgumentException e)
						{
							vals.clear();
							throw new IllegalArgumentException("Signature-Not-Matching : "+ e.getMessage());
						}
					}
					_sdp.setBatchedValues(vals);
					_sdp.executeBatchStep();
					vals.clear();
				}
			}
			else
			{
				for(CSVRecord r:records)
				{
					// With no header list, each record's values are bound in file order.
					Iterator<String> iterator = r.iterator();
					while (iterator.hasNext())
						vals.add(iterator.next());
					_sdp.setBatchedValues(vals);
					_sdp.executeBatchStep();
					vals.clear();
				}
			}
			_sdp.executeBatchFinish();
		}
		catch(Exception e)
		{
			_t.error(my_name, e);  
			throw e;
		}
		// The connection holding CsvFetched is handed back open; closeAllButConnection closes the
		// pipe's other resources.
		ret = _sdp.tryGetConnection();
		_sdp.closeAllButConnection();
		return ret;	
	}
	//--------------------
	//--------------------
	public synchronized Connection toInMemTable(List<String> headerSignature, Connection inMemDBConnection) throws Exception
	{
		// The signature sets the table's columns and their order, and the rows go into the
		// caller's connection.
		Snippets.ThrowIfNullOrEmptyCollection(headerSignature,"headerSignature cannot be null or empty!");
		_headers = headerSignature;
		_sdp.newConnection().setConnection(inMemDBConnection);
		return pushToInMemTable();	
	}
	//--------------------
	//--------------------
	public synchronized Connection toInMemTable(List<String> headerSignature) throws Exception
	{
		Snippets.ThrowIfNullOrEmptyCollection(headerSignature,"headerSignature cannot be null or empty!");
		_headers = headerSignature;
		// A fresh in-memory database is created for this load.
		_sdp.newConnection().createInMemDatabase();
		return pushToInMemTable();	
	}
	//--------------------
	//--------------------
	public synchronized Connection toInMemTable() throws Exception
	{
		// No signature: the columns are the file's own header (or the signature of an earlier load).
		_sdp.newConnection().createInMemDatabase();
		return pushToInMemTable();	
	}
	//--------------------
	//--------------------
	private String GetInsertRecordPreparedStatement(String tableName)
	{
		if(_headers==null || _headers.size() <= 0)
			_headers = new ArrayList<String>(getHeaders());
		if(_headers!=null)
		{
			String insert_sql = "INSERT INTO "+tableName+" (";
			String placeholders = ") values (";
			for(String h:_headers) 
			{
				String tblColName = quoteColumnName(h);
				tblColName = tblColName+",";
				insert_sql+=tblColName;
				placeholders+="?,";
			}
			// Drops the trailing comma. For headers [id, a:b] it builds INSERT INTO CsvFetched
			// ("id","a_b") values (?,?).
			insert_sql = insert_sql.substring(0, insert_sql.length()-1);
			placeholders= placeholders.substring(0, placeholders.length()-1);
			insert_sql=insert_sql+placeholders+")";
			return insert_sql;				
		}
		else
			throw new IllegalStateException("Unable to find headers!!!");	
	}
	//--------------------
	//--------------------
	private static String quoteColumnName(String header)
	{
		// Colons become underscores and embedded double quotes are doubled, so a header say "hi"
		// becomes "say ""hi""".
		String colName = header.replace(':', '_');
		return "\"" + colName.replace("\"", "\"\"") + "\"";
	}
	//--------------------
	//--------------------
	public Set<String> getHeaders()
	{
		// Needs open() in read mode; returns null when the format defines no header.
		Set<String> headers = null;
		throwIfNotInReadMode();
		if(_parser.getHeaderMap()!=null)
			headers = _parser.getHeaderMap().keySet();
		return headers;
	}
	//--------------------
	//--------------------
	private String GetCreateTableStatement(String tableName)
	{
		if(_headers==null || _headers.size() <= 0)
			_headers = new ArrayList<String>(getHeaders());
		if(_headers!=null)
		{
			String create_table_sql = "CREATE TABLE IF NOT EXISTS "+tableName+" (";
			for(String h:_headers) 
			{
				String tblColName = quoteColumnName(h);
				tblColName = tblColName+" "+"TEXT"+",";
				create_table_sql+=tblColName;
			}
			// Drops the trailing comma. For headers [id, name] it builds CREATE TABLE IF NOT
			// EXISTS CsvFetched ("id" TEXT,"name" TEXT);
			create_table_sql = create_table_sql.substring(0, create_table_sql.length()-1);
			create_table_sql=create_table_sql+");";
			return create_table_sql;				
		}
		else
			throw new IllegalStateException("Unable to find headers!!!");	
	}
	//--------------------
	//--------------------
	public synchronized CsvDataPipe writeRecord(CSVRecord record) throws IOException
	{
		String my_name="writeRecord";
		Snippets.ThrowIfNull(record, "record cannot be null!!");
		throwIfNotInWriteMode();
		try 
		{
			// A CSVRecord is iterable, so its values are printed in order as one row; flushing
			// after each row pushes it to the file at once.
			_printer.printRecord(record);
			_printer.flush();
			return this;
		} 
		catch (IOException e) 
		{
			_t.error(my_name, e);
			throw e;
		}
	}
	//--------------------
	//--------------------
	public synchronized CsvDataPipe writeRecords(List<CSVRecord> rows) throws IOException
	{
		Snippets.ThrowIfNull(rows,"'rows' cannot be null!!");
		// Each row goes through writeRecord and is flushed on its own, so rows written before a
		// failure stay in the file.
		for(CSVRecord r:rows)
			this.writeRecord(r);
		return this;
	}
	//--------------------
	//--------------------
	public synchronized CsvDataPipe writeRecord(Iterable<?> row) throws IOException
	{
		String my_name="writeRecord";
		try
		{	
			throwIfNotInWriteMode();
			// Values are printed through the format's quoting and null string rules.
			_printer.printRecord(row);
			_printer.flush();
			return this;
		}
		catch (IOException e) 
		{
			_t.error(my_name, e);
			throw e;
		}
	}
	//--------------------
	//--------------------
	public synchronized CsvDataPipe writeRecords(ResultSet result) throws Exception
	{
		String my_name="writeRecords";
		try
		{
			Snippets.ThrowIfNull(result, "rs cannot be null!!");
			throwIfNotInWriteMode();
			// Writes one CSV row for each remaining result-set row. Column names appear only if a
			// header was set on the format before open().
			_printer.printRecords(result);
			_printer.flush();
			return this;
		}
		catch (SQLException | IOException e) 
		{
			_t.error(my_name, e);
			throw e;
		}
	}
	//--------------------------------
	//--------------------------------
	//--------------------------------
	//--------------------------------
	//--------------------------------
	//--------------------------------
	//--------------------------------
	//--------------------------------
	//--------------------------------
	//--------------------------------
	public CsvDataPipe setCsvFormatToEXCEL()
	{
		// A second base format for the same file selection throws; only selecting a file again
		// clears it.
		throwIfCsvFormatAssigned();
		this._csvFormat = CSVFormat.EXCEL;
		this._formatAssigned = true;
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe setCsvFormatToMYSQL()
	{
		throwIfCsvFormatAssigned();
		this._csvFormat = CSVFormat.MYSQL;
		this._formatAssigned = true;
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe setCsvFormatToRFC4180()
	{
		throwIfCsvFormatAssigned();
		this._csvFormat = CSVFormat.RFC4180;
		this._formatAssigned = true;
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe setCsvFormatToTDF()
	{
		throwIfCsvFormatAssigned();
		this._csvFormat = CSVFormat.TDF;
		this._formatAssigned = true;
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withAllowMissingColumnNames()
	{
		throwIfCsvFormatNotAssigned();
		// CSVFormat is immutable, so each option builds a new format that replaces the field;
		// every option needs a base format first and must come before open().
		this._csvFormat = this._csvFormat.withAllowMissingColumnNames();
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withAllowMissingColumnNames(boolean allowMissingColumnNames)
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withAllowMissingColumnNames(allowMissingColumnNames);
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withCommentMarker(char commentMarker)
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withCommentMarker(commentMarker);
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withDelimiter(char delimiter)
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withDelimiter(delimiter);
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withEscape(char escape)
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withEscape(escape);
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withFirstRecordAsHeader()
	{
		throwIfCsvFormatNotAssigned();
		// Reading the first line as the header lets getHeaders and the no-signature table load
		// find column names.
		this._csvFormat = this._csvFormat.withFirstRecordAsHeader();
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withHeader(Class<? extends Enum<?>> headerEnum)
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withHeader(headerEnum);
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withHeader(ResultSet resultSet) throws SQLException
	{
		throwIfCsvFormatNotAssigned();
		// The column labels are taken from the result set's metadata.
		this._csvFormat = this._csvFormat.withHeader(resultSet);
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withHeader(ResultSetMetaData metaData) throws SQLException
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withHeader(metaData);
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withHeader(String... header)
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withHeader(header);
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withHeaderComments(Object... headerComments)
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withHeaderComments(headerComments);
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withIgnoreEmptyLines()
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withIgnoreEmptyLines();
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withIgnoreEmptyLines(boolean ignoreEmptyLines)
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withIgnoreEmptyLines(ignoreEmptyLines);
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withIgnoreHeaderCase()
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withIgnoreHeaderCase();
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withIgnoreHeaderCase(boolean ignoreHeaderCase)
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withIgnoreHeaderCase(ignoreHeaderCase);
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withIgnoreSurroundingSpaces()
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withIgnoreSurroundingSpaces();
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withIgnoreSurroundingSpaces(boolean ignoreSurroundingSpaces)
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withIgnoreSurroundingSpaces(ignoreSurroundingSpaces);
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withNullString(String nullString)
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withNullString(nullString);
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withQuote(char quoteChar)
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withQuote(quoteChar);
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withQuoteMode(QuoteMode quoteModePolicy)
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withQuoteMode(quoteModePolicy);
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withRecordSeparator(char recordSeparator )
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withRecordSeparator(recordSeparator);
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withSkipHeaderRecord()
	{
		throwIfCsvFormatNotAssigned();
		// When a header is defined, this keeps a header row from being written on output or
		// treated as data on input.
		this._csvFormat = this._csvFormat.withSkipHeaderRecord();
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withSkipHeaderRecord(boolean skipHeaderRecord)
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withSkipHeaderRecord(skipHeaderRecord);
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withTrailingDelimiter()
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withTrailingDelimiter();
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withTrailingDelimiter(boolean trailingDelimiter)
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withTrailingDelimiter(trailingDelimiter);
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withTrim()
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withTrim();
		return this;
	}
	//--------------------
	//--------------------
	public CsvDataPipe withTrim(boolean trim)
	{
		throwIfCsvFormatNotAssigned();
		this._csvFormat = this._csvFormat.withTrim(trim);
		return this;
	}
}
