/*
 * Fetches exchange-rate JSON over HTTP GET by putting a request state machine on top of the base
 * REST tap. A caller starts with newRequest, then sets the app id, method, endpoint, headers and
 * query parameters while the machine is in NEW_REQUEST. It then calls execute, which validates,
 * adds the app id as the app_id query parameter, runs the base request, and appends the response
 * text to a list read back through getResults. Every public setter and getter is synchronized and
 * checks the current state first, so calls made out of order throw IllegalStateException or the
 * machine's invalid-transition error.
 */
package tenx.common.plumblets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.HttpClientBuilder;

import tenx.common.utils.Snippets;
import tenx.common.utils.stm.StateTransitionMachine;

public class OpenExchangeRatesDataTap extends BaseRestDataTap
{    
	private String _appId;
	/**
	 * Holds one response string per successful execute since the last newRequest, so calling
	 * execute twice from EXECUTED leaves two entries.
	 */
	private List<String> _liJsonResponse;
	
	public OpenExchangeRatesDataTap(String appName)
	{
		super(appName);
		_liJsonResponse = new ArrayList<String>();
	}
	
	public synchronized OpenExchangeRatesDataTap newRequest()
	{	
		SimpleFetchStates myEndState = SimpleFetchStates.NEW_REQUEST;
		// Every row of the transition table allows a move to NEW_REQUEST, so this reset is
		// accepted from any state; it empties the result list and drops the previous request,
		// response and client.
		if (_stm.isValidTransition(myEndState))
		{
			_appId = null;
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
		else _stm.throwInvalidTransition(myEndState);
		return this;
	}
	
	public synchronized OpenExchangeRatesDataTap setAppId(String appId)
	{
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST)
		{
			_appId = appId;
			return this;
		}
		else throw new IllegalStateException("Please call newRequest() before calling this method!");
	}
	
	@Override
	protected void validate()
	{
		// Runs before app_id is added to the query, so a missing app id fails here rather than
		// producing a request without one.
		Snippets.ThrowIfNullOrEmptyString(_httpMethod, "accessToken cannot be null or empty");
		Snippets.ThrowIfNullOrEmptyString(_appId, "appId cannot be null or empty");
		Snippets.ThrowIfNullOrEmptyString(_endPoint, "endPoint cannot be null or empty");
	}
	
	@Override
	protected synchronized String getResponseString() throws HttpResponseException, IOException
	{
		// This guard limits callers to reading the response after execute; execute itself calls
		// the base version, because its state only becomes EXECUTED after the read.
		if (_stm.currentState() == SimpleFetchStates.EXECUTED)
		{
			return super.getResponseString();
		}
		else throw new IllegalStateException("Please call execute() before calling this method!");
	}
	
	@Override
	public synchronized BaseRestDataTap setHttpMethod(String httpMethod)
	{
		// Each setter override accepts changes only in NEW_REQUEST, so a request cannot be altered
		// after execute without calling newRequest first; these overrides return BaseRestDataTap,
		// so chaining setAppId after one of them needs a cast.
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST)
		{
			return super.setHttpMethod(httpMethod);
		}
		else throw new IllegalStateException("Please call newRequest() before calling this method!"); 
	}
	
	@Override
	public synchronized BaseRestDataTap setEndPoint(String endPoint)
	{
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST)
		{
			return super.setEndPoint(endPoint);
		}
		else throw new IllegalStateException("Please call newRequest() before calling this method!");
	}
	
	@Override
	public synchronized BaseRestDataTap setHeaders(Map<String, String> headers)
	{
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST)
		{
			return super.setHeaders(headers);
		}
		else throw new IllegalStateException("Please call newRequest() before calling this method!");
	}
	
	@Override
	public synchronized BaseRestDataTap putQueryParams(Map<String, String> queryParams)
	{
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST)
		{
			return super.putQueryParams(queryParams);
		}
		else throw new IllegalStateException("Please call newRequest() before calling this method!");
	}
	
	@Override
	public synchronized BaseRestDataTap putQueryParam(String key, String value)
	{
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST)
		{
			return super.putQueryParam(key, value);
		}
		else throw new IllegalStateException("Please call newRequest() before calling this method!");
	}
	
	@Override
	public synchronized BaseRestDataTap putHeaders(String key, String value)
	{
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST)
		{
			return super.putHeaders(key, value);
		}
		else throw new IllegalStateException("Please call newRequest() before calling this method!");
	}
	
	/**
	 * Rows are the state moved from and columns the state moved to, both in SimpleFetchStates
	 * order, so a new state needs both a row and a column.
	 */
	public static final int[][] OPEN_EXCHANGE_RATES_TAP_TRANSITIONS = {
		{1,1,0}, //  INITIALIZED
		{0,1,1}, //  NEW_REQUEST
		{0,1,1}, //  EXECUTED
	};
	
	/**
	 * Read with the table above, from INITIALIZED execute is rejected (row 0, column 2 is 0),
	 * while from EXECUTED both newRequest and a repeat execute are allowed.
	 */
	private StateTransitionMachine<SimpleFetchStates> _stm = new StateTransitionMachine<SimpleFetchStates>(OPEN_EXCHANGE_RATES_TAP_TRANSITIONS, new SimpleFetchState());
	
	@Override
	public synchronized BaseRestDataTap execute() throws Exception
	{
		String my_name = "execute";
		SimpleFetchStates myEndState = SimpleFetchStates.EXECUTED;
		
		if (_stm.isValidTransition(myEndState))
		{
			validate();
			// Calls the base putQueryParam rather than the override, so a repeat execute from
			// EXECUTED is not rejected by the NEW_REQUEST-only check.
			super.putQueryParam("app_id", _appId);
			_t.info(my_name, "Executing request");
			super.execute();
			String responseString = super.getResponseString();
			_liJsonResponse.add(responseString);
			// The state changes only after the response has been read and stored, so if
			// validation, the request or the read throws, the state stays where it was.
			_stm.transitionTo(myEndState);
		}
		else _stm.throwInvalidTransition(myEndState);
		
		return this;
	}
	
	public synchronized List<String> getResults() throws Exception
	{
		if (_stm.currentState() == SimpleFetchStates.EXECUTED)
		{
			// Returns the live list rather than a copy, so a later newRequest empties the list the
			// caller already holds.
			return _liJsonResponse;
		}
		else throw new IllegalStateException("Please call execute() before calling this method!");
	}
	
	@Override
	protected void createRequest() throws Exception
	{
		String uri = Utilities.getHttpUri(_endPoint, _queryParams, true);
		
		// Only the connect timeout is set here, and a new client is built on every call.
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(PlumbletConstants.REST_HTTP_CLIENT_REQUEST_TIMEOUT).build();
		_client = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
		
		// Method names are compared exactly and case-sensitively, so "GET" builds a request while
		// "get", POST, PUT, DELETE or anything else throws.
		if (_httpMethod.equals(HttpGet.METHOD_NAME))
		{
			_request = new HttpGet(uri);
			
			if (_headers != null)
			{
				for(String key : _headers.keySet())
				{
					// A fresh HttpGet has no headers and map keys are distinct, so in practice
					// every entry from the header map gets added.
					if (!_request.containsHeader(key))
					{
						_request.addHeader(key, _headers.get(key));
					}
				}
			}
		}
		else if (_httpMethod.equals(HttpPost.METHOD_NAME))
		{
			throw new Exception("Currently no POST request is supported for this API");
		}
		else if (_httpMethod.equals(HttpPut.METHOD_NAME))
		{
			throw new Exception("Currently no PUT request is supported for this API");
		}
		else if (_httpMethod.equals(HttpDelete.METHOD_NAME))
		{
			throw new Exception("Currently no DELETE request is supported for this API");
		}
		else throw new Exception("Invalid httpMethod.");
	}
}
