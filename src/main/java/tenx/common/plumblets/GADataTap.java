/*
 * Pulls Google Analytics Core Reporting data page by page and can load the rows into an in-memory
 * SQLite table. A caller resets state with newQuery(), then chains setters for credentials (a
 * service account with a P12 key, or OAuth client tokens), dates, metrics, dimensions and optional
 * filter, sort and segment, and then calls execute(). execute() validates the query, builds the
 * credential and Analytics service, and requests pages until one has no rows. It also records the
 * column types from the first page's headers. After that, toInMemTable() and getColumnDatatypes()
 * read the stored pages. Every public method is synchronized because all of them share the same
 * mutable query fields.
 */
package tenx.common.plumblets;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.analytics.Analytics;
import com.google.api.services.analytics.model.GaData;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

public class GADataTap
{
    /**
     * Name used for the Tracer, as the fallback request application name, and for each
     * SqliteDataPipe created here.
     */
    private String _appName;
    private Tracer _t;
    /**
     * Set true only at the end of a successful execute(); toInMemTable() and getColumnDatatypes()
     * throw until then.
     */
    private boolean _executed = false;

    public GADataTap(String appName)
    {
        Snippets.ThrowIfNullOrEmptyString(appName, "appName should not be null or empty!");
        _appName = appName;

        _t = new Tracer(_appName, "GADataTap");
        _columnDatatypes = new HashMap<String, String>();
    }

    private String _profile_id;
    private String _service_account_mailid;
    private String _key_file_path;
    private String _metrics;
    private String _dimensions;
    private String _start_date;
    private String _end_date;
    private String _filter;
    private String _sort;
    private String _segments;
    private int _max_results = PlumbletConstants.GA_MAX_RESULT_DEFAULT;
    private String _sampling_level = "Default";
    private String _application_name = "";
    /**
     * GA start indexes are 1-based; execute() recomputes this value for each page.
     */
    private int _start_index = 1;

    private Analytics _service;
    private Analytics.Data.Ga.Get _request;
    /**
     * One GaData per non-empty page; only the first page's column headers define the column names
     * and types used everywhere else. The constructor leaves this null, so newQuery() must run
     * before execute().
     */
    private List<GaData> _resultPages;
    private Connection _sqliteConnection;
    private HashMap<String, String> _columnDatatypes;

    private boolean _useRefreshToken;
    private String _clientId;
    private String _clientSecret;
    private String _accessToken;
    private String _refreshToken;
    private int _fetchedRowsCount = 0;
    /**
     * Not reset by newQuery(), so a timeout raised by setTimeOut carries over to later queries on
     * the same instance.
     */
    private int _timeoutMilliseconds = PlumbletConstants.GA_TIMEOUT_MILLISECONDS;  //3mins

	/**
	 * Clears every query, credential and result field so the instance can be reused; _appName and
	 * _timeoutMilliseconds are kept. Dates become null, so execute() passes null dates unless
	 * startAt/endAt are called again.
	 */
	public synchronized GADataTap newQuery() throws SQLException
	{
	    _profile_id = "";
        _service_account_mailid = "";
        _key_file_path = "";
        _metrics = "";
        _dimensions = "";
        _start_date = null;
        _end_date = null;
        _filter = "";
        _sort = "";
        _segments = "";
        _max_results = PlumbletConstants.GA_MAX_RESULT_DEFAULT;
        _sampling_level = "Default";
        _application_name = "";
        _start_index = 1;

        _service = null;
        _request = null;
        _resultPages = null;
        _useRefreshToken = false;
        _clientId = null;
        _clientSecret = null;
        _accessToken = null;
        _refreshToken = null;

        _resultPages = new ArrayList<>();
        _columnDatatypes = new HashMap<String, String>();
        _fetchedRowsCount = 0;
        _executed = false;
        _sqliteConnection = null;
        return this;
	}

    /**
     * Service-account variant; clearing _useRefreshToken makes SetConnection take the P12 branch,
     * and any earlier OAuth fields are then ignored.
     */
    public synchronized GADataTap setConnectionInfo(String profile_id,
            String service_account_mailid, String key_file_path) throws IllegalArgumentException
    {
        Snippets.ThrowIfNullOrEmptyString(profile_id,
                "profile_id should not be null or empty!");
        _profile_id = profile_id;
        Snippets.ThrowIfNullOrEmptyString(service_account_mailid,
                "service_account_mailid should not be null or empty!");
        _service_account_mailid = service_account_mailid;
        Snippets.ThrowIfNullOrEmptyString(key_file_path,
                "key_file_path should not be null or empty!");
        _key_file_path = key_file_path;

        _useRefreshToken = false;

        return this;
    }

    /**
     * OAuth variant; all four token values are required, and _useRefreshToken routes SetConnection
     * to the client-secret credential.
     */
    public synchronized GADataTap setConnectionInfo(String profile_id, String clientId,
            String clientSecret, String accessToken, String refreshToken)
    {
        Snippets.ThrowIfNullOrEmptyString(profile_id, "profile_id should not be null or empty!");
        _profile_id = profile_id;
        Snippets.ThrowIfNullOrEmptyString(clientId, "clientId cannot be null or empty!");
        _clientId = clientId;
        Snippets.ThrowIfNullOrEmptyString(clientSecret, "clientSecret cannot be null or empty!");
        _clientSecret = clientSecret;
        Snippets.ThrowIfNullOrEmptyString(accessToken, "accessToken cannot be null or empty!");
        _accessToken = accessToken;
        Snippets.ThrowIfNullOrEmptyString(refreshToken, "refreshToken cannot be null or empty!");
        _refreshToken = refreshToken;

        _useRefreshToken = true;

        return this;
    }

    /**
     * The date string is passed to the GA request as given; no format check happens here.
     */
    public synchronized GADataTap startAt(String start_date)
    {
        Snippets.ThrowIfNullOrEmptyString(start_date,
                "start_date should not be null or empty!");
        _start_date = start_date;
        return this;
    }

    public synchronized GADataTap endAt(String end_date)
    {
        Snippets.ThrowIfNullOrEmptyString(end_date,
                "end_date should not be null or empty!");
        _end_date = end_date;
        return this;
    }

    public synchronized GADataTap setMetrics(String metrics)
    {
        Snippets.ThrowIfNullOrEmptyString(metrics,
                "metrics cannot be null or empty!");
        _metrics = metrics;
        return this;
    }

    public synchronized GADataTap setDimensions(String dimensions)
    {
        Snippets.ThrowIfNullOrEmptyString(dimensions,
                "dimensions cannot be null or empty!");
        _dimensions = dimensions;
        return this;
    }

    /**
     * A null or empty name falls back to the constructor's appName; without this call the request
     * uses the empty string set by newQuery().
     */
    public synchronized GADataTap setApplicationName(String appName)
    {
        if (appName != null && !appName.isEmpty())
            _application_name = appName;
        else
            _application_name = _appName;
        return this;
    }

    /**
     * No check here; Validate() later requires every sort field to be among the metrics or
     * dimensions.
     */
    public synchronized GADataTap setSort(String sort)
    {
        _sort = sort;
        return this;
    }

    public synchronized GADataTap setFilters(String filter)
    {
        _filter = filter;
        return this;
    }

    public synchronized GADataTap setSegments(String segments)
    {
        _segments = segments;
        return this;
    }

    /**
     * Also the paging stride in execute(), so it sets both the page size and how far each next
     * start index jumps.
     */
    public synchronized GADataTap setMaxResults(int max_results)
    {
        _max_results = max_results;
        return this;
    }

    public synchronized GADataTap setSamplingLevel(String sampling_level)
    {
        _sampling_level = sampling_level;
        return this;
    }

    /**
     * A later call with a smaller value cannot lower a timeout that was already raised.
     */
    public synchronized GADataTap setTimeOut(int timeout){
        if (timeout > PlumbletConstants.GA_TIMEOUT_MILLISECONDS) _timeoutMilliseconds = timeout; //ADVISEDLY IGNORING ALL NUMBERS <= 3min

        return this;
    }

    /**
     * Builds the credential for the chosen auth mode and the Analytics client; it must run before
     * SetRequest, which reads _service.
     */
    private void SetConnection() throws GeneralSecurityException, IOException
    {
        GsonFactory defaultJsonFactory = GsonFactory.getDefaultInstance();
        HttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        GoogleCredential credential;

        if (_useRefreshToken)
        {
            // The credential holds the current access token plus the refresh token and client
            // secrets, so the client library can get a new access token when needed.
            credential = new GoogleCredential.Builder().setTransport(httpTransport)
                    .setJsonFactory(defaultJsonFactory)
                    .setClientSecrets(_clientId, _clientSecret)
                    .build()
                    .setAccessToken(_accessToken)
                    .setRefreshToken(_refreshToken);
        }
        else //Service account with a P12 key file
        {
            // Read-only Analytics scope; the service account gets no other access.
            ArrayList<String> scope = new ArrayList<String>();
            scope.add("https://www.googleapis.com/auth/analytics.readonly");
            credential = new GoogleCredential.Builder().setTransport(httpTransport)
                .setJsonFactory(defaultJsonFactory)
                .setServiceAccountId(_service_account_mailid)
                .setServiceAccountPrivateKeyFromP12File(Paths.get(_key_file_path).toFile())
                .setServiceAccountScopes(scope).build();
        }
        // The credential is wrapped so every HTTP request gets the configured connect and read
        // timeouts.
        _service = new Analytics.Builder(httpTransport,
                defaultJsonFactory, setHttpTimeout(credential)).setApplicationName(_application_name).build();
    }

    private void SetRequest() throws IllegalArgumentException, IOException, ParseException
    {
        // Profile, dates and metrics are the required arguments of the GA get call; the optional
        // parameters below are set only when non-empty.
        _request = _service.data().ga()
                .get(_profile_id, _start_date, _end_date, _metrics);
        // Dimensions are always set, even when empty.
        _request.setDimensions(_dimensions);
        if(_filter != null && !_filter.isEmpty())
            _request.setFilters(_filter);
        if(_sort != null && !_sort.isEmpty())
            _request.setSort(_sort);
        if(_segments != null && !_segments.isEmpty())
            _request.setSegment(_segments);
        _request.setMaxResults(_max_results);
        _request.setSamplingLevel(_sampling_level);
    }

    /**
     * Runs before any network work, so a malformed query fails without connecting.
     */
    private void Validate() throws IllegalArgumentException
    {
        // StringUtils.split drops empty tokens, so "ga:users,,ga:sessions" counts as 2 metrics; an
        // empty string gives a zero-length array.
        String[] metricsList = StringUtils.split(_metrics, ',');
        if (metricsList.length > PlumbletConstants.GA_MAX_NUMBER_OF_METRICS)
            throw new IllegalArgumentException("Number of metrics should be less than or equal to 10");

        String[] dimsList = StringUtils.split(_dimensions, ',');
        if (dimsList.length > PlumbletConstants.GA_MAX_NUMBER_OF_DIMENSIONS)
            throw new IllegalArgumentException("Number of dimensions should be less than or equal to 7");

        //Validate that the fields in _sort exist in either _metrics or _dimensions
        if(_sort != null && !_sort.isEmpty())
        {
            String[] sortItems = StringUtils.split(_sort, ',');
            ArrayList<String> arrMetrics = new ArrayList<String>(Arrays.asList(metricsList));
            ArrayList<String> arrDims = new ArrayList<String>(Arrays.asList(dimsList));
            for(String sortItem : sortItems)
            {
                // Every dash is removed before matching, so "-ga:sessions" (descending) matches
                // metric "ga:sessions". Matching is exact, so a space after a comma in the sort
                // string makes that item fail.
                if(!arrMetrics.contains(sortItem.replace("-","")) && !arrDims.contains(sortItem.replace("-","")))
                {
                    throw new IllegalArgumentException("Sort item '" + sortItem + "' was not found in neither list of metrics or dimensions!");
                }
            }
        }
    }

    public synchronized GADataTap execute() throws GeneralSecurityException,
            IOException, IllegalArgumentException, ParseException
    {
        String my_name = "execute";
        Validate();
        // Order matters: the request comes from the service built by SetConnection.
        SetConnection();
        SetRequest();

        int pageNumber = 0;
        // Page 0 starts at index 1, and each pass adds one page.
        _start_index = 1;
        while (true)
        {
            _t.info(my_name, "Fetching GA data starting @ index " + _start_index + "...");
            _request.setStartIndex(_start_index);
            GaData objResponse = _request.execute();
            objResponse.setItemsPerPage(_max_results); //otherwise, equals #rows found on current page. We want the max requested.
            List<List<String>> fetchedRows = objResponse.getRows();
            // The loop stops at the first response whose rows are null, which happens once the
            // start index passes the last row; that empty page is not stored.
            if (fetchedRows == null)
                break;
            _resultPages.add(objResponse);
            // Pages and the count add to any earlier results; only newQuery() clears them.
            _fetchedRowsCount += fetchedRows.size();
            pageNumber++;
            // Example with max_results 1000: the requests start at 1, then 1001, then 2001.
            _start_index = pageNumber * _max_results + 1;
        }
        SetColumnDatatypes();
        _executed = true;

        return this;
    }

    public synchronized int getFetchedRowsCount(){
        return _fetchedRowsCount;
    }

    /**
     * Header names have ':' replaced by '_' (ga:sessions becomes ga_sessions), matching the table
     * column names. With no pages, the map stays empty.
     */
    private void SetColumnDatatypes()
    {
        if (_resultPages.size() > 0)
        {
            List<GaData.ColumnHeaders> colHeaders = _resultPages.get(0).getColumnHeaders();
            for (GaData.ColumnHeaders colHeader : colHeaders)
            {
                String colName = colHeader.getName().replace(':', '_');
                String colDatatype = colHeader.getDataType();
                _columnDatatypes.put(colName, colDatatype);
            }
        }
    }

    /**
     * Returns null when execute() fetched no pages. Otherwise it returns an open connection to a
     * fresh in-memory database holding table GAFetched, and the caller must close it.
     */
    public synchronized Connection toInMemTable() throws Exception
    {
        if (!_executed)
            throw new IllegalStateException("Please call execute() successfully before calling this method!");

        if (_resultPages.size() > 0)
        {
            //Use this opportunity to create a table and load the datatable into it
            SqliteDataPipe sdp = new SqliteDataPipe(_appName);
            sdp
                .newConnection()
                .createInMemDatabase()
                .newQuery()
                .setSql(GetCreateTableStatement())
                .execute();
            // The connection is taken back before the pipe's other resources are closed, so the
            // database survives; closing it would discard the in-memory table.
            _sqliteConnection = sdp.tryGetConnection();
            sdp.closeAllButConnection();

            LoadResultsIntoTable();
        }
        else
        {
            _sqliteConnection = null;
        }
        return _sqliteConnection;
    }

    public synchronized HashMap<String, String> getColumnDatatypes()
    {
        if (!_executed)
            throw new IllegalStateException("Please call execute() successfully before calling this method!");
        return _columnDatatypes;
    }

    /**
     * Example: headers ga:date STRING and ga:sessions INTEGER give "CREATE TABLE GAFetched
     * (ga_date TEXT,ga_sessions INTEGER);". Assumes at least one page exists, which toInMemTable
     * ensures.
     */
    private String GetCreateTableStatement()
    {
        List<GaData.ColumnHeaders> colHeaders = _resultPages.get(0).getColumnHeaders();

        String create_table_sql = "CREATE TABLE GAFetched (";
        for (GaData.ColumnHeaders colHeader : colHeaders)
        {
            String tblColName = colHeader.getName().replace(':', '_');
            tblColName = tblColName + " " + GetSQLiteDatetype(colHeader.getDataType()) + ",";
            create_table_sql += tblColName;
        }
        // Drops the trailing comma left by the last column.
        create_table_sql = create_table_sql.substring(0, create_table_sql.length() - 1);
        create_table_sql += ");";
        return create_table_sql;
    }

    /**
     * Maps GA header data types to SQLite column affinities; any type not listed becomes TEXT.
     */
    private String GetSQLiteDatetype(String gaDataType)
    {
        Snippets.ThrowIfNullOrEmptyString(gaDataType, "gaDataType cannot be null or empty!");

        switch (gaDataType)
        {
            case "STRING": return "TEXT";
            case "INTEGER": return "INTEGER";
            case "PERCENT": return "REAL";
            case "CURRENCY": return "REAL";
            case "FLOAT": return "REAL";
            case "TIME": return "TEXT";
        }
        return "TEXT";
    }

    /**
     * For the same headers this yields "INSERT INTO GAFetched (ga_date,ga_sessions) values (?,?)",
     * with one placeholder per column in header order.
     */
    private String GetInsertRecordPreparedStatement()
    {
        List<GaData.ColumnHeaders> colHeaders = _resultPages.get(0).getColumnHeaders();

        String insert_sql = "INSERT INTO GAFetched (";
        String placeholders = ") values (";
        for (GaData.ColumnHeaders colHeader : colHeaders)
        {
            String tblColName = colHeader.getName().replace(':', '_');
            tblColName += ",";
            insert_sql += tblColName;
            placeholders += "?,";
        }
        // Both substrings drop the trailing comma added by the loop's last pass.
        insert_sql = insert_sql.substring(0, insert_sql.length() - 1);
        placeholders = placeholders.substring(0, placeholders.length() - 1);
        insert_sql += placeholders + ")";

        return insert_sql;
    }

    /**
     * Reuses the connection from toInMemTable and inserts every row of every stored page in
     * batches of 1000. Each row's string values bind to the placeholders in header order.
     */
    private void LoadResultsIntoTable() throws Exception
    {
        String my_name = "LoadResultsIntoTable";
        Snippets.ThrowIfNull(_sqliteConnection, "Need a non-null, valid Connection object to proceed!");

        int batchSize = 1000;
        String insert_sql = GetInsertRecordPreparedStatement();
        SqliteDataPipe sdp = new SqliteDataPipe(_appName);

        sdp
                .newConnection()
                .setConnection(_sqliteConnection)
                .newQuery()
                .setPreparedSql(insert_sql)
                .setBatchSize(batchSize)
                .executeBatchStart();
        int pageNum = 1;
        for (GaData resultPage : _resultPages)
        {
            List<List<String>> rows = resultPage.getRows();
            _t.info(my_name, rows.size() + " rows found on page#" + pageNum);

            List<Object> values = null;
            for (List<String> row : rows)
            {
                // The row's strings are copied into an Object list because setBatchedValues takes
                // objects.
                values = new ArrayList<>(row);
                sdp.setBatchedValues(values);
                sdp.executeBatchStep();
                values.clear();
            }
            pageNum = pageNum + 1;
        }
        // Ends the batch after the last row, then keeps the connection and closes the pipe's other
        // resources, as toInMemTable does.
        sdp.executeBatchFinish();
        _sqliteConnection = sdp.tryGetConnection();
        sdp.closeAllButConnection();
    }

    /**
     * Wraps another initializer: the wrapped one runs first, then the connect and read timeouts
     * are set. _timeoutMilliseconds is read each time a request is built, so it uses the current
     * value.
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
