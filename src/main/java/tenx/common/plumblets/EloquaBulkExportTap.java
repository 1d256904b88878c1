/*
 * Runs a bulk data export against a REST API in several dependent HTTP calls and collects each
 * returned data page as a JSON string. After newRequest() and the setters, execute() POSTs the
 * export definition and reads the "uri" field it returns. It then POSTs a sync for that URI, and
 * polls the sync's "uri" until its status is "success". Next it pages through the sync's data
 * using offsets, and can DELETE the definition at the end. Each step reuses the inherited request
 * fields, so clearHttpRequest() runs between calls. A state machine guards the order: setters in
 * NEW_REQUEST, getResults() only after EXECUTED.
 */
package tenx.common.plumblets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.HttpClientBuilder;

import tenx.common.utils.Snippets;
import tenx.common.utils.json.JsonUtilities;
import tenx.common.utils.stm.StateTransitionMachine;

public class EloquaBulkExportTap extends BaseRestDataTap
{
	private String _authenticationToken;
	private String _baseURL;
	private String _exportURL;
	private String _exportDefinition;
	/**
	 * When true, the export definition is deleted once the last page has been read.
	 */
	private boolean _deleteExportDefinition = false;
	/**
	 * Holds one JSON string per data page, in page order.
	 */
	private List<String> _liJsonResponse;
	public static final int[][] ELOQUA_BULK_TAP_TRANSITIONS = { //
		{ 1, 1, 0 }, //
		{ 0, 1, 1 }, //
		{ 0, 1, 1 }, //
	};
	
	private StateTransitionMachine<SimpleFetchStates> _stm = new StateTransitionMachine<SimpleFetchStates>(
			ELOQUA_BULK_TAP_TRANSITIONS, new SimpleFetchState());
	
	

	public EloquaBulkExportTap(String appName)
	{
		super(appName);
		_liJsonResponse = new ArrayList<>();
	}

	/**
	 * Resets the token, results and inherited request fields. The base URL, export URL, definition
	 * and delete flag are not reset, so they carry over into the next request unless set again.
	 */
	public synchronized EloquaBulkExportTap newRequest()
	{
		SimpleFetchStates myEndState = SimpleFetchStates.NEW_REQUEST;
		if (_stm.isValidTransition(myEndState))
		{
			_authenticationToken = null;
			_liJsonResponse.clear();
			_response = null;
			_request = null;
			_client = null;
			_endPoint = null;
			_headers.clear();
			_queryParams.clear();
			_httpMethod = null;
			_body = null;
			_stm.transitionTo(myEndState);
		}
		else
		{
			_stm.throwInvalidTransition(myEndState);
		}
		return this;
	}
	
	public synchronized EloquaBulkExportTap setAuthenticationToken(String authenticationToken)
	{
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST)
		{
			_authenticationToken = authenticationToken;
			return this;
		}
		else
		{
			throw new IllegalStateException("Please call newRequest() before calling this method!");
		}
	}
	
	public synchronized EloquaBulkExportTap setExportURL(String exportURL)
	{
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST)
		{
			_exportURL = exportURL;
			return this;
		}
		else
		{
			throw new IllegalStateException("Please call newRequest() before calling this method!");
		}
	}
	
	public synchronized EloquaBulkExportTap setDeleteExportDefinitionFlag(boolean flag)
	{
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST)
		{
			_deleteExportDefinition = flag; 
			return this;
		}
		else
		{
			throw new IllegalStateException("Please call newRequest() before calling this method!");
		}
	}
	
	public synchronized EloquaBulkExportTap setExportDefition(String exportDefinition)
	{
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST)
		{
			_exportDefinition = exportDefinition;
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
		// Throws before any HTTP call if a value needed to build the URLs or the auth header is
		// missing. The export definition itself is not checked here.
		Snippets.ThrowIfNullOrEmptyString(_authenticationToken, "authenticationToken cannot be null or empty");
		Snippets.ThrowIfNullOrEmptyString(_baseURL, "baseURL cannot be null or empty");
		Snippets.ThrowIfNullOrEmptyString(_exportURL, "exportURL cannot be null or empty");
	}
	
	/**
	 * Clears the per-call request state while keeping the results list and this class's own
	 * settings. _body is nulled so that a later GET or DELETE never reaches the HttpPost cast in
	 * createRequest().
	 */
	private void clearHttpRequest() 
	{
		_response = null;
		_request = null;
		_endPoint =  null;
		_headers.clear();
		_queryParams.clear();
		_httpMethod = null;
		_body = null;
	}

	@Override
	public synchronized BaseRestDataTap execute() throws Exception {
		
		String my_name = "execute";
		SimpleFetchStates myEndState = SimpleFetchStates.EXECUTED;
		if (_stm.isValidTransition(myEndState))
		{
			validate();
			// Base64-encodes the raw token bytes in the platform default charset and prefixes them
			// with "Basic " to form the Authorization value sent on every call.
			byte[] encodedBytes = Base64.encodeBase64(_authenticationToken.getBytes());
			String authenticationToken = "Basic " + new String(encodedBytes);
			super.setEndPoint(_baseURL + "/"+_exportURL);
			super.setHttpMethod("POST");
			super.putHeaders("Authorization", authenticationToken);
			super.putHeaders("Content-Type", "application/json");
			super.setBody(_exportDefinition);
			
			_t.info(my_name, "Creating export definition.");
			super.execute();
			
			// The "uri" from the create response identifies the definition. It is used as the sync
			// body here and as the path for the optional delete.
			String exportURI = JsonUtilities.getJsonNode(super.getResponseString()).path("uri").asText();
			_t.info(my_name, "Export definition created : " + exportURI);
			
			clearHttpRequest();
			
			super.setEndPoint(_baseURL + "/" + "syncs");
			super.setHttpMethod("POST");
			super.putHeaders("Authorization", authenticationToken);
			super.putHeaders("Content-Type", "application/json");
			super.setBody("{\"syncedInstanceUri\" : \"" + exportURI + "\"}");
			
			_t.info(my_name, "sync export definition.");

			super.execute();
			
			String syncURI = JsonUtilities.getJsonNode(super.getResponseString()).path("uri").asText();
			_t.info(my_name, "Export definition data is syched : " + syncURI);

			clearHttpRequest();
			
			// Counts only the sleep time between polls, not request time. With 5-second sleeps,
			// the loop ends after the total reaches the maximum wait constant.
			int waitTimeInMilliSeconds = 0;
			do
			{
				// syncURI is appended to the base URL with no separator, unlike the first two
				// calls, which insert "/".
				super.setEndPoint(_baseURL + syncURI);
				super.setHttpMethod("GET");
				super.putHeaders("Authorization", authenticationToken);
				super.putHeaders("Content-Type", "application/json");
				
				_t.info(my_name, "checking export definition sync status.");
				
				super.execute();
				
				String syncStatus = JsonUtilities.getJsonNode(super.getResponseString()).path("status").asText();
				if (syncStatus.equals("success"))
				{

					// Starts at 0. The first page is requested without an offset parameter, and
					// each later page adds the page-size constant, giving 0, N, 2N for a page size
					// of N.
					int offset = 0;
					do
					{
						clearHttpRequest();
						super.setEndPoint(_baseURL + syncURI+"/data");
						super.setHttpMethod("GET");
						super.putHeaders("Authorization", authenticationToken);
						super.putHeaders("Content-Type", "application/json");
						if(offset > 0)
						{
							super.putQueryParam("offset", String.valueOf(offset));
						}
						
	    				_t.info(my_name, "exporting data. offset value is : "+offset);

						super.execute();
						String data = super.getResponseString();
						_liJsonResponse.add(data);
						
						// Only the literal text "false" in "hasMore" ends paging. Any other value,
						// including a missing field, requests another page.
						if(JsonUtilities.getJsonNode(data).path("hasMore").asText().equals("false"))
						{
							
							if(_deleteExportDefinition)
							{
								clearHttpRequest();
								super.setEndPoint(_baseURL + exportURI);
								super.setHttpMethod("DELETE");
								super.putHeaders("Authorization", authenticationToken);
								super.putHeaders("Content-Type", "application/json");
								_t.info(my_name, "deleting export definition");
								super.execute();
								
								//"HTTP/1.1 204 No Content"
								String deleteStatus = _response.getStatusLine().toString();
								if(!deleteStatus.toLowerCase().contains("no content"))
								{
									throw new Exception("Unable to delete export definition : "+exportURI);
								}
								
								_t.info(my_name, "Export definition successfully deleted : "+exportURI);						
							}
							
							// Returning from inside the loop is the only way execute() completes
							// normally; every other path ends in an exception.
							_stm.transitionTo(myEndState);
							return this;
						}
						offset += PlumbletConstants.ELOQUA_BULK_API_DEFAULT_NO_OF_RECORDS_PER_PAGE;
					}while (true);
				}
				else if(syncStatus.equals("pending") || syncStatus.equals("active"))
				{
					// "pending" and "active" both mean the sync is still running, so the method
					// waits and polls again. Any other status throws at once.
					_t.debug(my_name, "Report not ready yet.Sleeping for 5 sec.");
					Thread.sleep(5 * 1000);
					waitTimeInMilliSeconds += 5 *1000;
				}
				else
				{
					throw new Exception("Invalid report response. : " +syncStatus);
				}
			}
			while (waitTimeInMilliSeconds < PlumbletConstants.ELOQUA_MAX_TIME_CHECK_FOR_REPORT_STATUS_IN_MILLI_SECONDS);
			// Reached when the poll loop exits without a "success" status, so the state stays at
			// NEW_REQUEST.
			throw new Exception("Max time to wait for report is exceeded");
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
			return _liJsonResponse;
		}
		else
		{
			throw new IllegalStateException("Please call execute() before calling this method!");
		}
	}

	@Override
	protected void createRequest() throws Exception
	{
		String uri = Utilities.getHttpUri(_endPoint, _queryParams, true);
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(PlumbletConstants.REST_HTTP_CLIENT_REQUEST_TIMEOUT).build();
		_client = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
		if (_httpMethod.equals("GET"))
		{
			_request = new HttpGet(uri);
		}
		else if (_httpMethod.equals("POST"))
		{
			_request = new HttpPost(uri);
		}
		else if (_httpMethod.equals("PUT"))
		{
			throw new Exception("Currently no PUT request is supported for this API");
		}
		else if (_httpMethod.equals("DELETE"))
		{
			_request = new HttpDelete(uri);
		}
		else
		{
			throw new Exception("Invalid httpMethod.");
		}
		
		if (_headers !=null)
		{
			for (String key : _headers.keySet())
			{
				if (!_request.containsHeader(key))
					_request.addHeader(key, _headers.get(key));
			}
		}
		// Any non-null body is attached by casting to HttpPost. This relies on execute() setting a
		// body only before its POST calls.
		if (_body != null)
		{
			HttpPost post = (HttpPost) _request;
			HttpEntity entity = new ByteArrayEntity(_body.getBytes("UTF-8"));
			post.setEntity(entity);
			_request = post;
		}
		
	}

	@Override
	protected synchronized String getResponseString() throws HttpResponseException, IOException
	{
		// No state check here, unlike the results getter, so execute() can read each intermediate
		// response before the state becomes EXECUTED.
		return super.getResponseString();
	}

	public synchronized EloquaBulkExportTap setBaseURL(String baseURL) {
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST)
		{
			_baseURL = baseURL;
			return this;
		}
		else
		{
			throw new IllegalStateException("Please call newRequest() before calling this method!");
		}
		
	}
}
