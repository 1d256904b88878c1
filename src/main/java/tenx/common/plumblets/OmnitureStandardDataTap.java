/*
 * Builds an analytics report request through chained setters, runs it against the reporting API,
 * and copies the result into an in-memory SQLite table. A caller calls newQuery, sets connection
 * info, dates and metrics plus optional elements, segments, sort and locale, then calls execute.
 * execute authenticates, checks the settings, builds the ReportDescription, queues it and polls
 * until the report is ready, then derives column headers from the returned report. toInMemTable
 * reuses those headers for both the CREATE TABLE and the INSERT statements, and flattens the
 * nested report data into rows in that same column order. Every public method is synchronized, so
 * one instance's state is shared under a single lock.
 */
package tenx.common.plumblets;

import com.adobe.granite.analytics.client.AnalyticsClient;
import com.adobe.granite.analytics.client.AnalyticsClientBuilder;
import com.adobe.granite.analytics.client.ApiException;
import com.adobe.granite.analytics.client.domain.Report;
import com.adobe.granite.analytics.client.domain.ReportData;
import com.adobe.granite.analytics.client.domain.ReportDescription;
import com.adobe.granite.analytics.client.domain.ReportDescriptionDateGranularity;
import com.adobe.granite.analytics.client.domain.ReportDescriptionElement;
import com.adobe.granite.analytics.client.domain.ReportDescriptionLocale;
import com.adobe.granite.analytics.client.domain.ReportDescriptionMetric;
import com.adobe.granite.analytics.client.domain.ReportDescriptionSearch;
import com.adobe.granite.analytics.client.domain.ReportDescriptionSearchType;
import com.adobe.granite.analytics.client.domain.ReportDescriptionSegment;
import com.adobe.granite.analytics.client.domain.ReportDescriptionSegmentSearch;
import com.adobe.granite.analytics.client.domain.ReportElement;
import com.adobe.granite.analytics.client.domain.ReportMetric;
import com.adobe.granite.analytics.client.domain.ReportResponse;
import com.adobe.granite.analytics.client.methods.ReportMethods;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

public class OmnitureStandardDataTap
{
	private String _appName;
	private Tracer _t;
	/**
	 * Set only at the end of a successful execute; toInMemTable and getColumnDatatypes throw
	 * IllegalStateException while it is false.
	 */
	private boolean _executed = false;
	
    private String 	_report_suite_id;
	
    private String _secret_key;
    private String _username;
    private String _endPoint = "api2.omniture.com";
    
    private String _start_date;
    private String _end_date;
    private String _granularity = "DAY";
    
    private List <ReportDescriptionMetric> _metrics;
    private List <ReportDescriptionElement> _elements;
    private List <ReportDescriptionSegment> _segment;
    
    private String _sort;
    /**
     * Default row limit, copied by SetRequest into every element whose own top was left unset.
     */
    private int _top = 50000;
    /**
     * Must name a ReportDescriptionLocale constant in any letter case, because SetRequest
     * upper-cases it before Enum.valueOf.
     */
    private String _locale = "EN_US";
    
    private ReportDescription _reportDescription;
    private AnalyticsClient _client;
   
    /**
     * Filled by execute; the polling loop ends on the first successful response, so it holds that
     * one report.
     */
    private List<Report> _resultReports;
    private HashMap<String, String> _columnDatatypes;
    /**
     * Order is granularity, then element names, then metric names, which is the order
     * FlattenReporData produces values in each row.
     */
    private List<String> _colHeaders;
    
    
    private Connection	_sqliteConnection;
    /**
     * Counts every flattened row across all pages, including rows that LoadResultsIntoTable skips
     * for having the wrong number of values.
     */
    private int	_fetchedRowsCount = 0;
  
	

    public OmnitureStandardDataTap(String appName){
    	Snippets.ThrowIfNullOrEmptyString(appName, "appName should not be null or empty!");
    	_appName=appName;
    	_t = new Tracer(_appName, "OmnitureStandardDataTap");
    	
    	_columnDatatypes = new HashMap<String, String>();
    	_colHeaders = new ArrayList<String>();
    }
    
    
    //Resets this instance to a new query
    public synchronized OmnitureStandardDataTap newQuery() throws SQLException
    {
    	_report_suite_id="";
    	_secret_key="";
    	_username="";

    	_endPoint = "api2.omniture.com";
    	_metrics = null;
    	_elements=null;
    	_start_date=null;
    	_end_date="";
    	_segment=null;
    	_sort="";
    	_top=50000;
    	_locale="EN_US";
    	_granularity = "DAY";
    	_executed = false;
    	
    	_sqliteConnection = null;
    	
	 	return this;
    }
    
    /**
     * Each argument is checked just before its field is assigned, so a bad later argument throws
     * after the earlier fields have already been overwritten.
     */
    public synchronized OmnitureStandardDataTap setConnectionInfo(String report_suite_id, String secret_key, String username) throws IllegalArgumentException{
    	Snippets.ThrowIfNullOrEmptyString(report_suite_id, "_report_suite_id should not be null or empty!");
    	this._report_suite_id = report_suite_id;

    	Snippets.ThrowIfNullOrEmptyString(secret_key, "_secret_key should not be null or empty!");
    	this._secret_key = secret_key;

    	Snippets.ThrowIfNullOrEmptyString(username, "key_file_path should not be null or empty!");
    	this._username = username;
    	
    	return this;
    }


	/**
	 * Builds a fresh list each call, so it replaces any earlier metrics rather than appending to
	 * them.
	 */
	public synchronized OmnitureStandardDataTap setMetrics(List<MetricsDescription> descriptionMetrics) {
		Snippets.ThrowIfNullOrEmptyCollection(descriptionMetrics, "Metrics description can not be null or empty.");
		if (descriptionMetrics!=null){
			_metrics=new ArrayList<ReportDescriptionMetric>();
		for(MetricsDescription mDesc:descriptionMetrics){
			_metrics.add(mDesc.getMetricsDescription());
		}
		}
		return this;
	}

	public synchronized OmnitureStandardDataTap setStartDate(String start_date) {
		Snippets.ThrowIfNullOrEmptyString(start_date, "start_date should not be null or empty!");
    	this._start_date = start_date;
		return this;
	}
	
	public synchronized OmnitureStandardDataTap setEndDate(String end_date) {
		Snippets.ThrowIfNullOrEmptyString(end_date, "end_date should not be null or empty!");
    	this._end_date = end_date;
		return this;
	}
	public synchronized OmnitureStandardDataTap setGranularity(String granularity) {
		Snippets.ThrowIfNullOrEmptyString(granularity, "granularity should not be null or empty!");
		this._granularity = granularity;
		return this;
	}

	/**
	 * A null or empty list leaves any previously set elements in place instead of clearing them.
	 */
	public synchronized OmnitureStandardDataTap setElements(List<ElementDescription> descriptionElements) {
		if (descriptionElements!=null && descriptionElements.size()>0) {
			_elements = new ArrayList<ReportDescriptionElement>();
			for(ElementDescription eDesc: descriptionElements){
				_elements.add(eDesc.getElementDescription());
			}
		}
		return this;
	}
	
	/**
	 * As with setElements, a null or empty list keeps the earlier segments.
	 */
	public synchronized OmnitureStandardDataTap setSegment(List<SegmentDescription> descriptionSegment) {
		if (descriptionSegment!=null && descriptionSegment.size()>0) {
			_segment = new ArrayList<ReportDescriptionSegment>();
			for(SegmentDescription sDesc: descriptionSegment){
				_segment.add(sDesc.getSegmentDescription());
			}
		}
		return this;
	}

	/**
	 * Not checked here; Validate later requires a non-empty sort to equal one of the metric ids.
	 */
	public synchronized OmnitureStandardDataTap setSort(String sort) {
		this._sort = sort;
		return this;
	}

	public synchronized OmnitureStandardDataTap setLocale(String locale) {
		this._locale = locale;
		return this;
	}
	
	private void SetConnection()
	{
		// Rebuilt on every execute, so credentials changed between runs take effect on the next
		// call.
		_client=new AnalyticsClientBuilder()
		.setEndpoint(_endPoint).
		authenticateWithSecret(_username, _secret_key).
		build();
	}
	
	private void SetRequest()
	{
		_reportDescription = new ReportDescription();
		
		_reportDescription.setReportSuiteID(_report_suite_id);
        _reportDescription.setDateFrom(_start_date);
        _reportDescription.setDateTo(_end_date);
        // Enum.valueOf throws IllegalArgumentException if the upper-cased granularity, such as
        // "day" becoming "DAY", matches no constant.
        _reportDescription.setDateGranularity(ReportDescriptionDateGranularity.valueOf(_granularity.toUpperCase()));        
        _reportDescription.setMetrics(_metrics);
        _reportDescription.setLocale(ReportDescriptionLocale.valueOf(_locale.toUpperCase())); 
       
        // Elements, sort and segments are optional and are attached only when set, so an empty
        // sort string is never sent.
        if(_elements!=null && _elements.size()>0) _reportDescription.setElements(_elements);
        if(_sort!=null && !_sort.isEmpty()) _reportDescription.setSortBy(_sort); 
        if(_segment!=null && _segment.size()>0) _reportDescription.setSegments(_segment);         
    
        // Runs after setElements built the list from the caller's wrappers, so the default top is
        // written into those same ReportDescriptionElement objects.
        if(_elements != null){
        	for(ReportDescriptionElement element: _elements){
	        	if(element.getTop()==null){
	        		element.setTop(_top);
	        	}
        	}
        }
        
	}

	/**
	 * Runs before SetRequest in execute, so it checks the caller's raw settings before any default
	 * top is filled in.
	 */
	private void Validate() throws IllegalArgumentException
	{
		//1. sort should be one of requested metrices
		if(_sort!=null && !_sort.isEmpty()){			
			List<String> metricsIds = new ArrayList<String>();
				
			// Compared case-sensitively: with metrics "pageviews" and "visits", a sort of "Visits"
			// is rejected.
			for (ReportDescriptionMetric metrics: _metrics){
				metricsIds.add(metrics.getId());
			}
			
			if(!metricsIds.contains(_sort)){
				throw new IllegalArgumentException("Sort item '"+_sort+"' was not found in neither list of metrics!");
			}
		}
		
		// Checkpoint and pattern requests are limited to the page and sitesection elements.
		List<String> allowedElementsForPathingReports = new ArrayList<String>(){{
			add("page");add("sitesection");
		}};
			
			//2. elements checkpoints & pattern
			if(_elements!=null){
				for(ReportDescriptionElement element: _elements){
					// An element may carry checkpoints or a pattern, but not both.
					if(element.getPattern()!=null && element.getCheckpoints()!=null)
						throw new IllegalArgumentException("Can't specify both Pattern & CheckPoints for element : "+ element.getId());

						
					// A checkpoint request needs exactly one element (page or sitesection),
					// exactly one metric equal to pageviews in any case, and at most 8
					// checkpoints.
					if(element.getCheckpoints()!=null){
							if(_elements.size()>1)
								throw new IllegalArgumentException("If checkpoint is set, Only 1 element can be specified!");
							
							if(!allowedElementsForPathingReports.contains(_elements.get(0).getId()))
								throw new IllegalArgumentException("Only 1 element can be specified, Valid elements are page, sitesection (if pathing enabled)!");
							
								if(_metrics.size()>1) 
									throw new IllegalArgumentException("If checkpoint is set, Only 1 metrics can be specified!");
								
								if(!_metrics.get(0).getId().equalsIgnoreCase("pageviews"))
									throw new IllegalArgumentException("'pageviews' is the only metric currently supported for 'checkpoints'!");
								
								if(element.getCheckpoints().size()>8) 
									throw new IllegalArgumentException("Number of 'CheckPoints' can not be greater than 8!");	
						}
					
					// A pattern request has the same single-element and single pageviews metric
					// rules, with at most 5 patterns.
					if(element.getPattern()!=null){
							if(_elements.size()>1)
								throw new IllegalArgumentException("If pattern is set, Only 1 element can be specified!");
							
							if(!allowedElementsForPathingReports.contains(_elements.get(0).getId()))
								throw new IllegalArgumentException("Only 1 element can be specified, Valid elements are page, sitesection and " +
										"(if pathing enabled)!");
							
							if(_metrics.size()>1) 
								throw new IllegalArgumentException("If Pattern is set, Only 1 metric(pageivews) can be specified!");
							
							if(!_metrics.get(0).getId().equalsIgnoreCase("pageviews"))
								throw new IllegalArgumentException("'pageivews' is the only metric currently supported for 'checkpoints'!");
							
							if(element.getPattern().size()>5) 
								throw new IllegalArgumentException("Number of 'Patterns' can not be greater than 5!");	
						}
					}
	
			}
	};
	
	
	public synchronized int getFetchedRowsCount()
	{
		return _fetchedRowsCount;
	}	

	/**
	 * Steps run in a fixed order: connect, validate, build the request, queue it, poll, then
	 * derive headers and datatypes. An exception at any step leaves _executed false.
	 */
	public synchronized OmnitureStandardDataTap execute() throws Exception
	{
		final String my_name = "execute";
		
		//1. Get connection
		SetConnection();
		
		//2. Validate request
		Validate();
		
		//3. Set request
		SetRequest();
		
		//4. Request
		ReportMethods reportMethods = new ReportMethods(_client);
		// Queueing returns an id; the report is fetched separately by that id once the server has
		// finished it.
		int reportId = reportMethods.queue(_reportDescription);
		ReportResponse response = null;
		
		_resultReports = new ArrayList<Report>();
		//poll until the report is ready
		while (response == null) {
			try {
				response = reportMethods.get(reportId);
				_resultReports.add(response.getReport());
			} catch (ApiException ex) {
				// Only the report_not_ready error is retried, after a 5-second sleep, with no
				// retry limit; any other ApiException ends execute.
				if("report_not_ready".equals(ex.getError())) {
					_t.debug(my_name, "Report not ready yet.Sleeping for 5 sec.");
					Thread.sleep(5000);
				} else {
					throw ex;
				}
			}
		}
		
		SetReportColumnList();
		SetColumnDatatypes();
		_executed = true;
		return this;
	}
	
	private void SetReportColumnList(){
		
		// Example: granularity DAY, element "Page" and metric "Page Views" give headers [DAY,
		// Page, Page Views].
		_colHeaders = new ArrayList<String>();

		if(_granularity!=null && _granularity!="")
			_colHeaders.add(_granularity);
		
		for (ReportElement element: _resultReports.get(0).getElements()){
			_colHeaders.add(element.getName());
		}
		
		for (ReportMetric metrics: _resultReports.get(0).getMetrics()){
			_colHeaders.add(metrics.getName());
		}
		
	}
	
	private void SetColumnDatatypes(){
		_columnDatatypes = new HashMap<String, String>();
		// Every header maps to TEXT under an "om_" prefix, so DAY becomes om_DAY, while the table
		// columns built from the same headers have no prefix.
		if (_resultReports.size()>0){			
			for (String colHeader : _colHeaders) {
				String colName = "om_" + colHeader;
				String colDatatype = "TEXT";
				_columnDatatypes.put(colName, colDatatype);
			}
		}
	}
	
	
	/**
	 * Returns null when execute produced no reports. Otherwise it returns an in-memory database
	 * holding one table, OMFetched, filled from the report.
	 */
	public synchronized Connection toInMemTable() throws Exception
	{
		if(!_executed)
			throw new IllegalStateException("Please call execute() successfully before calling this method!");

		if(_resultReports.size()>0){
			
			SqliteDataPipe sdp = new SqliteDataPipe(_appName);
			// The table is created on its own pipe, which is then closed except for its
			// connection; that connection is kept and handed to LoadResultsIntoTable.
			sdp.newConnection()
					.createInMemDatabase()
					.newQuery()
					.setSql(GetCreateTableStatement())
					.execute();
			_sqliteConnection = sdp.tryGetConnection();
			sdp.closeAllButConnection();
			
			LoadResultsIntoTable();
		}
		else{
			_sqliteConnection = null;
		}
		return _sqliteConnection;
	}
	
	/**
	 * Example: headers [DAY, Page] give "CREATE TABLE OMFetched ([DAY] TEXT,[Page] TEXT);". The
	 * trailing comma is cut before the closing bracket is added, and brackets allow spaces in
	 * names.
	 */
	private String GetCreateTableStatement() {
		String create_table_sql = "CREATE TABLE OMFetched (" ;
		for (String header : _colHeaders) {
			String tblColName = "[" + header  + "] TEXT,";
			create_table_sql += tblColName;
		}
		create_table_sql = create_table_sql.substring(0, create_table_sql.length() - 1);
		create_table_sql += ");";
		return create_table_sql;
	}
	
	private void LoadResultsIntoTable() throws Exception
	{
		final String my_name = "LoadResultsIntoTable";
		
		Snippets.ThrowIfNull(_sqliteConnection, "Need a non-null, valid Connection object to proceed!");
		
		// Passed to setBatchSize on the pipe that inserts the rows.
		final int batchSize =1000;
		
		String insert_sql =GetInsertRecordPreparedStatement();
		
		SqliteDataPipe sdp = new SqliteDataPipe(_appName);
		sdp.newConnection()
		.setConnection(_sqliteConnection)
		.newQuery()
		.setPreparedSql(insert_sql)
		.setBatchSize(batchSize)
		.executeBatchStart();
		
		int pageNum = 1;
		_fetchedRowsCount = 0;
		// Expected row width. Example: one element, two metrics and a granularity give 4, and only
		// flattened rows with exactly 4 values are inserted.
		int totalNoOfColumns = 0;
		if(_elements !=null) totalNoOfColumns+=_elements.size();
		if(_metrics !=null) totalNoOfColumns+=_metrics.size();
		if(_granularity != null && _granularity != "") totalNoOfColumns++;
		// Each report in the list is logged as one page, numbered from 1.
		for (Report resultReport : _resultReports) {
			FlattenReporData fReport = new FlattenReporData(resultReport.getData());
			List<List<String>> rows = fReport.GetReportAsList();
			if(rows.size()>0){
				_fetchedRowsCount+=rows.size();
				_t.info(my_name,rows.size() + " rows found on page#" + pageNum);
				
				List<Object> values = null;
				for (List<String> row : rows) {	
					values = new ArrayList<Object>(row);
						if(values.size() == totalNoOfColumns){
						sdp.setBatchedValues(values);
						sdp.executeBatchStep();
						values.clear();
					}
				}
			}		
			pageNum++;
		}
		// Finishes the batch after all pages are read, then keeps the same connection and releases
		// the pipe's other resources.
		sdp.executeBatchFinish();
		
		_sqliteConnection = sdp.tryGetConnection();
		sdp.closeAllButConnection();
	}

	/**
	 * Column names and placeholders are built in the same loop, so their counts always match.
	 * Example: [DAY, Page] gives "INSERT INTO OMFetched ([DAY],[Page]) values (?,?)".
	 */
	private String GetInsertRecordPreparedStatement() {
		String insert_sql = "INSERT INTO OMFetched (" ;
		String placeholders = ") values (";
		for (String colHeader : _colHeaders) {
			String tblColName = colHeader;
			tblColName = "[" + tblColName + "]" + ",";
			insert_sql += tblColName;
			
			placeholders=placeholders+"?,";
		}
			
		insert_sql=insert_sql.substring(0,insert_sql.length()-1);
		placeholders=placeholders.substring(0,placeholders.length()-1);
		insert_sql = insert_sql+ placeholders+")";
		return insert_sql;
	}
	
	/**
	 * Returns the live map rather than a copy, so changes made by the caller show up in this
	 * instance.
	 */
	public synchronized HashMap<String, String> getColumnDatatypes() {
		if (!_executed)throw new IllegalStateException("Please call execute() successfully before calling this method!");
		return _columnDatatypes;
	}
	
	
	
	/**
	 * Non-static inner class, so callers create one from an instance, as in tap.new
	 * MetricsDescription(). The private getter is still reachable from the outer class's
	 * setMetrics.
	 */
	public class MetricsDescription{
		
		private ReportDescriptionMetric _metricsDescription;
		
		public MetricsDescription(){
			_metricsDescription = new ReportDescriptionMetric();
		}
		
		public MetricsDescription setId(String id){
			_metricsDescription.setId(id);
			return this;
		}
		
		private ReportDescriptionMetric getMetricsDescription(){
			return _metricsDescription;
		}
		
	}
	
	/**
	 * Wraps one ReportDescriptionElement that setElements reads through the private getter.
	 * Whatever top is set here overrides the default that SetRequest applies.
	 */
	public class ElementDescription{
		private ReportDescriptionElement _elementDescription;
		
		public ElementDescription(){
			_elementDescription = new ReportDescriptionElement();
		}
				
		public ElementDescription setId(String id){
			_elementDescription.setId(id);
			return this;
		}
		
		public ElementDescription setSearch(ReportDescriptionSearch search){
			_elementDescription.setSearch(search);	
			return this;
		}
		
		public ElementDescription setSelected(List<String> selected){
			_elementDescription.setSelected(selected); 
			return this;
		}
		
		public ElementDescription setCheckpoints(List<String> checkpoints){
			_elementDescription.setCheckpoints(checkpoints);
			return this;
		}
		
		public ElementDescription setPattern(List<List<String>> pattern){
			_elementDescription.setPattern(pattern);	
			return this;
		}
		
		public ElementDescription setClassification(String classification){
			_elementDescription.setClassification(classification);
			return this;
		}
		
		public ElementDescription setTop(int top){
			_elementDescription.setTop(top); 	
			return this;
		}
		
		private ReportDescriptionElement getElementDescription(){
			return _elementDescription;
		} 
	}
	
	
	/**
	 * Wraps one ReportDescriptionSegment that setSegment reads through the private getter.
	 */
	public class SegmentDescription{
		private ReportDescriptionSegment _segmentDescription;
		
		public SegmentDescription(){
			_segmentDescription = new ReportDescriptionSegment();
		}
		
		public SegmentDescription setId(String id){
			_segmentDescription.setId(id);
			return this;
		}
		
		public SegmentDescription setElement(String element){
			_segmentDescription.setElement(element);
			return this;
		}
		
		public SegmentDescription setClassification(String classification){
			_segmentDescription.setClassification(classification);
			return this;
		}
		
		public SegmentDescription setSearch(ReportDescriptionSegmentSearch search){
			_segmentDescription.setSearch(search);
			return this;
		}
		
		private ReportDescriptionSegment getSegmentDescription(){
			return _segmentDescription;
		}
		
	}
	public class SegmentSearchDescription{
		
		private ReportDescriptionSegmentSearch _segmentSearch;
		
		public SegmentSearchDescription(){
			_segmentSearch = new ReportDescriptionSegmentSearch();
		}
		
		public SegmentSearchDescription setType(String type){
			// The type string is passed to Enum.valueOf unchanged, so it must match a
			// ReportDescriptionSearchType constant exactly.
			_segmentSearch.setType(ReportDescriptionSearchType.valueOf(type));
			return this;
		}
		
		public SegmentSearchDescription setKeywords(List<String> keywords){ 
			_segmentSearch.setKeywords(keywords);
			return this;
		}

				
		public ReportDescriptionSegmentSearch getSegmentSearchDescription() {
			return _segmentSearch;
		}
	}
	
	public class ElementSearchDescription {
		private ReportDescriptionSearch _searchDescription;
		
		public ElementSearchDescription() {
			_searchDescription = new ReportDescriptionSearch();
		}
		
		public ElementSearchDescription setType(String type){
			// Upper-cases the type first, so "or" and "OR" resolve to the same constant.
			_searchDescription.setType(ReportDescriptionSearchType.valueOf(type.toUpperCase()));
			return this;
		}
		
		public ElementSearchDescription setKeywords(List<String> keywords){
			_searchDescription.setKeywords(keywords);
			return this;
		}
		
		public ReportDescriptionSearch getSearchDescription() {
			return _searchDescription;
		}
	}
	
	/**
	 * Turns the report's nested data tree into flat rows. Each leaf becomes one row holding its
	 * ancestors' names, its own name and its counts.
	 */
	public class FlattenReporData{
		private List<List<String>> _rMain;
		/**
		 * Path of names from the root down to the node currently being parsed. It is pushed before
		 * descending and popped when a level finishes.
		 */
		private LinkedList<String> _rTemp;
		
		private FlattenReporData(List<ReportData> rData){
			_rMain = new ArrayList<List<String>>();
			_rTemp = new LinkedList<String>();
			ParseResultObject(rData);
		}
		
		private List<List<String>> GetReportAsList(){
			return _rMain;
		}
		
		//Flatten the data
		private void ParseResultObject(List<ReportData> data){
	        
	        if(data.size()>0){
	        	for (int i = 0; i < data.size(); i++) {
	            	
	                // A node with a non-empty breakdown adds no row itself; its name becomes a
	                // prefix for every leaf below it.
	                if ((data.get(i).getBreakdown() != null) && (!data.get(i).getBreakdown().isEmpty())) {
	                	//add current record to temp and look for breakdown
	                	_rTemp.add(data.get(i).getName());                	
	                	ParseResultObject(data.get(i).getBreakdown());
	                } 
	                else
	                {
	                	// Copies the current path so that later pushes and pops do not change rows
	                	// already added.
	                	LinkedList<String> newRecord = (LinkedList<String>) _rTemp.clone();
	                	newRecord.add(data.get(i).getName());
	                	if(data.get(i).getCounts() != null){
	                		for(Double value : data.get(i).getCounts()){
	                			newRecord.add(String.valueOf(value));
	                		}	                		
	                	}
	                	else{
	                		// A leaf without counts gets a single "0". Example: path [Mon] and
	                		// leaf "home" with counts [12.0, 3.0] give [Mon, home, 12.0, 3.0],
	                		// while a leaf without counts gives [Mon, home, 0].
	                		newRecord.add(String.valueOf(0));
	                	}
	                	_rMain.add(newRecord);
	                }
	                
	            }
	        	// Pops the name the parent pushed before calling this level. At the top level the
	        	// path is already empty, so nothing is removed.
	        	if(_rTemp.size()!=0){
	        		_rTemp.remove(_rTemp.size()- 1);
	        	}
	        }
		}
	}
}
