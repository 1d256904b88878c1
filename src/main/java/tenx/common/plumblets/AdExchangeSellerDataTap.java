/*
 * Pulls one report from the Ad Exchange Seller API and optionally copies its rows into an
 * in-memory SQLite table. A caller resets state with newQuery, sets credentials, dates and report
 * options through the chained setters, then calls execute, which checks the sort keys, builds the
 * service and request, fetches a single report and records each column's SQLite type. Only after a
 * successful execute may toInMemTable or getColumnDatatypes be called. toInMemTable creates the
 * table AdExchangeSellerFetched with "adex_"-prefixed columns, batch-inserts the rows and returns
 * the live connection. The tap keeps that connection and closes it on the next newQuery. All
 * public methods are synchronized on the instance, because every stage reads and writes the same
 * fields.
 */
package tenx.common.plumblets;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.adexchangeseller.AdExchangeSeller;
import com.google.api.services.adexchangeseller.model.Report;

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

public class AdExchangeSellerDataTap {
	private String _appName;
	private Tracer _t;
	/**
	 * Becomes true only at the end of a successful execute. It gates toInMemTable and
	 * getColumnDatatypes, and newQuery clears it.
	 */
	private boolean _executed = false;

	private String _publisher_id;

	private String _client_id;

	private String _client_secret;

	private String _access_token;

	private String _refresh_token;

	private List<String> _metrics;

	private List<String> _dimensions;

	private String _start_date;

	private String _end_date;

	private List<String> _filter;

	private List<String> _sort;

	private String _locale;

	private String _application_name = "";

	private AdExchangeSeller _service;

	private AdExchangeSeller.Accounts.Reports.Generate _request;

	/**
	 * Holds at most one report, because execute makes a single request. The list is left empty
	 * when the response has no rows, and later steps use that to mean "no data".
	 */
	List<Report> _resultPages;

	/**
	 * The connection handed out by toInMemTable stays referenced here, and newQuery closes it. A
	 * caller that keeps using it after the next newQuery is holding a closed connection.
	 */
	private Connection _sqliteConnection;

	/**
	 * Maps each prefixed column name to its SQLite type, for example "adex_EARNINGS" to "REAL". It
	 * is rebuilt on each execute.
	 */
	private HashMap<String, String> _columnDatatypes;

	/**
	 * newQuery does not reset this field, so a raised timeout carries over to later queries on the
	 * same instance.
	 */
	private int _timeoutMilliseconds = PlumbletConstants.ADEXCHANGESELLER_TIMEOUT_MILLISECONDS;

	public AdExchangeSellerDataTap(String appName) {
		Snippets.ThrowIfNullOrEmptyString(appName, "appName should not be null or empty!");
		this._appName = appName;
		this._t = new Tracer(_appName, AdExchangeSellerDataTap.class.getSimpleName());
		this._columnDatatypes = new HashMap<String, String>();
	}

	/**
	 * Clears every query setting and closes any table connection left from an earlier
	 * toInMemTable, so one instance can be reused for a new report. It throws SQLException if
	 * closing fails, before the method returns.
	 */
	public synchronized AdExchangeSellerDataTap newQuery() throws SQLException {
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
		_locale = "";
		_application_name = "";
		_executed = false;

		if (_sqliteConnection != null) {
			_sqliteConnection.close();
			_sqliteConnection = null;
		}

		return this;
	}

	/**
	 * Every value must be non-empty. A check fails before its own field is set, but fields
	 * validated earlier in the same call are already overwritten.
	 */
	public synchronized AdExchangeSellerDataTap setConnectionInfo(String publisher_id, String client_id, String client_secret,
			String access_token, String refresh_token) {
		Snippets.ThrowIfNullOrEmptyString(publisher_id, "publisher_id cannot be null or empty!");
		this._publisher_id = publisher_id;
		Snippets.ThrowIfNullOrEmptyString(client_id, "client_id cannot be null or empty!");
		this._client_id = client_id;
		Snippets.ThrowIfNullOrEmptyString(client_secret, "client_secret cannot be null or empty!");
		this._client_secret = client_secret;
		Snippets.ThrowIfNullOrEmptyString(access_token, "access_token cannot be null or empty!");
		this._access_token = access_token;
		Snippets.ThrowIfNullOrEmptyString(refresh_token, "refresh_token cannot be null or empty!");
		this._refresh_token = refresh_token;
		return this;
	}

	public synchronized AdExchangeSellerDataTap startAt(String start_date) {
		Snippets.ThrowIfNullOrEmptyString(start_date, "start_date should not be null or empty!");
		this._start_date = start_date;
		return this;
	}

	public synchronized AdExchangeSellerDataTap endAt(String end_date) {
		Snippets.ThrowIfNullOrEmptyString(end_date, "end_date should not be null or empty!");
		this._end_date = end_date;
		return this;
	}

	/**
	 * The list is kept by reference, not copied. Validate and SetRequest read it later.
	 */
	public synchronized AdExchangeSellerDataTap setMetrics(List<String> metrics) {
		Snippets.ThrowIfNull(metrics, "metrics cannot be null!");
		this._metrics = metrics;
		return this;
	}

	public synchronized AdExchangeSellerDataTap setDimensions(List<String> dimensions) {
		Snippets.ThrowIfNull(dimensions, "dimensions cannot be null!");
		this._dimensions = dimensions;
		return this;
	}

	/**
	 * A null or empty name falls back to the constructor's appName. If this is never called after
	 * newQuery, the service is built with an empty application name.
	 */
	public synchronized AdExchangeSellerDataTap setApplicationName(String appName) {
		if (appName == null || appName.isEmpty()) {
			_application_name = _appName;
		} else {
			_application_name = appName;
		}

		return this;
	}

	/**
	 * sort parameter cannnot contain any metrics or dimens that is not in the
	 * request
	 */
	public synchronized AdExchangeSellerDataTap setSort(List<String> sort) {
		// sort can be null
		this._sort = sort;
		return this;
	}

	public synchronized AdExchangeSellerDataTap setFilters(List<String> filter) {
		// filter can be null
		this._filter = filter;
		return this;
	}

	public synchronized AdExchangeSellerDataTap setLocale(String locale) {
		// locale can be null or empty
		this._locale = locale;
		return this;
	}

	/**
	 * Only raises the timeout. A value at or below the default constant is ignored, so the
	 * effective timeout can never drop under the default.
	 */
	public synchronized AdExchangeSellerDataTap setTimeOut(int timeout) {
		if (timeout > PlumbletConstants.ADEXCHANGESELLER_TIMEOUT_MILLISECONDS) {
			_timeoutMilliseconds = timeout;
		}

		return this;
	}

	/**
	 * Builds a credential from the client secrets plus the current access and refresh tokens. The
	 * API service is then wrapped so every HTTP request also gets the configured timeouts.
	 */
	private void SetConnection() throws GeneralSecurityException, IOException {
		GsonFactory defaultJsonFactory = GsonFactory.getDefaultInstance();
		HttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
		ArrayList<String> scope = new ArrayList<String>();
		scope.add("https://www.googleapis.com/auth/adexchange.seller.readonly");

		GoogleCredential credential = new GoogleCredential.Builder().setTransport(httpTransport).setJsonFactory(defaultJsonFactory)
				.setClientSecrets(_client_id, _client_secret).build().setAccessToken(_access_token).setRefreshToken(_refresh_token);

		// setHttpTimeout receives the credential as the inner initializer, so authorization is
		// applied first and the timeouts are layered on top.
		_service = new AdExchangeSeller.Builder(httpTransport, defaultJsonFactory, setHttpTimeout(credential)).setApplicationName(_application_name)
				.build();
	}

	private void SetRequest() throws IllegalArgumentException, IOException, ParseException {

		// Account id and both dates are always passed. The optional parts below are set only when
		// present.
		_request = _service.accounts().reports().generate(_publisher_id, _start_date, _end_date);

		if (_metrics != null) {
			_request.setMetric(_metrics);
		}

		if (_dimensions != null) {
			_request.setDimension(_dimensions);
		}

		if (_filter != null) {
			_request.setFilter(_filter);
		}

		if (_sort != null) {
			_request.setSort(_sort);
		}

		// An empty locale is treated the same as null, so the request is sent without a locale.
		if (_locale != null && !_locale.isEmpty()) {
			_request.setLocale(_locale);
		}
	}

	/**
	 * Runs before any network work, so a bad sort key fails fast without building a connection.
	 */
	private void Validate() throws IllegalArgumentException {
		// sort object cannot contain any dimensions or metrics not in the
		// request
		if (_sort == null || _sort.isEmpty()) {
			return;
		}

		// Missing metrics or dimensions leave these lists empty. Any sort key then fails, because
		// it cannot match either list.
		ArrayList<String> arrMetrics = new ArrayList<String>();
		ArrayList<String> arrDims = new ArrayList<String>();

		if (_metrics != null) {
			String[] metricsList = _metrics.toArray(new String[0]);
			arrMetrics = new ArrayList<String>(Arrays.asList(metricsList));
		}

		if (_dimensions != null) {
			String[] dimsList = _dimensions.toArray(new String[0]);
			arrDims = new ArrayList<String>(Arrays.asList(dimsList));
		}

		String[] sortItems = _sort.toArray(new String[0]);
		for (String sortItem : sortItems) {
			// Removes the direction signs before matching. For example, "-EARNINGS" is compared as
			// "EARNINGS" and passes only if EARNINGS was requested as a metric or dimension.
			if (!arrMetrics.contains(sortItem.replace("+", "").replace("-", ""))
					&& !arrDims.contains(sortItem.replace("+", "").replace("-", ""))) {
				throw new IllegalArgumentException("Sort item '" + sortItem + "' was not found in neither list of metrics or dimensions!");
			}
		}
	}

	/**
	 * The order matters: Validate, then SetConnection (which SetRequest needs for _service), then
	 * SetRequest, then one fetch. Any exception leaves _executed unchanged.
	 */
	public synchronized AdExchangeSellerDataTap execute() throws Exception {
		final String my_name = "execute";
		Validate();
		SetConnection();
		SetRequest();

		_resultPages = new ArrayList<Report>();
		Report response = _request.execute();
		int totalRowsMatchedWithRequest = response.getTotalMatchedRows().intValue();
		// A result of more than 100,000 matched rows is rejected outright, with an error logged,
		// instead of being loaded.
		if (totalRowsMatchedWithRequest > 100000) {
			_t.error(my_name, "Given request result contains more than 100,000 rows !");
			throw new Exception("Given request result contains more than 100,000 rows !");
		}

		// A report with null rows is not stored. Later steps therefore see an empty list and skip
		// table creation.
		if (response.getRows() != null) {
			_resultPages.add(response);
		}

		// Column types come from the stored report's headers. An empty result leaves the map
		// empty.
		SetColumnDatatypes();

		// we set executed flag to true when we are about to return
		this._executed = true;

		return this;
	}

	/**
	 * Uses the same "adex_" prefix and type mapping as GetCreateTableStatement, so the map's keys
	 * match the table's column names.
	 */
	private void SetColumnDatatypes() {
		_columnDatatypes = new HashMap<String, String>();
		if (_resultPages.size() > 0) {
			List<Report.Headers> colHeaders = _resultPages.get(0).getHeaders();
			for (Report.Headers colHeader : colHeaders) {
				String colName = "adex_" + colHeader.getName();
				String colDatatype = GetSQLiteDatetype(colHeader.getType());
				_columnDatatypes.put(colName, colDatatype);
			}
		}
	}

	/**
	 * Returns null when the report had no rows. Otherwise it returns a connection holding the
	 * filled AdExchangeSellerFetched table, which newQuery will later close.
	 */
	public synchronized java.sql.Connection toInMemTable() throws Exception {
		if (!_executed) {
			throw new IllegalStateException("Please call execute() successfully before calling this method!");
		}

		// if result rows are empty, don't need a connection !
		if (_resultPages.size() > 0) {
			// create sqlite in-mem table
			SqliteDataPipe sdp = new SqliteDataPipe(_appName);
			// Builds the in-memory database and runs the CREATE TABLE. The pipe's connection is
			// then kept while its other resources are released.
			sdp.newConnection().createInMemDatabase().newQuery().setSql(GetCreateTableStatement()).execute();
			_sqliteConnection = sdp.tryGetConnection();
			sdp.closeAllButConnection();

			// read rows
			LoadResultsIntoTable();
		} else {
			// Overwrites the field without closing it. Any earlier connection from this same query
			// is dropped, not closed.
			_sqliteConnection = null;
		}

		return _sqliteConnection;
	}

	/**
	 * Returns the field itself rather than a copy, so changes made by the caller show up in later
	 * reads until the next execute.
	 */
	public synchronized HashMap<String, String> getColumnDatatypes() {
		if (!_executed) {
			throw new IllegalStateException("Please call execute() successfully before calling this method!");
		}

		return _columnDatatypes;
	}

	/**
	 * For headers DATE (DIMENSION) and EARNINGS (METRIC_CURRENCY) this yields "CREATE TABLE
	 * AdExchangeSellerFetched (adex_DATE TEXT,adex_EARNINGS REAL);".
	 */
	private String GetCreateTableStatement() {
		List<Report.Headers> colHeaders = _resultPages.get(0).getHeaders();
		String create_table_sql = "CREATE TABLE AdExchangeSellerFetched (";
		for (Report.Headers colHeader : colHeaders) {
			String tblColName = "adex_" + colHeader.getName();
			tblColName = tblColName + " " + GetSQLiteDatetype(colHeader.getType()) + ",";
			create_table_sql = create_table_sql + tblColName;
		}

		// Drops the trailing comma left by the last column.
		create_table_sql = create_table_sql.substring(0, create_table_sql.length() - 1);
		create_table_sql = create_table_sql + ");";
		return create_table_sql;
	}

	/**
	 * Maps tally metrics to INTEGER and ratio and currency metrics to REAL. Dimensions and any
	 * unrecognized type become TEXT. A null or empty type throws.
	 */
	private String GetSQLiteDatetype(String adExchangeSellerDataType) {
		Snippets.ThrowIfNullOrEmptyString(adExchangeSellerDataType, "adExchangeSellerDataType cannot be null or empty!");

		switch (adExchangeSellerDataType) {
		case "METRIC_TALLY":
			return "INTEGER";
		case "METRIC_RATIO":
		case "METRIC_CURRENCY":
			return "REAL";
		case "DIMENSION":
			return "TEXT";
		default:
			return "TEXT";
		}
	}

	/**
	 * Uses the same header order as the CREATE TABLE. For the two-header example it gives "INSERT
	 * INTO AdExchangeSellerFetched (adex_DATE,adex_EARNINGS) values (?,?)", with one placeholder
	 * per column.
	 */
	private String GetInsertRecordPreparedStatement() {
		List<Report.Headers> colHeaders = _resultPages.get(0).getHeaders();
		String insert_sql = "INSERT INTO AdExchangeSellerFetched (";
		String placeholders = ") values (";
		for (Report.Headers colHeader : colHeaders) {
			String tblColName = "adex_" + colHeader.getName();
			tblColName = tblColName + ",";
			insert_sql = insert_sql + tblColName;
			placeholders = placeholders + "?,";
		}

		// Both substrings trim one trailing comma, one from the column list and one from the
		// placeholder list.
		insert_sql = insert_sql.substring(0, insert_sql.length() - 1);
		placeholders = placeholders.substring(0, placeholders.length() - 1);
		insert_sql = insert_sql + placeholders + ")";
		return insert_sql;
	}

	/**
	 * Needs the connection set by toInMemTable, and throws if it is null.
	 */
	private void LoadResultsIntoTable() throws Exception {
		final String my_name = "LoadResultsIntoTable";
		Snippets.ThrowIfNull(_sqliteConnection, "Need a non-null, valid Connection object to proceed!");
		String insert_sql = GetInsertRecordPreparedStatement();

		// prepare statement for batch insert
		int batchSize = 1000;
		int pageNum = 1;
		SqliteDataPipe sdp = new SqliteDataPipe(_appName);

		// Opens a batch on the existing table connection. The pipe reuses that connection rather
		// than opening its own.
		sdp.newConnection().setConnection(_sqliteConnection).newQuery().setPreparedSql(insert_sql).setBatchSize(1000).executeBatchStart();

		// add data to table in batches of 1000 records
		for (Report resultPage : _resultPages) {
			// Each row's cells arrive as strings in header order, matching the placeholders one
			// for one.
			List<List<String>> rows = resultPage.getRows();
			_t.info(my_name, rows.size() + " rows found on page#" + pageNum);
			List<Object> values = null;
			for (List<String> row : rows) {
				// no conversion - insert as string
				values = new ArrayList<Object>(row);
				// Cells are bound as strings. Any numeric storage is left to the INTEGER and REAL
				// affinity of the columns.
				sdp.setBatchedValues(values);
				sdp.executeBatchStep();
				values.clear();
			}
			pageNum++;
		}

		// end batch insert and close prepared statement
		sdp.executeBatchFinish();
		// Takes the connection back from the pipe and releases everything else the pipe holds, so
		// the table stays readable through the returned connection.
		_sqliteConnection = sdp.tryGetConnection();
		sdp.closeAllButConnection();
	}

	/**
	 * Reads _timeoutMilliseconds each time a request is initialized, not when the wrapper is
	 * built.
	 */
	private HttpRequestInitializer setHttpTimeout(final HttpRequestInitializer requestInitializer) {
		return new HttpRequestInitializer() {
			@Override
			public void initialize(HttpRequest httpRequest) throws IOException {
				requestInitializer.initialize(httpRequest);
				httpRequest.setConnectTimeout(_timeoutMilliseconds);
				httpRequest.setReadTimeout(_timeoutMilliseconds);
			}
		};
	}
}
