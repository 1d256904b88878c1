/*
 * Collects fixed values shared across the data taps: date-format patterns, timeouts in
 * milliseconds, default in-memory table names, type labels, paging sizes, and JSON or header key
 * names, grouped by data source. The class holds only static final fields, and its private
 * constructor keeps it from being instantiated. OpenExchangeRatesDataTap reads
 * REST_HTTP_CLIENT_REQUEST_TIMEOUT as its HTTP connect timeout.
 */
package tenx.common.plumblets;

public class PlumbletConstants {

	private PlumbletConstants() {}

	public static final int PLUS_ONE_DAY = 1;

	/**
	 * In Java date-pattern letters this is a four-digit year, then a two-digit month and day
	 * joined by hyphens, then a space and a numeric zone offset from ZZZ such as +0530.
	 */
	public static final String GA_JSON_DATE_FORMAT = "yyyy-MM-dd ZZZ";
	/**
	 * The same calendar date without the zone part; the other sources below repeat this pair of
	 * patterns.
	 */
	public static final String GA_DATE_FORMAT = "yyyy-MM-dd";

	public static final String GA_SAMPLING_DEFAULT = "Default";
	public static final int GA_MAX_RESULT_DEFAULT = 10000;

	/**
	 * Caps of 10 metrics and 7 dimensions, so a list combining both holds at most 17 fields.
	 */
	public static final int GA_MAX_NUMBER_OF_METRICS = 10;
	public static final int GA_MAX_NUMBER_OF_DIMENSIONS = 7;

	public static final String GA_DEFAULT_IN_MEM_TABLE_NAME = "GAFetched";

	/**
	 * These labels are upper-case, and string equality on them is case-sensitive.
	 */
	public static final String GA_DATATYPE_STRING = "STRING";
	public static final String GA_DATATYPE_INTEGER = "INTEGER";
	public static final String GA_DATATYPE_PERCENT = "PERCENT";
	public static final String GA_DATATYPE_TIME = "TIME";
	public static final String GA_DATATYPE_CURRENCY = "CURRENCY";
	public static final String GA_DATATYPE_FLOAT = "FLOAT";
	
	/**
	 * 180000 ms is 180 s; the source timeouts below reuse this three-minute value, except the REST
	 * connect timeout (120000) and the Eloqua status check (240000).
	 */
	public static final int GA_TIMEOUT_MILLISECONDS = 180000; // 3 mins
	
	/**
	 * The five SQLite storage class names, kept in upper case.
	 */
	public static final String SQLITE_DATATYPE_NULL = "NULL";
	public static final String SQLITE_DATATYPE_INTEGER = "INTEGER";
	public static final String SQLITE_DATATYPE_REAL = "REAL";
	public static final String SQLITE_DATATYPE_TEXT = "TEXT";
	public static final String SQLITE_DATATYPE_BLOB = "BLOB";
	
	//AdSense variables
	public static final int ADSENSE_MAX_RESULT_DEFAULT = 50000;
	/**
	 * At 5000 rows per page, the 50000-row default takes 10 pages to fetch in full.
	 */
	public static final int ADSENSE_MAX_RESULT_PER_PAGE_DEFAULT = 5000;
	public static final String ADSENSE_DEFAULT_IN_MEM_TABLE_NAME = "AdsenseFetched";
	/**
	 * The dimension label and three metric labels sort report columns by kind.
	 */
	public static final String ADSENSE_TYPE_DIMENSION = "DIMENSION";
	public static final String ADSENSE_TYPE_METRIC_TALLY = "METRIC_TALLY";
	public static final String ADSENSE_TYPE_METRIC_RATIO = "METRIC_RATIO";
	public static final String ADSENSE_TYPE_METRIC_CURRENCY = "METRIC_CURRENCY";
	public static final String ADSENSE_JSON_DATE_FORMAT = "yyyy-MM-dd ZZZ";
	public static final String ADSENSE_DATE_FORMAT = "yyyy-MM-dd";
	public static final int ADSENSE_TIMEOUT_MILLISECONDS = 180000; // 3 mins
	
	//AdExchangeSeller variables
	public static final int ADEXCHANGESELLER_MAX_RESULT_DEFAULT = 50000;
	/**
	 * Mirrors the AdSense values: 50000 rows over 5000 per page is again 10 pages.
	 */
	public static final int ADEXCHANGESELLER_MAX_RESULT_PER_PAGE_DEFAULT = 5000;
	public static final String ADEXCHANGESELLER_DEFAULT_IN_MEM_TABLE_NAME = "AdExchangeSellerFetched";
	public static final String ADEXCHANGESELLER_TYPE_DIMENSION = "DIMENSION";
	public static final String ADEXCHANGESELLER_TYPE_METRIC_TALLY = "METRIC_TALLY";
	public static final String ADEXCHANGESELLER_TYPE_METRIC_RATIO = "METRIC_RATIO";
	public static final String ADEXCHANGESELLER_TYPE_METRIC_CURRENCY = "METRIC_CURRENCY";
	public static final String ADEXCHANGESELLER_JSON_DATE_FORMAT = "yyyy-MM-dd ZZZ";
	public static final String ADEXCHANGESELLER_DATE_FORMAT = "yyyy-MM-dd";
	public static final int ADEXCHANGESELLER_TIMEOUT_MILLISECONDS = 180000; // 3 mins

	// Google Adwords variables
	public static final int ADWORDS_TIMEOUT_MILLISECONDS = 180000; // 3 mins
	/**
	 * A compact eight-digit form with no separators, unlike the hyphenated patterns beside it.
	 */
	public static final String ADWORDS_API_DATE_FORMAT = "yyyyMMdd";
	public static final String ADWORDS_JSON_DATE_FORMAT = "yyyy-MM-dd ZZZ";
	public static final String ADWORDS_DATE_FORMAT = "yyyy-MM-dd";
	
	//Constants for FTPDataTap
	public static final int FTP_TIMEOUT_MILLISECONDS = 180000; // 3 mins
	public static final String PROTOCOL_FTP = "FTP";
	public static final String PROTOCOL_SFTP = "SFTP";
	public static final String CSV_FETCH_IN_MEM_TABLE_NAME = "CsvFetched";
	/**
	 * An error text rather than a table name, so it is matched as a literal string.
	 */
	public static final String CSV_FETCH_INVALID_SIGNATURE_ERROR = "Signature-Not-Matching";
	
	public static final String JSON_FETCH_IN_MEM_TABLE_NAME = "JsonFetched";
	
	/**
	 * 120000 ms is 120 s. The REST taps apply it as the connect timeout only.
	 */
	public static final int REST_HTTP_CLIENT_REQUEST_TIMEOUT = 120000; // 2 mins 
	
	//BrandWatch Analytics Constants
	public static final int BRAND_WATCH_ANALYTICS_API_MAX_REQUEST_PER_TEN_MINUTES = 30;
	/**
	 * 30 requests per ten minutes averages one request every 20 seconds.
	 */
	public static final int BRAND_WATCH_DEFAULT_NO_OF_RECORDS_PER_PAGE = 1000;
	public static final String BRAND_WATCH_JSON_DATE_FORMAT = "yyyy-MM-dd";
	
	//OpenExchangeRates Constants
	public static final String OPEN_EXCHANGE_RATES_DATE_FORMAT = "yyyy-MM-dd";
	public static final String OPEN_EXCHANGE_RATES_JSON_DATE_FORMAT = "yyyy-MM-dd ZZZ";
	/**
	 * The base ends with a slash, so appending one of the endpoint names below directly yields a
	 * path with no doubled or missing slash.
	 */
	public static final String OPEN_EXCHANGE_RATES_BASE_URL = "https://openexchangerates.org/api/";
	public static final String OPEN_EXCHANGE_RATES_ENDPONT_LATEST = "latest"; 
	public static final String OPEN_EXCHANGE_RATES_ENDPONT_HISTORICAL = "historical";
	public static final String OPEN_EXCHANGE_RATES_ENDPONT_USAGE = "usage";
	
	//Eloqua Constants
	public static final int ELOQUA_REST_API_DEFAULT_NO_OF_RECORDS_PER_PAGE = 1000;
	public static final int ELOQUA_BULK_API_DEFAULT_NO_OF_RECORDS_PER_PAGE = 1000;
	/**
	 * 240000 ms is four minutes, one minute longer than the three-minute source timeouts.
	 */
	public static final int ELOQUA_MAX_TIME_CHECK_FOR_REPORT_STATUS_IN_MILLI_SECONDS = 240000; // 4 mins
	public static final String ELOQUA_BULK_API_EXPORT_URI_KEY = "uri";
	public static final String ELOQUA_BULK_API_SYNCS = "syncs";
	public static final String ELOQUA_BULK_API_EXPORT_STATUS = "status";
	public static final String ELOQUA_JSON_DATE_FORMAT = "yyyy-MM-dd ZZZ";
	/**
	 * Unlike the other date patterns here, this one adds hours (24-hour HH), minutes, seconds and
	 * milliseconds, and has no zone offset.
	 */
	public static final String ELOQUA_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	//Maths Constants
	public static final String XFORM_MICROMONEY_TO_CURRENCY = "XformMicroMoneyToCurrency"; 
	
	//Omniture Constants
	public static final String OMNITURE_DEFAULT_IN_MEM_TABLE_NAME = "OMFetched";
	public static final String OMNITURE_JSON_DATE_FORMAT = "yyyy-MM-dd ZZZ";
	public static final String OMNITURE_DATE_FORMAT = "yyyy-MM-dd";
	
	//AuditJob Constants
	public static final String AUDIT_JOB_RULES_RESULT_FETCH_IN_MEM_TABLE_NAME = "AuditJobRulesResult";
	
	//Salesforce Rest API Constants
	public static final int SALESFORCE_REST_API_DEFAULT_NO_OF_RECORDS_PER_PAGE = 500;
	/**
	 * A path plus query string rather than a full URL; it starts with a slash and needs a host in
	 * front of it.
	 */
	public static final String SALESFORCE_REST_API_GRANT_TYPE = "/services/oauth2/token?grant_type=password";
	public static final String SALESFORCE_REST_API_ACCESS_TOKEN_KEY = "access_token";
	public static final String SALESFORCE_REST_API_INSTANCE_URL_KEY = "instance_url";
	/**
	 * The done and nextRecordsUrl keys name fields read from a response, while the two header keys
	 * below name request headers.
	 */
	public static final String SALESFORCE_REST_API_DONE_KEY = "done";
	public static final String SALESFORCE_REST_API_NEXT_RECORDS_URL_KEY = "nextRecordsUrl";
	public static final String SALESFORCE_REST_API_QUERY_OPTIONS_HEADER_KEY = "Sforce-Query-Options";
	public static final String SALESFORCE_REST_API_BATCH_SIZE_HEADER_KEY = "batchSize";
	/**
	 * The quoted T and Z are literal characters, so this pattern writes a fixed letter Z and no
	 * zone offset of its own.
	 */
	public static final String SALESFORCE_REST_API_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	public static final String SALESFORCE_REST_API_JSON_DATE_FORMAT = "yyyy-MM-dd ZZZ";

	//Audit Job Report Generation constants
	public static final String AUDIT_JOB_REPORT_GENERATION_IN_MEM_TABLE_NAME = "AuditJobReport";
	
	//Google Sheet Constants
	public static final String GOOGLE_SHEET_FETCH_IN_MEM_TABLE_NAME = "GoogleSheetFetched";
	public static final int GOOGLE_SHEET_TIMEOUT_MILLISECONDS = 180000; // 3 mins

	//Adobetarget Constants
	public static final String ADOBE_TARGET_IN_MEM_TABLE_NAME = "AdobeTargetFetched";
	/**
	 * Uses the same 180000 ms as the other three-minute timeouts.
	 */
	public static final int ADOBE_TARGET_TIMEOUT_MILLISECONDS = 180000; // AT TIMEOUT AFTER 3 mins


}
