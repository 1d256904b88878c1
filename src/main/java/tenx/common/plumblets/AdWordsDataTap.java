/*
 * Downloads an AWQL report through the AdWords reporting library and saves it to a file. A caller
 * resets settings with newQuery, picks one of two credential modes through the setConnectionInfo
 * overloads, sets the query, format, output path and report options, then calls execute. execute
 * validates the fields the chosen mode needs, builds an authenticated session, applies the header,
 * summary and zero-impression options, downloads the report and writes it to the configured path.
 * getDownloadedReportFullPath may be called only after execute succeeds. All public methods are
 * synchronized on the instance.
 */
package tenx.common.plumblets;

import com.google.api.ads.adwords.lib.client.AdWordsSession;
import com.google.api.ads.adwords.lib.client.reporting.ReportingConfiguration;
import com.google.api.ads.adwords.lib.jaxb.v201802.DownloadFormat;
import com.google.api.ads.adwords.lib.utils.ReportDownloadResponse;
import com.google.api.ads.adwords.lib.utils.ReportDownloadResponseException;
import com.google.api.ads.adwords.lib.utils.v201802.ReportDownloader;
import com.google.api.ads.common.lib.auth.OfflineCredentials;
import com.google.api.ads.common.lib.conf.ConfigurationLoadException;
import com.google.api.ads.common.lib.exception.OAuthException;
import com.google.api.ads.common.lib.exception.ValidationException;
import com.google.api.client.auth.oauth2.Credential;

import tenx.common.utils.Snippets;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.logs.Tracer;

/**
 * Implements the functionality of downloading
 * the report of AWQL and storing it as a file
 * using Adwords API.
 */
public class AdWordsDataTap {
	private String _appName;
	private Tracer _t;
	/**
	 * Set only after the report file is written. getDownloadedReportFullPath checks it, and
	 * newQuery clears it.
	 */
	private boolean _executed = false;

	/**
	 * Chooses the credential mode. The five-argument setConnectionInfo sets it to true (client
	 * secrets plus refresh token), the one-argument overload sets it to false (JSON key file), and
	 * the individual setters leave it alone.
	 */
	private boolean _use_refresh_token;
	private String _client_customer_id;
	private String _refresh_token;
	private String _client_id;
	private String _client_secret;
	private String _developer_token;
	private String _json_key_file_path;
	private String _awql_query;
	private String _report_download_full_path;
	private String _report_download_format;
	private AdWordsSession _adwords_session;
	private ReportDownloadResponse _adwords_response;
	private boolean _skip_header;
	private boolean _skip_column_header;
	private boolean _skip_summary;
	private boolean _use_raw_enum_values;
	private boolean _include_zero_impressions;
	/**
	 * Kept across newQuery, like the AWQL query, so both carry over to later queries on the same
	 * instance.
	 */
	private int _timeout_milliseconds = PlumbletConstants.ADWORDS_TIMEOUT_MILLISECONDS;

	public AdWordsDataTap(String appName) {
		Snippets.ThrowIfNullOrEmptyString(appName, "appName should not be null or empty!");
		this._appName = appName;
		this._t = new Tracer(_appName, AdWordsDataTap.class.getSimpleName());
	}

	/**
	 * By default this skips the report header and summary but keeps the column header. It does not
	 * clear the AWQL query or the timeout.
	 */
	public synchronized AdWordsDataTap newQuery() {
		_client_id = "";
		_client_customer_id = "";
		_client_secret = "";
		_refresh_token = "";
		_developer_token = "";
		_json_key_file_path = "";
		_report_download_format = "";
		_report_download_full_path = "";
		_use_refresh_token = false;
		_adwords_session = null;
		_include_zero_impressions = false;
		_skip_column_header = false;
		_skip_header = true;
		_skip_summary = true;
		_use_raw_enum_values = false;
		_executed = false;

		return this;
	}

	/**
	 * Each value must be non-empty. A value that fails the check stops the call, but values set
	 * earlier in the same call stay set.
	 */
	public synchronized AdWordsDataTap setConnectionInfo(String clientId, String clientSecret, String clientCustomerId,
			String refreshToken, String developerToken) {
		Snippets.ThrowIfNullOrEmptyString(clientId, "clientId cannot be null or empty!");
		this._client_id = clientId;
		Snippets.ThrowIfNullOrEmptyString(clientSecret, "clientSecret cannot be null or empty!");
		this._client_secret = clientSecret;
		Snippets.ThrowIfNullOrEmptyString(clientCustomerId, "clientCustomerId cannot be null or empty!");
		this._client_customer_id = clientCustomerId;
		Snippets.ThrowIfNullOrEmptyString(refreshToken, "refreshToken cannot be null or empty!");
		this._refresh_token = refreshToken;
		Snippets.ThrowIfNullOrEmptyString(developerToken, "developerToken cannot be null or empty!");
		this._developer_token = developerToken;
		// Switching to refresh-token mode here means a JSON key path set earlier is ignored from
		// now on.
		this._use_refresh_token = true;
		return this;
	}

	/**
	 * Only the key path is stored. The client customer id still has to come from
	 * setCustomerClientId, because validate requires it in both modes.
	 */
	public synchronized AdWordsDataTap setConnectionInfo(String jsonKeyFilePath) {
		Snippets.ThrowIfNullOrEmptyString(jsonKeyFilePath, "jsonKeyFilePath cannot be null or empty!");
		this._json_key_file_path = jsonKeyFilePath;
		this._use_refresh_token = false;
		return this;
	}

	public synchronized AdWordsDataTap setClientId(String clientId) {
		Snippets.ThrowIfNullOrEmptyString(clientId, "clientId cannot be null or empty!");
		this._client_id = clientId;
		return this;
	}

	public synchronized AdWordsDataTap setCustomerClientId(String clientCustomerId) {
		Snippets.ThrowIfNullOrEmptyString(clientCustomerId, "clientCustomerId cannot be null or empty!");
		this._client_customer_id = clientCustomerId;
		return this;
	}

	public synchronized AdWordsDataTap setClientSecret(String clientSecret) {
		Snippets.ThrowIfNullOrEmptyString(clientSecret, "clientSecret cannot be null or empty!");
		this._client_secret = clientSecret;
		return this;
	}

	public synchronized AdWordsDataTap setRefreshToken(String refreshToken) {
		Snippets.ThrowIfNullOrEmptyString(refreshToken, "refreshToken cannot be null or empty!");
		this._refresh_token = refreshToken;
		return this;
	}

	public synchronized AdWordsDataTap setDeveloperToken(String developerToken) {
		Snippets.ThrowIfNullOrEmptyString(developerToken, "developerToken cannot be null or empty!");
		this._developer_token = developerToken;
		return this;
	}

	/**
	 * Not cleared by newQuery, so a query set earlier stays in effect until it is replaced.
	 */
	public synchronized AdWordsDataTap setAWQLQuery(String awqlQuery) {
		Snippets.ThrowIfNullOrEmptyString(awqlQuery, "awqlQuery cannot be null or empty!");
		this._awql_query = awqlQuery;
		return this;
	}

	public synchronized AdWordsDataTap setReportDownloadFormat(String downloadFormat) {
		Snippets.ThrowIfNullOrEmptyString(downloadFormat, "downloadFormat cannot be null or empty!");
		this._report_download_format = downloadFormat;
		return this;
	}

	public synchronized AdWordsDataTap setReportDownloadFullPath(String reportDownloadFullPath) {
		Snippets.ThrowIfNullOrEmptyString(reportDownloadFullPath, "reportDownloadFullPath cannot be null or empty!");
		this._report_download_full_path = reportDownloadFullPath;
		return this;
	}

	public synchronized AdWordsDataTap setSkipHeader(boolean skipHeader) {
		this._skip_header = skipHeader;
		return this;
	}

	public synchronized AdWordsDataTap setSkipColumnHeader(boolean skipColumnHeader) {
		this._skip_column_header = skipColumnHeader;
		return this;
	}

	public synchronized AdWordsDataTap setSkipSummary(boolean skipSummary) {
		this._skip_summary = skipSummary;
		return this;
	}

	public synchronized AdWordsDataTap setRawEnumValues(boolean useRawEnumValues) {
		this._use_raw_enum_values = useRawEnumValues;
		return this;
	}

	public synchronized AdWordsDataTap includeZeroImpressions(boolean includeZeroImpressions) {
		this._include_zero_impressions = includeZeroImpressions;
		return this;
	}

	/**
	 * Only raises the timeout. A value at or below the default constant is ignored.
	 */
	public synchronized AdWordsDataTap setTimeOut(int timeout) {
		if (timeout > PlumbletConstants.ADWORDS_TIMEOUT_MILLISECONDS) {
			_timeout_milliseconds = timeout;
		}

		return this;
	}

	private void setConnection() throws OAuthException, ValidationException, ConfigurationLoadException {
		// The credential comes from the client secrets and refresh token, or from the service account's
		// JSON key file, whichever setConnectionInfo overload was called last.
		OfflineCredentials.ForApiBuilder credentials = new OfflineCredentials.Builder().forApi(OfflineCredentials.Api.ADWORDS);
		// The mode flag decides which builder chain runs. Each chain ends with build and
		// generateCredential, which can throw the declared OAuth, validation or configuration
		// exceptions.
		Credential oAuth2Credential = (_use_refresh_token
				? credentials.withClientSecrets(_client_id, _client_secret).withRefreshToken(_refresh_token)
				: credentials.withJsonKeyFilePath(_json_key_file_path)).build()
				.generateCredential();

		_adwords_session = new AdWordsSession.Builder().withOAuth2Credential(oAuth2Credential)
				.withDeveloperToken(_developer_token).withClientCustomerId(_client_customer_id).build();
	}

	/**
	 * The query, customer id and output path are required in both modes. The remaining checks
	 * depend on the credential mode.
	 */
	private void validate() {
		Snippets.ThrowIfNullOrEmptyString(_awql_query, "AWQL Query cannot be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(_client_customer_id, "Client Customer ID cannot be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(_report_download_full_path, "Report Download Path cannot be null or empty!");

		// The developer token is checked only in refresh-token mode.
		if (_use_refresh_token) {
			Snippets.ThrowIfNullOrEmptyString(_client_id, "Client ID cannot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(_client_secret, "Client Secret cannot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(_refresh_token, "Refresh Token cannot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(_developer_token, "Developer Token cannot be null or empty!");
		} else {
			Snippets.ThrowIfNullOrEmptyString(_json_key_file_path, "JSON Key File Path cannot be null or empty!");
		}
	}

	/**
	 * Returns the configured path, which is where execute saved the report.
	 */
	public synchronized String getDownloadedReportFullPath() {
		if (!_executed) {
			throw new IllegalStateException("Please call execute() before calling this method!");
		}

		return _report_download_full_path;
	}

	public synchronized AdWordsDataTap execute() throws Exception {
		final String my_name = "execute";

		_t.debug(my_name, "Entered execute() of AdwordsDataTap");

		// Validation runs before any credential is built, so missing settings fail without a
		// network call.
		validate();
		setConnection();

		_t.debug(my_name, "Constructing ReportingConfiguration.");

		// The reporting options are attached to the session, so they apply to every download made
		// through this session.
		ReportingConfiguration reportingConfiguration = new ReportingConfiguration.Builder()
				.skipReportHeader(_skip_header).skipColumnHeader(_skip_column_header).skipReportSummary(_skip_summary)
				.includeZeroImpressions(_include_zero_impressions).useRawEnumValues(_use_raw_enum_values).build();

		_adwords_session.setReportingConfiguration(reportingConfiguration);

		try {
			// With the empty format that newQuery leaves, this step throws IllegalStateException
			// before any download starts.
			DownloadFormat downloadFormat = StringToAdwordsDownloadFormat(_report_download_format);
			ReportDownloader rd = new ReportDownloader(_adwords_session);
			// The timeout is applied to the downloader, not to the session.
			rd.setReportDownloadTimeout(_timeout_milliseconds);

			_t.debug(my_name, "Trying to download report.");
			// The whole response is stored in a field so it can be saved to a file right after.
			_adwords_response = rd.downloadReport(_awql_query, downloadFormat);

			// The output path's parent folder is handed to FileUtilities before the report is
			// saved.
			String parentFolder = FileUtilities.getParent(_report_download_full_path);
			FileUtilities.createNewFile(parentFolder, null);

			_t.debug(my_name, "Trying to save the report at " + _report_download_full_path);
			// Save report to a file.
			_adwords_response.saveToFile(_report_download_full_path);

			// we set executed flag to true when we are about to return
			this._executed = true;
			// Only download-response errors are logged and rethrown below. Any other exception
			// leaves the method unlogged.
			_t.debug(my_name, "Report successfully downloaded to: " + _report_download_full_path);

			return this;
		} catch (ReportDownloadResponseException e) {
			_t.error("Report was not downloaded due to: %s%n", e);
			throw e;
		}

	}

	/**
	 * Trims and upper-cases the text before lookup, so " csv " is looked up as "CSV". A null class
	 * or null string returns null, and a name that matches no constant throws
	 * IllegalStateException.
	 */
	private static <T extends Enum<T>> T getEnumFromString(Class<T> c, String string) {
		if (c != null && string != null) {
			try {
				return Enum.valueOf(c, string.trim().toUpperCase());
			} catch (IllegalArgumentException ex) {
				throw new IllegalStateException("Could not get enum value from string : " + string);
			}
		}
		return null;
	}

	/**
	 * converts string to the AdWords DownloadFormat enum
	 */
	private static DownloadFormat StringToAdwordsDownloadFormat(String name) {
		// Any casing and surrounding spaces are accepted, as long as the trimmed, upper-cased text
		// is a DownloadFormat constant name.
		return getEnumFromString(DownloadFormat.class, name);
	}
}
