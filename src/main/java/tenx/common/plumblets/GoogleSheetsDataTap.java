package tenx.common.plumblets;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.ValueRange;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

/**
 * @Purpose A Wrapper class over Google's SDK which enables using the Google Sheets as a data source. 
 * 		  It requires the required OAuth 2.0 credentials and the Google Sheet ID to enable the access to the Google Sheet.
 *        
 * @Features - User provides the set of required methods (e.g. setConnectionInfo, setSheetName, setRange etc..), and then call execute()
 * 		      to execute the GoogleSheet search at the first go. Then call toInMemTable()to get the results on to an
 * 			  embedded database (SqliteDataPipe). Then the user can use SqliteDataPipe functionalities to operate on this
 * 			  resultset.
 *  	   - All the required and necessary citeria to query the GoogleSheet can be set through the corresponding methods, e.g.
 * 		      setValueRenderOption(), setRange(),setMajorDimension(),setDateTimeRenderOption() etc..
 *  	   - Through the setIgnoreTopRows() method , user can set the number rows that needs to ignored from the top.
 * 		   - This class can be used to fetch the results in a batched manner. Like, fetch a portion of the sheet and then
 * 			  fetch the other portion of the sheet depending on the 'range' provided or with a different Range
 * 			  ( through setRange() ) as and when required.
 *
 */

public class GoogleSheetsDataTap
{

	private String _appName;
	private Tracer _t;
	private boolean _executed = false;
	private String _sheetName = "";
	private String _range = "";
	private String _majorDimension= "";
	private String _valueRenderOption="";
	private String _dateTimeRenderOption="";
	/**
	 * Rows at the top to skip. The row at index _ignoreTopRows - 1 then serves as the header, or
	 * row 0 when this is 0 or less.
	 */
	private int    _ignoreTopRows = 0;
	private String _application_name = "";
	private String _spreadSheetId;
	private String _clientId;
	private String _clientSecret;
	private String _accessToken;
	private String _refreshToken;
	private Sheets _service;
	private ValueRange _response;
	private List<List<Object>> _resultRows;
	private Connection _sqliteConnection;
	private int _fetchedRowsCount = 0;
	/**
	 * Used as both the connect and the read timeout on every Sheets request.
	 * setTimeOutInMilliseconds() can only raise it.
	 */
	private int _timeoutMilliseconds = PlumbletConstants.GOOGLE_SHEET_TIMEOUT_MILLISECONDS;

	/**
	 * Java's \w matches only ASCII by default. After NFD this strips accents and every other
	 * character except letters, digits, underscore and hyphen.
	 */
	private static final Pattern NONLATIN = Pattern.compile("[^\\w-]");
	private static final Pattern WHITESPACE = Pattern.compile("[\\s]");
	/*
	 * To indicate whether the Google Sheet values should be returned
	 * in rows of columns.
	 * */
	private static final String REGEX_MAJOR_DIMENSIONS = "ROWS|COLUMNS";

	/*
	 * Range notation is something like "Sheet1! A:C" - meaning
	 * Columns A, B, C are to be returned from "Sheet1"
	 * */
	private static final String REGEX_RANGE_NOTATION = "[a-zA-Z0-9]*:[a-zA-Z0-9]*";

	/* How values should be represented in the output.
	 * FORMATTED_VALUE : Values will be calculated & formatted according to cell's formatting.
	 * UNFORMATTED_VALUE :Values will be calculated, but not formatted according to cell's formatting.
	 * FORMULA : Values will not be calculated. The reported value will be the formula in the cell.
	 * */
	private static final String REGEX_VALUE_RENDER_OPTION = "FORMATTED_VALUE|UNFORMATTED_VALUE|FORMULA";

	/* How date values should be rendered in the output.
	 * SERIAL_NUMBER : Instructs date, time, datetime, and duration fields to be output as doubles in "serial number" format, 
	 * 				   as popularized by Lotus 1-2-3. The whole number portion of the value (left of the decimal) counts 
	 * 				   the days since December 30th 1899. The fractional portion (right of the decimal) counts the time as a fraction 
	 * 				   of the day. For example, January 1st 1900 at noon would be 2.5, 2 because it's 2 days after December 30th 1899, 
	 * 				   and .5 because noon is half a day. February 1st 1900 at 3pm would be 33.625. This correctly treats the year 1900 
	 * 				   as not a leap year.
	 * FORMATTED_STRING : Instructs date, time, datetime, and duration fields to be output as strings in their given number format 
	 * 					  (which is dependent on the spreadsheet locale).
	 * */
	private static final String REGEX_DATETIME_RENDER_OPTION = "SERIAL_NUMBER|FORMATTED_STRING";

	/**
	 * @param appName - Name of the App which is accessing this method.
	 */
	public GoogleSheetsDataTap(String appName) 
	{
		Snippets.ThrowIfNullOrEmptyString(appName,"appName should not be null or empty!");
		_appName = appName;
		_t = new Tracer(_appName,"GoogleSheetsDataTap");
	}

	/**
	 * @param appName - Name of the Application which is trying to access the Google Sheets.
	 * @return GoogleSheetsDataTap - Return the same object and can be used chain the methods.
	 */
	public synchronized GoogleSheetsDataTap setApplicationName(String appName)
	{		
		if(appName != null && !appName.isEmpty() )
		{
			_application_name = appName;
		}
		else
		{
			_application_name = _appName;
		}
		return this;
	}
	
	/**
	 * @Purpose Configures all the required connectivity infos in to the class.
	 * @param spreadSheetId
	 * @param clientId
	 * @param clientSecret
	 * @param accessToken
	 * @param refreshToken
	 * @return GoogleSheetsDataTap - Return the same object and can be used chain the methods.
	 */
	public synchronized GoogleSheetsDataTap setConnectionInfo(
															 				String spreadSheetId,
															 			 	String clientId, 
															 				String clientSecret, 
															 				String accessToken, 
															 				String refreshToken
			  															)
	{
		
		Snippets.ThrowIfNullOrEmptyString(spreadSheetId,"spreadSheetId should not be null or empty!");
		_spreadSheetId = spreadSheetId;
		
		Snippets.ThrowIfNullOrEmptyString(clientId,"clientId cannot be null or empty!");
		_clientId = clientId;
		
		Snippets.ThrowIfNullOrEmptyString(clientSecret,"clientSecret cannot be null or empty!");
		_clientSecret = clientSecret;
		
		Snippets.ThrowIfNullOrEmptyString(accessToken,"accessToken cannot be null or empty!");
		_accessToken = accessToken;
		
		Snippets.ThrowIfNullOrEmptyString(refreshToken,"refreshToken cannot be null or empty!");
		_refreshToken = refreshToken;	
		
		return this;
	}

	/**
	 * @Pupose:  Configures the name of the sheet (in the Google Spreadsheet) to select from.
	 * @param sheetName
	 * @return GoogleSheetsDataTap - Return the same object and can be used chain the methods.
	 */
	public synchronized GoogleSheetsDataTap setSheetName(String sheetName)
	{
		Snippets.ThrowIfNullOrEmptyString(sheetName, "sheetName should not be null or empty!");
		_sheetName = sheetName; 
		return this;
	}

	/**
	 *
	 * @Purpose Configures the range of cells to return (e.g. A1:B5 to return 2 columns (A & B) with 5 rows (1 to 5))
	 * @param range. It needs to be in the Column notation, e.g. A:C to return 3 complete Columns A,B,C
     * @return GoogleSheetsDataTap - Return the same object and can be used chain the methods.
	 */
	public synchronized GoogleSheetsDataTap setRange(String range)
	{
		// The whole string must match: letters and digits around one colon, such as "A1:B5" or
		// "A:C". A sheet prefix like "Sheet1!A:C" is rejected because execute() adds it. An empty
		// string clears the range so the whole sheet is read. A null range throws
		// NullPointerException.
		if(!range.equals("") && !Pattern.matches(REGEX_RANGE_NOTATION,range))
			throw new IllegalArgumentException("The provided range '"+range+"' was not recognized ! ");
		
		_range = range;
		return this;
	}
	
	/**
	 * @Purpose : Set the number of rows to be ignored from the top while fetching the values from Google Spreadsheet
	 * 			  Frequently when the user want to get the results in a batched manner, he might want to fetch a portion 
	 * 			  of the sheet and then fetch the other portion of the sheet depending on the 'range' provided 
	 * 			  or with a different Range ( through setRange() ) as and when required. So in that scenario, after fetching 
	 * 			  the first bunch of rows from the spreadsheet, then setting the value for this variable , will ensure that 
	 * 			  the corresponding header row is extracted and used in the queries. Additionally it will ignore the rows 
	 * 			  from the top ( that have been already fetched ). This feature needs to be used with caution for the right purpose.
	 * @param ignoreRows
	 * @return GoogleSheetsDataTap - Return the same object and can be used chain the methods.
	 */
	public synchronized GoogleSheetsDataTap setIgnoreTopRows(int ignoreRows)
	{
			// Not validated. A negative value behaves like 0, both for choosing the header row and
			// for skipping rows.
			_ignoreTopRows = ignoreRows;
			return this;
	}

	/**
	 *
	 * @Purpose To indicate whether the returned results should be in rows of columns. 
	 * @param majorDimension. Can be either "ROWS" OR "COLUMNS".
	 * @return GoogleSheetsDataTap - Return the same object and can be used chain the methods.
	 */
	public synchronized GoogleSheetsDataTap setMajorDimension(String majorDimension)
	{
		// As with the other render options, an empty string means the option is not sent. Any
		// other value must match one allowed word exactly.
		if(!majorDimension.equals("") && !Pattern.matches(REGEX_MAJOR_DIMENSIONS,majorDimension))
			throw new IllegalArgumentException("The provided range '"+majorDimension+"' was not recognized ! ");
		
		_majorDimension = majorDimension;
		return this;
	}

	/**
	 *
	 * @Purpose Configures How the values should be represented in the output.
	 * @param valueRenderOption . Allowed values are [ FORMATTED_VALUE | UNFORMATTED_VALUE | FORMULA ]
	 * @return GoogleSheetsDataTap - Return the same object and can be used chain the methods.
	 */
	public synchronized GoogleSheetsDataTap setValueRenderOption(String valueRenderOption)
	{
		if(!valueRenderOption.equals("") && !Pattern.matches(REGEX_VALUE_RENDER_OPTION,valueRenderOption))
			throw new IllegalArgumentException("The provided range '"+valueRenderOption+"' was not recognized ! ");
		
		_valueRenderOption = valueRenderOption;
		return this;
	}

	/**
	 * @Purpose Configures How dates, times, and durations should be represented in the output. This is ignored if
     *          value_render_option is [$RENDERING_OPTION_FORMULA] .
	 * @param dateTimeRenderOption. Allowed values are [SERIAL_NUMBER | FORMATTED_STRING
	 * @return GoogleSheetsDataTap - Return the same object and can be used chain the methods.
	 */
	public synchronized GoogleSheetsDataTap setDateTimeRenderOption(String dateTimeRenderOption)
	{
		if(!dateTimeRenderOption.equals("") && !Pattern.matches(REGEX_DATETIME_RENDER_OPTION,dateTimeRenderOption))
			throw new IllegalArgumentException("The provided range '"+dateTimeRenderOption+"' was not recognized ! ");
		
		_dateTimeRenderOption = dateTimeRenderOption;
		return this;
	}

	/**
	 *
	 * @Purpose This method can be used to tell the local socket, how much time ( in milliseconds ) to block with a read() call. 
	 * 		 Overrides the default value of 180000 ms; only values greater than 180000 ms are accepted.
	 * @param timeoutInMs would be the number of milliseconds specifying the timeout value.
	 * @return GoogleSheetsDataTap - Return the same object and can be used chain the methods.
	 *
	 * Note : Default value for time out is set to 180000 ms ( 180 seconds).
	 * 
	 */
	public synchronized GoogleSheetsDataTap setTimeOutInMilliseconds(int timeoutInMs)
	{
		// Values of 180000 or less are silently ignored, so the timeout can be raised but never
		// lowered.
		if(timeoutInMs > PlumbletConstants.GOOGLE_SHEET_TIMEOUT_MILLISECONDS)
			_timeoutMilliseconds = timeoutInMs;
		return this;
	}
	
	/**
	 *
	 * @Purpose To get the number of rows fetched as a result of execute().
	 * @return int
	 */
	public synchronized int getFetchedRowsCount()
	{
		return _fetchedRowsCount;
	}
	
	/**
	 *
	 * @Purpose Converts the resulting set from Google spreadsheet in to an embedded SQLITE database.
	 * @return Connection
	 * @throws Exception
	 */
	public synchronized Connection toInMemTable() throws Exception
	{
		//Validate the state of the class object before proceeding.

		if(!_executed)
			throw new IllegalStateException("Please call execute() before calling this method!");

		// Table creation reads its header from the rows, so it is skipped when nothing was
		// fetched.
		if(_resultRows.size()>0)
		{
			SqliteDataPipe sdp = new SqliteDataPipe(_appName);
			sdp.newConnection().createInMemDatabase()
			.newQuery().setSql(GetCreateTableStatement())
			.execute();

			//Re-assign the connection

			_sqliteConnection = sdp.tryGetConnection();
			// The in-memory table exists only on this connection. Everything but the connection is
			// released, and the connection is handed back to the caller; this class closes it only
			// when loading fails.
			sdp.closeAllButConnection();

			// Load resultset into table. If loading fails, the connection is closed before the error
			// is passed on.

			try
			{
				LoadResultsIntoTable();
			}
			catch(Exception e)
			{
				_sqliteConnection.close();
				_sqliteConnection = null;
				throw e;
			}
		}
		else
		{
			// Callers get null, not an empty table, when the fetch returned no rows.
			_sqliteConnection = null; //Set it to null as there is nothing to work with.
		}
		return _sqliteConnection;
	}

	/*
	 * **************************************************************************************************
	 * Private Methods	
	 * **************************************************************************************************
	 */
	
	/*
	 * Initialize the Google Sheets connection.
	 */
	private void SetConnection() throws GeneralSecurityException, IOException
	{
		//Default Parameters
		GsonFactory defaultJsonFactory = GsonFactory.getDefaultInstance();
		// A new transport, credential and service are built on every execute(), so settings
		// changed between calls apply to the next fetch.
		HttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
		
		GoogleCredential credential = null;
		// The client id and secret let the credential use the refresh token to obtain a new access
		// token when the current one expires.
		credential = new GoogleCredential.Builder()
		.setTransport(httpTransport)
		.setJsonFactory(defaultJsonFactory)
		.setClientSecrets(_clientId, _clientSecret)
		.build()
		.setAccessToken(_accessToken)
		.setRefreshToken(_refreshToken);

		//Initializing the service.
		_service = new Sheets.Builder(httpTransport, defaultJsonFactory, setHttpTimeout(credential))
		.setApplicationName(_application_name)
		.build();	
	}

	/*
	 * Validate the necessary parameters.
	 */

	private void Validate()
	{
		Snippets.ThrowIfNullOrEmptyString(_spreadSheetId, "spreadSheetId cannot be NULL or EMPTY!");
		Snippets.ThrowIfNullOrEmptyString(_sheetName, "sheetName cannot be NULL or EMPTY!");
	}
	
	/**
	 *
	 * @Purpose Executing against the Google Sheet and Fetching the results.
	 * @throws SQLException
	 * @throws Exception
     * @return GoogleSheetsDataTap - Return the same object and can be used chain the methods.
	 */
	public synchronized GoogleSheetsDataTap execute() throws SQLException, Exception
	{
		final String my_name = "execute";

		//Validating the required parameters.
		Validate();

		//Initializing the Sheets Service.
		SetConnection();

		/*
		 * Building the range & executing the query.
		 */

		String range = null;

		// For example, sheet "Data" with range "A:C" requests "Data!A:C". With no range, the whole
		// sheet "Data" is requested.
		if(!_range.equals(""))
		{
			range = _sheetName+"!"+_range;
		}
		else
		{
			range = _sheetName;
		}

		//Building the Query & adding the appropriate filters If user has selected them.

		Sheets.Spreadsheets.Values.Get request = _service.spreadsheets().values().get(_spreadSheetId, range);

		// An option left empty is not sent, so the API's own default applies.
		if(!_majorDimension.equals(""))
		{
			request.setMajorDimension(_majorDimension);
		}

		if(!_valueRenderOption.equals(""))
		{
			request.setValueRenderOption(_valueRenderOption);
		}

		if(!_dateTimeRenderOption.equals(""))
		{
			request.setDateTimeRenderOption(_dateTimeRenderOption);
		}

		//Executing the Query.

		_response = request.execute();

		//Getting the rows of the result. An empty sheet or range comes back with no values at all.
		_resultRows = _response.getValues() != null ? _response.getValues() : new ArrayList<List<Object>>();
		// The count includes the header row and any ignored rows, not just data rows.
		_fetchedRowsCount = _resultRows.size();
		_t.debug(my_name,"Found Rows = "+ _fetchedRowsCount);

		// Set only after a successful fetch. toInMemTable() refuses to run until then.
		_executed = true;
		
		return this;

	}

	private String GetCreateTableStatement()
	{

		// The header is the last ignored row: _ignoreTopRows 3 uses index 2, while 0 uses index 0.
		// A value above the fetched row count throws IndexOutOfBoundsException here.
		// GetInsertRecordPreparedStatement makes the same choice, and the two must agree.
		int rowIndex = 0;
		if(_ignoreTopRows > 0)
		{
			rowIndex = _ignoreTopRows - 1;
		}
		List<Object> dataRow = _resultRows.get(rowIndex);

		// Extracting the header row in to a separate List which represents the column names.
		List<String> headerRow = ExtractHeaders(dataRow);

		// Fixed table name. The insert statement targets the same name, and callers query it.
		String create_table_sql = "CREATE TABLE "+ "GoogleSheetFetched"  +" (";

		//adding all the required column names
		int c = 0;
		for(Object row:headerRow)
		{
			// A name that is empty after cleanup falls back to "c" plus the zero-based column
			// position. For example, a header "???" in the third column becomes c2. Every column
			// is TEXT.
			String tblColName = toSqlFriendlyColumnName(row.toString());
			if(tblColName.equals(""))
			{
				tblColName = "c"+ c;
			}
			tblColName = "`" + tblColName + "` " + "TEXT" + ",";
			create_table_sql += tblColName;
			c++;
		}

		//Remove the last "," from the query

		create_table_sql = create_table_sql.substring(0, create_table_sql.length()-1);
		create_table_sql += ");";
		return create_table_sql;
	}

	private String toSqlFriendlyColumnName(String input)
	{
		// Whitespace becomes underscores before the strip so that words stay separated. For
		// example, "Prénom Client" becomes "Prénom_Client". NFD then splits é into e plus a
		// combining accent, the accent is removed, and the result is "prenom_client".
		String nowhitespace = WHITESPACE.matcher(input).replaceAll("_");
		String normalized = Normalizer.normalize(nowhitespace, Normalizer.Form.NFD);
		String slug = NONLATIN.matcher(normalized).replaceAll("");
		// Locale.ENGLISH keeps lowercasing independent of the JVM's default locale.
		return slug.toLowerCase(Locale.ENGLISH);
	}

	private List<String> ExtractHeaders(List<Object> dataRow)
	{
		List<String> headerRow = new ArrayList<String>();
		// Names are made SQL friendly first, so that headers such as "Q1 Sales" and "q1_sales" are
		// seen as duplicates. The duplicate suffix comes from one counter shared by the whole row:
		// ["Id","Name","Id","Id"] gives id, name, id_1, id_2. A number cell gives its text.
		int i=1;

		for(Object cell:dataRow)
		{
			String name = toSqlFriendlyColumnName(String.valueOf(cell));
			if(name.equals(""))
			{
				name = "c"+ headerRow.size();
			}
			//There maybe some duplicate colname defined in the first row of the spreadsheet. To avoid that scenario , we are 
			//appending the index along with the column name found.
			String unique = name;
			while(headerRow.contains(unique))
			{
				unique = name + "_" + i;
				i++;
			}
			headerRow.add(unique);
		}
		return headerRow;
	}

	/**
	 * Must produce the same column names, in the same order, as GetCreateTableStatement, because
	 * row values are bound to them by position. For example, headers Id, Name give INSERT INTO
	 * GoogleSheetFetched (`id`,`name`) values (?,?).
	 */
	private String GetInsertRecordPreparedStatement()
	{
		int rowIndex = 0;
		if(_ignoreTopRows > 0)
		{
			rowIndex = _ignoreTopRows - 1;
		}
		List<Object> dataRow = _resultRows.get(rowIndex);

		// Extracting the header row in to a separate List which represents the column names.
		List<String> headerRow = ExtractHeaders(dataRow);

		String insert_sql = "INSERT INTO "+ "GoogleSheetFetched"  +" (";
		String placeholders = ") values (";
		int c = 0;
		for(Object row:headerRow)
		{
			String tblColName = toSqlFriendlyColumnName(row.toString());
			if(tblColName.equals(""))
			{
				tblColName = "c"+ c;
			}
			tblColName = "`" + tblColName + "`" + ",";
			insert_sql += tblColName;
			placeholders += "?,";
			c++;
		}
		insert_sql = insert_sql.substring(0, insert_sql.length()-1);
		placeholders = placeholders.substring(0, placeholders.length()-1);

		insert_sql += placeholders +")";
		return insert_sql;
	}

	private void LoadResultsIntoTable() throws Exception
	{
		final String my_name = "LoadResultsIntoTable";
		//Validating _sqliteConnection.
		Snippets.ThrowIfNull(_sqliteConnection,"Need a non-null, valid Connection object to proceed!");

		//Getting the Insert SQL
		int batchSize = 1000;
		String insert_sql = GetInsertRecordPreparedStatement();

		SqliteDataPipe sdp = new SqliteDataPipe(_appName);
		//Setting the connection to be used from _sqliteConnection object.
		sdp.newConnection().setConnection(_sqliteConnection)
		.newQuery().setPreparedSql(insert_sql)
		.setBatchSize(batchSize)
		.executeBatchStart();


		List<Object> values = null;

		if(_resultRows.size() > 0)
			_t.info(my_name,_resultRows.size()+" rows found on the response");

		// Drops the first _ignoreTopRows rows, and at least the header row. For example, a value of 3
		// over 10 fetched rows loads indexes 3 to 9, and 0 or 1 loads indexes 1 to 9.
		List<List<Object>> dataRows = _resultRows;
		if(_ignoreTopRows <= _resultRows.size())
		{
			_t.debug(my_name, "IgnoreTopRows was set, so ignoring the rows from the top"
					+ " index = "+_ignoreTopRows );
			dataRows = _resultRows.subList(Math.max(_ignoreTopRows, 1), _resultRows.size());
		}
		else
		{
			// Not reached: the header row at _ignoreTopRows - 1 must exist for the table to be
			// created.
			_t.warn(my_name, "IgnoreTopRows was set, But Unable to extract sublist from the resultset as ignoreTopRows ("
					+_ignoreTopRows+") > fetchedRowsSize ( "+ _resultRows.size()+")");
		}
		for(List<?> row:dataRows)
		{

			//Create a collection (to feed it to SqliteDataPipe batch operations)
			values = new ArrayList<Object>( row);
			//Execute
			sdp.setBatchedValues(values);
			sdp.executeBatchStep();
			values.clear();
		}
		//Finish the batch.
		sdp.executeBatchFinish();

		//Re-assign the connection

		_sqliteConnection = sdp.tryGetConnection();
		// As in toInMemTable(), only the connection is kept open; it is the one returned to the
		// caller.
		sdp.closeAllButConnection();
	}
	
	/**
	 *
	 * @param requestInitializer
	 * @return HttpRequestInitializer
	 *
	 * Note : Wraps the given initializer so that every request uses the configured connect and read timeouts,
	 *        which helps with large data transfers.
	 */
	private HttpRequestInitializer setHttpTimeout(final HttpRequestInitializer requestInitializer) 
	{
	    return new HttpRequestInitializer() 
	    {
	        @Override
	        public void initialize(HttpRequest httpRequest) throws IOException 
	        {
	            // The wrapped credential runs first so it can add authorization. The timeouts are
	            // set afterwards so they override anything it set.
	            requestInitializer.initialize(httpRequest);
	            httpRequest.setConnectTimeout(_timeoutMilliseconds);
	            httpRequest.setReadTimeout(_timeoutMilliseconds);
	        }
	    };
	}
}
