/*
 * Fetches the results of a SOQL query from the Salesforce REST API through the shared base tap and
 * keeps each page as raw JSON. A state machine enforces the call order: newRequest() resets
 * per-run state and moves to NEW_REQUEST, and the setters work only in that state. execute() moves
 * to EXECUTED once all pages have arrived, and getResults() then returns them. execute() first
 * posts the password grant to get an access token and instance URL, then runs the query, then
 * follows nextRecordsUrl until a response reports done. createRequest builds each HTTP GET or POST
 * from the endpoint, header and body fields the base class holds, and the public methods are
 * synchronized on the instance.
 */
package tenx.common.plumblets;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.HttpClientBuilder;

import tenx.common.utils.Snippets;
import tenx.common.utils.json.JsonUtilities;
import tenx.common.utils.stm.StateTransitionMachine;

public class SalesForceRESTDataTap extends BaseRestDataTap {
	/**
	 * Tracks the run's state with the table below, using SimpleFetchState to turn enum values into
	 * the table's indices.
	 */
	private StateTransitionMachine<SimpleFetchStates> _stm = new StateTransitionMachine<SimpleFetchStates>(
			SALESFORCE_REST_TAP_TRANSITIONS, new SimpleFetchState());
	/**
	 * One raw JSON string per fetched page, in the order received; getResults() hands out this
	 * list itself.
	 */
	private List<String> _apiJsonResponse = new ArrayList<String>();
	private String _accessToken;
	private String _instanceUrl;

	private String _baseURL;
	private String _apiVersion;

	private String _userName;
	private String _password;
	private String _consumerKey;
	private String _consumerSecret;
	private String _securityToken;

	private String _soqlQuery;

	/**
	 * Allowed-move table indexed by the ordinals that SimpleFetchState.value returns, in the order
	 * named in the header; 1 marks an allowed move and 0 a refused one.
	 */
	public static final int[][] SALESFORCE_REST_TAP_TRANSITIONS = 
		{
			/*<       INITIALIZED(0), NEW_REQUEST(1), EXECUTED(2):           >*/
			/*<  0 >*/ { 1,            1,             0               },
			/*<  1 >*/ { 0,            1,             1               },
			/*<  2 >*/ { 0,            1,             1               },
		};
	
	public SalesForceRESTDataTap(String appName) {
		super(appName);
	}
	
	/**
	 * Resets the token, results and every base request field, including the HTTP client, so a new
	 * run starts from nothing. Credentials, base URL, API version and query are kept, so a
	 * repeated run needs only the values that change.
	 */
	public synchronized SalesForceRESTDataTap newRequest() {
		SimpleFetchStates myEndState = SimpleFetchStates.NEW_REQUEST;
		if (_stm.isValidTransition(myEndState)) {
			_accessToken = null;
			_instanceUrl = null;
			_apiJsonResponse.clear();
			this._response = null;
			this._request = null;
			this._client = null;
			this._endPoint = null;
			this._headers.clear();
			this._queryParams.clear();
			this._httpMethod = null;
			this._body = null;
			_stm.transitionTo(myEndState);
		} else {
			_stm.throwInvalidTransition(myEndState);
		}
		return this;
	}
	
	public synchronized SalesForceRESTDataTap setBaseUrl(String baseURL) {
		// Like the other setters, this works only directly after newRequest(); once execute() has
		// moved to EXECUTED, newRequest() must be called again before settings can change.
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST) {
			_baseURL = baseURL;
		} else {
			throw new IllegalStateException("Please call newRequest() before calling this method!");
		}
		return this;
	}

	public synchronized SalesForceRESTDataTap setApiVersion(String apiVersion) {
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST) {
			_apiVersion = apiVersion;
		} else {
			throw new IllegalStateException("Please call newRequest() before calling this method!");
		}
		return this;
	}

	public synchronized SalesForceRESTDataTap setUserName(String userName) {
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST) {
			_userName = userName;
		} else {
			throw new IllegalStateException("Please call newRequest() before calling this method!");
		}
		return this;
	}

	public synchronized SalesForceRESTDataTap setPassword(String password) {
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST) {
			_password = password;
		} else {
			throw new IllegalStateException("Please call newRequest() before calling this method!");
		}
		return this;
	}

	public synchronized SalesForceRESTDataTap setSecurityToken(String securityToken) {
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST) {
			_securityToken = securityToken;
		} else {
			throw new IllegalStateException("Please call newRequest() before calling this method!");
		}
		return this;
	}

	public synchronized SalesForceRESTDataTap setConsumerKey(String consumerKey) {
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST) {
			_consumerKey = consumerKey;
		} else {
			throw new IllegalStateException("Please call newRequest() before calling this method!");
		}
		return this;
	}
	
	public synchronized SalesForceRESTDataTap setConsumerSecret(String consumerSecret) {
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST) {
			_consumerSecret = consumerSecret;
		} else {
			throw new IllegalStateException("Please call newRequest() before calling this method!");
		}
		return this;
	}
	
	public synchronized SalesForceRESTDataTap setSOQLQuery(String soqlQuery) {
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST) {
			_soqlQuery = soqlQuery;
		} else {
			throw new IllegalStateException("Please call newRequest() before calling this method!");
		}
		return this;
	}
	
	@Override
	public synchronized BaseRestDataTap execute() throws Exception {
		String my_name = "execute";
		SimpleFetchStates myEndState = SimpleFetchStates.EXECUTED;
		if (_stm.isValidTransition(myEndState)) {

			// If a setting is missing, this throws before the login call and the state stays as it
			// was.
			validate();
			// A new run starts with no pages, so running again does not repeat the last run's pages.
			_apiJsonResponse.clear();
			// The password grant expects the security token appended directly to the password.
			// Each value is form-encoded, so characters such as "&" or "+" reach the server unchanged.
			String loginURL = _baseURL + "/services/oauth2/token?grant_type=password" 
						+ "&client_id=" + URLEncoder.encode(_consumerKey, "UTF-8")
						+ "&client_secret=" + URLEncoder.encode(_consumerSecret, "UTF-8")
						+ "&username=" + URLEncoder.encode(_userName, "UTF-8")
						+ "&password=" + URLEncoder.encode(_password + _securityToken, "UTF-8");

			_t.debug(my_name, "Trying to fetch ACCESS_TOKEN from SalesForce API.");
			// The login call carries its parameters in the query string and sends no body.
			super.setEndPoint(loginURL);
			super.setHttpMethod("POST");
			super.execute();
			String responseString = super.getResponseString();
			// The token authorizes the query calls, and the instance URL becomes their host.
			_accessToken = JsonUtilities.getJsonNode(responseString).path("access_token").asText();
			_instanceUrl = JsonUtilities.getJsonNode(responseString).path("instance_url").asText();
			_t.debug(my_name, "Successfully fetched ACCESS_TOKEN from SalesForce API.");
			
			// Clears the login endpoint, method, headers and response but keeps the client, token
			// and instance URL; without this step the login request's settings would carry into
			// the query.
			this.clearHttpRequest();
			
			// set soql query here.
			Snippets.ThrowIfNullOrEmptyString(_instanceUrl, "Unable to fetch instanceUrl from API Response.");
			// _apiVersion goes into the path as given; only the query text is form-encoded, so a
			// space in it becomes "+".
			String queryUri = _instanceUrl + "/services/data/" + _apiVersion + "/query?q=" + URLEncoder.encode(_soqlQuery, "UTF-8");
			
			// hit soql query api here.
			_t.debug(my_name, "Trying to execute SOQLQuery on SalesForce API.");
			_t.debug(my_name, queryUri);
			
			super.setEndPoint(queryUri);
			super.setHttpMethod("GET");
			super.putHeaders("Authorization", "OAuth " + _accessToken);
			// Requests pages of 500 records. Later page requests send only the Authorization
			// header.
			super.putHeaders("Sforce-Query-Options", "batchSize=500");
			super.execute();
			String reportData = super.getResponseString();
			
			boolean isDone = JsonUtilities.getJsonNode(reportData).path("done").asBoolean();
			_t.debug(my_name, "Are there more records to be fetched, after the initial call? " + isDone);
			
			// For example, if the server splits the result into three pages, the first reply has
			// done false and is stored here. The loop then stores the second page and the third,
			// which has done true, leaving three strings in the results.
			if(!isDone) {
				String nextRecordsUrl = JsonUtilities.getJsonNode(reportData).path("nextRecordsUrl").asText();
				_apiJsonResponse.add(reportData);
				
				// traverse paginated records.
				while (true) {
					
					// Each page is a fresh request, so the header map is cleared and the token is
					// added again.
					this.clearHttpRequest();
					
					// nextRecordsUrl is a path, so it is joined to the instance URL.
					super.setEndPoint(_instanceUrl + nextRecordsUrl);
					super.setHttpMethod("GET");
					super.putHeaders("Authorization", "OAuth " + _accessToken);
					_t.debug(my_name, "Fetching more data from " + _instanceUrl + nextRecordsUrl);
					super.execute();
					String paginatedData = super.getResponseString();
					_apiJsonResponse.add(paginatedData);

					boolean is_done = JsonUtilities.getJsonNode(paginatedData).path("done").asBoolean();
					if(is_done) {
						break;
					} else {
						nextRecordsUrl = JsonUtilities.getJsonNode(paginatedData).path("nextRecordsUrl").asText();
					}
				}
			} else {
				_apiJsonResponse.add(reportData);
			}
			// Reached only after all pages are fetched. If any call throws, the state does not
			// change and pages already fetched stay in the results until the next run.
			_stm.transitionTo(myEndState);
		} else {
			_stm.throwInvalidTransition(myEndState);
		}
		return this;
	}

	/**
	 * Returns the internal list, not a copy; the next newRequest() or execute() clears it in
	 * place.
	 */
	public synchronized List<String> getResults() {
		return _apiJsonResponse;
	}

	@Override
	protected void validate() {
		Snippets.ThrowIfNullOrEmptyString(_baseURL, "baseURL cannot be null or empty");
		Snippets.ThrowIfNullOrEmptyString(_apiVersion, "apiVersion cannot be null or empty");
		Snippets.ThrowIfNullOrEmptyString(_consumerKey, "consumerKey cannot be null or empty");
		Snippets.ThrowIfNullOrEmptyString(_consumerSecret, "consumerSecret cannot be null or empty");
		Snippets.ThrowIfNullOrEmptyString(_userName, "userName cannot be null or empty");
		Snippets.ThrowIfNullOrEmptyString(_password, "password cannot be null or empty");
		Snippets.ThrowIfNullOrEmptyString(_securityToken, "securityToken cannot be null or empty");
		Snippets.ThrowIfNullOrEmptyString(_soqlQuery, "SOQLQuery cannot be null or empty");
	}
	
	private void clearHttpRequest() {
		this._response = null;
		this._request = null;
		this._endPoint = null;
		this._headers.clear();
		this._queryParams.clear();
		this._httpMethod = null;
		this._body = null;
	}
	
	@Override
	protected void createRequest() throws Exception {
		
		// Builds the full URI from the endpoint and query parameters, and builds a new HTTP client
		// with the configured connect timeout for every request.
		String uri = Utilities.getHttpUri(_endPoint, _queryParams, true);
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(PlumbletConstants.REST_HTTP_CLIENT_REQUEST_TIMEOUT).build();
		this._client = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();

		// Only GET and POST are built; PUT, DELETE and any other method throw.
		if (_httpMethod.equals("GET")) {
			this._request = new HttpGet(uri);
		} else if (_httpMethod.equals("POST")) {
			this._request = new HttpPost(uri);
		} else if (_httpMethod.equals("PUT")) {
			throw new Exception("Currently no PUT request is supported for this Plumblet");
		} else if (_httpMethod.equals("DELETE")) {
			throw new Exception("Currently no DELETE request is supported for this Plumblet");
		} else {
			throw new Exception("Invalid httpMethod.");
		}

		if (_headers != null) {
			// setting request header params
			for (String key : _headers.keySet()) {
				// A newly built request has no headers, so each stored header is added once.
				if (!this._request.containsHeader(key)) {
					this._request.addHeader(key, _headers.get(key));
				}
			}
		}

		// A body is accepted only with POST, because the request is cast to HttpPost; it is sent
		// as UTF-8 bytes.
		if (_body != null) {
			HttpPost post = (HttpPost) this._request;
			HttpEntity entity = new ByteArrayEntity(_body.getBytes("UTF-8"));
			post.setEntity(entity);
			this._request = post;
		}
	}

	@Override
	protected synchronized String getResponseString() throws HttpResponseException, IOException {
		return super.getResponseString();
	}
}
