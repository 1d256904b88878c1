/*
 * Fetches a lookup response from a REST endpoint for one client IP, gated by a small state machine
 * so that configuration, execution and reading results happen in order. A caller invokes
 * newRequest(), then the setters for API key, client IP, HTTP method and endpoint, then execute(),
 * then getResults(). execute() checks the required values, adds them as the "key" and "query"
 * query parameters, runs the base class request and stores the response text. Setters throw
 * IllegalStateException outside NEW_REQUEST, and the readers throw before EXECUTED. Every public
 * entry point is synchronized, so one instance serves one request at a time.
 */
package tenx.common.plumblets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;

import tenx.common.utils.Snippets;
import tenx.common.utils.stm.StateTransitionMachine;

public class DemandBaseOrgLookupDataTap extends BaseRestDataTap
{


	private String _apiKey;

	private String _clientIP;

	/**
	 * Collects response bodies; execute() adds one per successful run and newRequest() empties it.
	 */
	private List<String> _liJsonResponse;

	/**
	 * The transition table is static, so it is already filled in when this instance initializer
	 * runs, even though it is declared further down.
	 */
	private StateTransitionMachine<SimpleFetchStates> _stm = new StateTransitionMachine<SimpleFetchStates>(
			DEMANDBASE_ORG_LOOKUP_TAP_TRANSITIONS, new SimpleFetchState());

	/**
	 * 0/1 table handed to the state machine together with a SimpleFetchState; isValidTransition()
	 * consults it before newRequest() and execute() change state.
	 */
	public static final int[][] DEMANDBASE_ORG_LOOKUP_TAP_TRANSITIONS = { //
		{ 1, 1, 0 }, //
		{ 0, 1, 1 }, //
		{ 0, 1, 1 }, //
	};

	public DemandBaseOrgLookupDataTap(String appName)
	{
		super(appName);
		_liJsonResponse = new ArrayList<>();
	}

	/**
	 * Resets the inherited request fields and the result list, then moves to NEW_REQUEST.
	 * _clientIP is not reset here, so it carries over unless set again.
	 */
	public synchronized DemandBaseOrgLookupDataTap newRequest()
	{
		SimpleFetchStates myEndState = SimpleFetchStates.NEW_REQUEST;
		if (_stm.isValidTransition(myEndState))
		{
			_apiKey = null;
			_liJsonResponse.clear();
			_response = null;
			_request = null;
			_client = null;
			_endPoint = null;
			_headers.clear();
			_queryParams.clear();
			_httpMethod = null;
			_stm.transitionTo(myEndState);
		}
		else
		{
			_stm.throwInvalidTransition(myEndState);
		}
		return this;
	}

	/**
	 * Like every setter here, this only works in NEW_REQUEST, which forces newRequest() to come
	 * first.
	 */
	public synchronized DemandBaseOrgLookupDataTap setApiKey(String apiKey)
	{
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST)
		{
			_apiKey = apiKey;
			return this;
		}
		else
		{
			throw new IllegalStateException("Please call newRequest() before calling this method!");
		}
	}

	public synchronized DemandBaseOrgLookupDataTap setClientIP(String clientIP)
	{
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST)
		{
			_clientIP = clientIP;
			return this;
		}
		else
		{
			throw new IllegalStateException("Please call newRequest() before calling this method!");
		}
	}

	@Override
	protected void validate()
	{
		// Each check throws on null or empty, so execute() stops before any query parameters are
		// added or any call is made.
		Snippets.ThrowIfNullOrEmptyString(_httpMethod, "httpMethod cannot be NULL or EMPTY!");
		Snippets.ThrowIfNullOrEmptyString(_apiKey, "apiKey cannot be NULL or EMPTY!");
		Snippets.ThrowIfNullOrEmptyString(_endPoint, "endPoint cannot be NULL or EMPTY!");
		Snippets.ThrowIfNullOrEmptyString(_clientIP, "clientIP cannot be NULL or EMPTY!");
	}

	@Override
	protected void createRequest() throws Exception
	{
		// The URI is built from the endpoint plus the query parameters that execute() has already
		// added.
		String uri = Utilities.getHttpUri(_endPoint, _queryParams, true);
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(PlumbletConstants.REST_HTTP_CLIENT_REQUEST_TIMEOUT).build();
		_client = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
		if (_httpMethod.equals("GET"))
		{
			_request = new HttpGet(uri);
			if (_headers != null)
			{
				for (String key : _headers.keySet())
				{
					// A header already on the new request is kept and the map value for that key
					// is skipped.
					if (!_request.containsHeader(key))
						_request.addHeader(key, _headers.get(key));
				}
			}
		}
		else if (_httpMethod.equals("POST"))
		{
			// Only GET reaches the network; every other method ends in an exception.
			throw new Exception("Currently no POST request is supported for this API !");
		}
		else if (_httpMethod.equals("PUT"))
		{
			throw new Exception("Currently no PUT request is supported for this API !");
		}
		else if (_httpMethod.equals("DELETE"))
		{
			throw new Exception("Currently no DELETE request is supported for this API !");
		}
		else
		{
			throw new Exception("Invalid httpMethod !");
		}
	}

	@Override
	protected synchronized String getResponseString() throws HttpResponseException, IOException
	{
		// Callers can read the response only after execute() has finished and set EXECUTED.
		if (_stm.currentState() == SimpleFetchStates.EXECUTED)
		{
			return super.getResponseString();
		}
		else
		{
			throw new IllegalStateException("Please call execute() before calling this method!");
		}
	}

	@Override
	public synchronized BaseRestDataTap setHttpMethod(String httpMethod)
	{
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST)
		{
			return super.setHttpMethod(httpMethod);
		}
		else
		{
			throw new IllegalStateException("Please call newRequest() before calling this method!");
		}
	}

	@Override
	public synchronized BaseRestDataTap setEndPoint(String endPoint)
	{
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST)
		{
			return super.setEndPoint(endPoint);
		}
		else
		{
			throw new IllegalStateException("Please call newRequest() before calling this method!");
		}
	}

	@Override
	public synchronized BaseRestDataTap execute() throws Exception
	{
		String my_name = "execute";
		SimpleFetchStates myEndState = SimpleFetchStates.EXECUTED;
		if (_stm.isValidTransition(myEndState))
		{
			// validate() runs first, so the API key and client IP are known to be non-empty before
			// they become query parameters.
			validate();
			super.putQueryParam("key", _apiKey);
			super.putQueryParam("query", _clientIP);
			_t.info(my_name, "Executing request");
			super.execute();
			// Calls the base method directly because the override above would throw, as the state
			// is not yet EXECUTED at this point.
			String responseString = super.getResponseString();
			_liJsonResponse.add(responseString);
			
			// The state changes only after the response is stored, so a failure anywhere above
			// leaves the previous state in place.
			_stm.transitionTo(myEndState);
		}
		else
		{
			_stm.throwInvalidTransition(myEndState);
		}
		return this;
	}

	public synchronized List<String> getResults() throws Exception
	{
		if (_stm.currentState() == SimpleFetchStates.EXECUTED)
		{
			// Returns the list itself, so a later newRequest() empties what the caller is holding.
			return _liJsonResponse;
		}
		else
		{
			throw new IllegalStateException("Please call execute() before calling this method!");
		}
	}

}
