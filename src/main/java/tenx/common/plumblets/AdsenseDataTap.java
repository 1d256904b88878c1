/*
 * Pulls one AdSense report and exposes it as an SQLite table held in memory. Setters store
 * credentials and query options. execute() checks sort items against the requested metrics and
 * dimensions, builds an authorized AdSense client with the configured timeouts, requests the
 * report, keeps its single response page and derives an SQLite column type for each header.
 * toInMemTable() then creates a table named AdsenseFetched with one as_-prefixed column per
 * header, batch-inserts the rows and returns the open connection. newQuery() clears the query
 * state and closes any connection from an earlier toInMemTable().
 */
package tenx.common.plumblets;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.adsense.AdSense;
import com.google.api.services.adsense.model.AdsenseReportsGenerateResponse;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

/*
 * Google Adsense API implementation
 * Object usage sequence:
 * 		- Create an object
 * 		- setConnectionInfo()
 * 		- set query options
 * 		- execute()
 * 		- toInMemTable()
 */
public class AdsenseDataTap
{	
	private String _appName;
	private Tracer _t;
	/**
	 * Set true only at the end of a successful execute() and reset by newQuery(); it guards
	 * toInMemTable() and getColumnDatatypes().
	 */
	private boolean _executed = false;
	
	//connection props
	private String _publisher_id;
	private String _client_id;
	private String _client_secret;
	private String _access_token;
	private String _refresh_token;
	
	//query props
	private List<String> _metrics;
	private List<String> _dimensions;
	private String _start_date;
	private String _end_date;
	private List<String> _filter;
	private List<String> _sort;
	private String _currency_type;
	private String _locale;
	private boolean _useTimezoneReporting;
	/**
	 * Passed to the AdSense client builder; it stays empty unless setApplicationName() is called.
	 */
	private String _application_name = "";
	
	//connection objects
	private AdSense _service;
	private AdSense.Accounts.Reports.Generate _request;
	/**
	 * Receives at most one page per execute(), and none when the response has no rows.
	 */
	List<AdsenseReportsGenerateResponse> _resultPages; 
	
	//sqlite
	private Connection _sqliteConnection;
	/**
	 * Maps as_-prefixed column names to SQLite type names such as REAL or TEXT.
	 */
	private HashMap<String, String> _columnDatatypes;	
	
	//requested content counters
	private int _fetchedRowsCount = 0;
	
	//timeout
	private int _timeoutMilliseconds = PlumbletConstants.ADSENSE_TIMEOUT_MILLISECONDS; 

	public AdsenseDataTap(String appName) {
		Snippets.ThrowIfNullOrEmptyString(appName, "appName should not be null or empty!");
		_appName = appName;
		_t = new Tracer(_appName, "AdsenseDataTap");
		_columnDatatypes = new HashMap<String, String>();
	}
	
	//set all variables to empty, in order to perform another request
	public synchronized AdsenseDataTap newQuery() throws SQLException {
		// Credentials, dates and options go back to empty values, so setConnectionInfo() and the
		// date setters need to be called again before execute(); the timeout and _resultPages keep
		// their values.
		_publisher_id = "";
		_client_id = "";
		_client_secret = "";
		_access_token = "";
		_refresh_token = "";
		_metrics = null;
		_dimensions = null;
		_start_date = null;
		_end_date = null;
		_filter = null;
		_sort = null;
		_currency_type = "";
		_locale = "";
		_useTimezoneReporting = false;
		_application_name = "";
		_fetchedRowsCount = 0;
		_executed = false;
		
		// This closes the Connection handed out by the previous toInMemTable(), so the caller must
		// finish with it first.
		if(_sqliteConnection != null) {
			_sqliteConnection.close();
			_sqliteConnection = null;
		}
		
		return this;
	}
	
	public synchronized AdsenseDataTap setConnectionInfo(String publisher_id
															, String client_id
															, String client_secret
															, String access_token
															, String refresh_token) {
		// Each value is checked just before it is stored, so a failure on a later argument leaves
		// the earlier fields already updated.
		Snippets.ThrowIfNullOrEmptyString(publisher_id, "publisher_id cannot be null or empty!");
		_publisher_id = publisher_id;
		
		Snippets.ThrowIfNullOrEmptyString(client_id, "client_id cannot be null or empty!");
		_client_id = client_id;
		
		Snippets.ThrowIfNullOrEmptyString(client_secret, "client_secret cannot be null or empty!");
		_client_secret = client_secret;
		
		Snippets.ThrowIfNullOrEmptyString(access_token, "access_token cannot be null or empty!");
		_access_token = access_token;
		
		Snippets.ThrowIfNullOrEmptyString(refresh_token, "refresh_token cannot be null or empty!");
		_refresh_token = refresh_token;
		
		return this;
	}
	
	public synchronized AdsenseDataTap startAt(String start_date) {
		Snippets.ThrowIfNullOrEmptyString(start_date, "start_date should not be null or empty!");
		_start_date = start_date;
		
		return this;
	}

	public synchronized AdsenseDataTap endAt(String end_date) {
		Snippets.ThrowIfNullOrEmptyString(end_date, "end_date should not be null or empty!");
		_end_date = end_date;
		
		return this;
	}
	
	public synchronized AdsenseDataTap setMetrics(List<String> metrics) {
		Snippets.ThrowIfNull(metrics, "metrics cannot be null!");
		_metrics = metrics;
		
		return this;
	}
		
	public synchronized AdsenseDataTap setDimensions(List<String> dimensions) {
		Snippets.ThrowIfNull(dimensions, "dimensions cannot be null!");
		_dimensions = dimensions;
		
		return this;
	}

	public synchronized AdsenseDataTap setApplicationName(String appName) {
		// A null or empty name falls back to the appName given to the constructor.
		if(appName != null && !appName.isEmpty())
			_application_name = appName;
		else
			_application_name = _appName;
		
		return this;
	}
	
	public synchronized AdsenseDataTap setSort(List<String> sort) {
		// A null list means no sort is sent and Validate() skips its check.
		_sort = sort;
		
		return this;
	}
			
	public synchronized AdsenseDataTap setFilters(List<String> filter) {
		_filter = filter;
		
		return this;
	}

	public synchronized AdsenseDataTap setCurrency(String currency_type) {
		_currency_type = currency_type;
		
		return this;
	}
	
	public synchronized AdsenseDataTap setLocale(String locale) {
		_locale = locale;
		
		return this;
	}

	public synchronized AdsenseDataTap SetTimezoneReporting(boolean useTimezoneReporting) {
		_useTimezoneReporting = useTimezoneReporting;
		
		return this;
	}

	//only timeouts above the 180000 ms default are accepted
	public synchronized AdsenseDataTap setTimeOut(int timeout) {
		if(timeout > PlumbletConstants.ADSENSE_TIMEOUT_MILLISECONDS)
			_timeoutMilliseconds = timeout;
			
		return this;
	}

	private void SetConnection() throws GeneralSecurityException, IOException {
	    // setup a proper JsonFactory
        GsonFactory defaultJsonFactory = GsonFactory.getDefaultInstance();

	    HttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();

	    ArrayList<String> scope = new ArrayList<String>();
	    scope.add("https://www.googleapis.com/auth/adsense.readonly");
	    
        //connection
        GoogleCredential credential = new GoogleCredential.Builder().
        		setTransport(httpTransport).
        		setJsonFactory(defaultJsonFactory).
        		setClientSecrets(_client_id, _client_secret).
        		build().
        		setAccessToken(_access_token).
        		setRefreshToken(_refresh_token);
       
        // The credential is wrapped by setHttpTimeout(), so every request it authorizes also gets
        // the configured connect and read timeouts.
        _service = new AdSense.Builder(httpTransport, defaultJsonFactory, setHttpTimeout(credential)).
        		setApplicationName(_application_name).
        		build();
	}

	private void SetRequest() throws IllegalArgumentException, IOException, ParseException {
		// Publisher id and both dates are positional arguments of generate(); the settings below
		// are applied only when set, and empty currency or locale strings count as unset.
		_request = _service.accounts().reports().generate(_publisher_id, _start_date, _end_date);
		
        if(_metrics != null) _request.setMetric(_metrics);
        if(_dimensions != null) _request.setDimension(_dimensions);
        if(_filter != null) _request.setFilter(_filter);
        if(_sort != null) _request.setSort(_sort);
        if(_currency_type != null && !_currency_type.isEmpty()) _request.setCurrency(_currency_type);
        if(_locale != null && !_locale.isEmpty()) _request.setLocale(_locale);
        // Always sent: false after newQuery() unless SetTimezoneReporting() changed it.
        _request.setUseTimezoneReporting (_useTimezoneReporting);
	}
	
	//every sort item must be one of the requested metrics or dimensions
	private void Validate() throws IllegalArgumentException {
		if(_sort != null) {
			if(!_sort.isEmpty()) {
				ArrayList<String> arrMetrics = new ArrayList<String>();
				ArrayList<String> arrDims = new ArrayList<String>();
				
				if(_metrics != null) {
					String[] metricsList = _metrics.toArray(new String[0]);
					arrMetrics = new ArrayList<String>(Arrays.asList(metricsList));
				}
				
				if(_dimensions != null) {
					String[] dimsList = _dimensions.toArray(new String[0]);
					arrDims = new ArrayList<String>(Arrays.asList(dimsList));
				}
				
				String[] sortItems = _sort.toArray(new String[0]);
				for(String sortItem : sortItems) {
					// Every '+' and '-' anywhere in the item is removed before the lookup, so
					// '-EARNINGS' passes when EARNINGS is a requested metric or dimension; the
					// lookups run on copies, leaving the caller's lists untouched.
					if(!(arrMetrics.contains(sortItem.replace("+", "").replace("-", "")) || arrDims.contains(sortItem.replace("+", "").replace("-", "")))) {
						throw new IllegalArgumentException("Sort item '"+ sortItem +"' was not found in neither list of metrics or dimensions!");
					}					
				}
			}
		}
	}
	
	public synchronized AdsenseDataTap execute() throws Exception
	{
		final String my_name = "execute";

		// Validation runs before any network setup, so a bad sort item fails without contacting
		// the service.
		Validate();
		
		//set connection
		SetConnection();
		
		//set query
		SetRequest();
						
        //execute and fill up the first page
		_resultPages = new ArrayList<AdsenseReportsGenerateResponse>();
		// Only this one request is made and no further pages are fetched.
		AdsenseReportsGenerateResponse response = _request.execute();
		// The limit applies to the total matched rows the service reports, not to the rows in this
		// response: a total of 100,001 throws even if fewer rows came back.
		int totalRowsMatchedWithRequest = response.getTotalMatchedRows().intValue(); //total rows in whole report
		if(totalRowsMatchedWithRequest > 100000) {
			_t.error(my_name, "Given request result contains more than 100,000 rows !");
			throw new Exception("Given request result contains more than 100,000 rows !");
		}
		
		List<List<String>> rows = response.getRows();
		// With no rows nothing is added, so _resultPages stays empty, the column map ends empty,
		// toInMemTable() returns null and _fetchedRowsCount keeps its earlier value.
		if(rows != null) {
			_resultPages.add(response);
			_fetchedRowsCount = rows.size(); //rows in current page, since only one loop is made
		}
		
		//map column names to their sqlite datatypes ready to be used for table creation
		//or to be accessed later from calling client
		SetColumnDatatypes();
		
		_executed = true;
		return this;
	}

	//number of fetched rows, available after calling execute() method
	public synchronized int getFetchedRowsCount() {
		return _fetchedRowsCount;
	}

	private void SetColumnDatatypes()
	{
		_columnDatatypes = new HashMap<String, String>();
		// Types come from the first page's headers; for example a METRIC_TALLY header named CLICKS
		// maps as_CLICKS to INTEGER.
		if(_resultPages.size() > 0) {
			List<AdsenseReportsGenerateResponse.Headers> colHeaders = _resultPages.get(0).getHeaders();
			for(AdsenseReportsGenerateResponse.Headers colHeader : colHeaders) {
				String colName = "as_" + colHeader.getName();
				String colDatatype = GetSQLiteDatetype(colHeader.getType());
				_columnDatatypes.put(colName, colDatatype);
			}			
		}
	}
	
	// Dump result into a table in memory and release connections and objects leaving this dumped results table in memory for user to process.
	public synchronized Connection toInMemTable() throws Exception {
		if(!_executed) throw new IllegalStateException("Please call execute() successfully before calling this method!"); 
			
		// The table is created through one SqliteDataPipe whose connection alone is kept, and
		// LoadResultsIntoTable() then fills that same connection.
		if(_resultPages.size() > 0 ) {
			//create a table for the results
			SqliteDataPipe sdp = new SqliteDataPipe(_appName);
			sdp.newConnection().createInMemDatabase().newQuery().setSql(GetCreateTableStatement()).execute();
			_sqliteConnection = sdp.tryGetConnection();
			sdp.closeAllButConnection();
					
			//load the results into this table
			LoadResultsIntoTable();	
		}
		else {
			// Without result pages no database is created and null is returned.
			_sqliteConnection = null;
		}
		
		return _sqliteConnection;					
	}
	
	public synchronized HashMap<String, String> getColumnDatatypes() {
		if(!_executed) throw new IllegalStateException("Please call execute() successfully before calling this method!"); 
			
		// Returns the live map; the next execute() replaces it with a new map rather than changing
		// this one.
		return _columnDatatypes;
	}
	
	private String GetCreateTableStatement() 
	{
		List<AdsenseReportsGenerateResponse.Headers> colHeaders = _resultPages.get(0).getHeaders();
		// Example: headers DATE of type DIMENSION and EARNINGS of type METRIC_CURRENCY give CREATE
		// TABLE AdsenseFetched (as_DATE TEXT,as_EARNINGS REAL); after the trailing comma is cut.
		String create_table_sql = "CREATE TABLE AdsenseFetched ("; 
				
		for(AdsenseReportsGenerateResponse.Headers colHeader : colHeaders) {
			String tblColName = "as_" + colHeader.getName();
			tblColName = tblColName + " " + GetSQLiteDatetype(colHeader.getType()) + ",";

			create_table_sql += tblColName;
		}

		//remove last comma and complete query
		create_table_sql = create_table_sql.substring(0, create_table_sql.length() - 1); 		
		create_table_sql += ");";
		
		return create_table_sql; 
	}

	private String GetSQLiteDatetype(String adsenseDataType) {
		Snippets.ThrowIfNullOrEmptyString(adsenseDataType, "adsenseDataType cannot be null or empty!");
		
		// Ratio and currency metrics become REAL and tallies INTEGER, while every other type,
		// including unknown ones, becomes TEXT; a null or empty type throws first.
		switch(adsenseDataType) {
			case "METRIC_RATIO":
			case "METRIC_CURRENCY":
				return "REAL";
			
			case "METRIC_TALLY":
				return "INTEGER";
				
			case "DIMENSION":
			default:
				return "TEXT";		
		}
	}
		
	private String GetInsertRecordPreparedStatement() {
		//prepare insert statement
		List<AdsenseReportsGenerateResponse.Headers> colHeaders = _resultPages.get(0).getHeaders();
		// For the same two headers this yields INSERT INTO AdsenseFetched (as_DATE,as_EARNINGS)
		// values (?,?); columns follow header order, so each row's values must come in that order
		// too.
		String insert_sql = "INSERT INTO AdsenseFetched (";
		String placeholders = ") values (";
		for(AdsenseReportsGenerateResponse.Headers colHeader : colHeaders) {
			String tblColName = "as_" + colHeader.getName();
			tblColName = tblColName + ",";
			insert_sql += tblColName;
			
			placeholders += "?,";
		}		

		//remove last comma and append placeholders
		insert_sql = insert_sql.substring(0, insert_sql.length()-1);
		placeholders = placeholders.substring(0, placeholders.length()-1);
    	insert_sql += placeholders + ")";
		
		return insert_sql; 
	}

	private void LoadResultsIntoTable() throws Exception { 
		final String my_name = "LoadResultsIntoTable";
		
		// toInMemTable() must have set the connection first, since the table exists only on it.
		Snippets.ThrowIfNull(_sqliteConnection, "Need a non-null, valid Connection object to proceed!");
					
		//LET INSERTION BEGIN - BATCHING
		String insert_sql = GetInsertRecordPreparedStatement();
		
		int batchSize = 1000;//for load efficiency
		
		List<Object> values = null;
		
		int pageNum = 1;
		
		//loop over result pages and push them into the table, starts batching
		SqliteDataPipe sdp = new SqliteDataPipe(_appName);
		// The pipe is attached to the existing connection that holds the table, and batching
		// starts before the row loop.
		sdp.newConnection().setConnection(_sqliteConnection).newQuery().setPreparedSql(insert_sql).setBatchSize(1000).executeBatchStart();					
		for(AdsenseReportsGenerateResponse resultPage : _resultPages) {				 
			List<List<String>> rows = resultPage.getRows();
			// pageNum serves only to number the pages in this log line.
			_t.info(my_name, rows.size() + " rows found on page#" + pageNum);
						
			for (List<String> row : rows) {				
				//convert a record into an object of type "Object"
				values = new ArrayList<Object>(row);
										
				//push the insert statement for this record into batch queue
				sdp.setBatchedValues(values);
				sdp.executeBatchStep();
				
				values.clear();
			}
									
			pageNum++;
		}
					
		//complete & commit writes, flush all
		sdp.executeBatchFinish();
				
		_sqliteConnection = sdp.tryGetConnection();
		sdp.closeAllButConnection();
					
		//insertion ends		
	}
	
	// Wraps the request initializer to apply the configured connect and read timeouts
	private HttpRequestInitializer setHttpTimeout(final HttpRequestInitializer requestInitializer) {
	 return new HttpRequestInitializer() {
		 @Override
		 public void initialize(HttpRequest httpRequest) throws IOException {
			// The wrapped initializer runs first so the credential still prepares the request,
			// then one timeout value is applied to both connecting and reading.
			requestInitializer.initialize(httpRequest);
			httpRequest.setConnectTimeout(_timeoutMilliseconds);
			httpRequest.setReadTimeout(_timeoutMilliseconds);
		}
	 };
	}
}
