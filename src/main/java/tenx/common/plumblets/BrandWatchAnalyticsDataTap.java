/*
 * Fetches JSON from a REST end point with GET requests, can walk through numbered pages, and keeps
 * each page's body as a string for getResults(). Its own state machine gates the calls:
 * newRequest() clears everything and enters NEW_REQUEST, the setters work only in that state, and
 * execute() moves to EXECUTED, which getResults() requires. execute() calls the base class's
 * execute() once per page. Each of those calls rebuilds the client and request from the current
 * query parameters, so changing the page parameter between calls is what selects the next page.
 */
package tenx.common.plumblets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClientBuilder;

import tenx.common.utils.Snippets;
import tenx.common.utils.stm.StateTransitionMachine;

public class BrandWatchAnalyticsDataTap extends BaseRestDataTap
{
    
    private String _accessToken;
    /**
     * When true, execute() adds page and pageSize query parameters and requests further pages
     * after the first.
     */
    private boolean _isPagination;
    /**
     * Holds one response body per request made by execute(), in request order; newRequest() clears
     * this same list, so a list taken earlier from getResults() is emptied too.
     */
    private List<String> _liJsonResponse;
    public BrandWatchAnalyticsDataTap(String appName)
    {
        super(appName);
        _isPagination = false;
        _liJsonResponse = new ArrayList<String>();
    }

    @Override
    protected void validate() {
        Snippets.ThrowIfNullOrEmptyString(_httpMethod, "httpMethod cannot be null or empty");
        Snippets.ThrowIfNullOrEmptyString(_accessToken, "accessToken cannot be null or empty");
        Snippets.ThrowIfNullOrEmptyString(_endPoint, "endPoint cannot be null or empty");
    }



    public synchronized BrandWatchAnalyticsDataTap setAccessToken(String accessToken) {
        if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST) {
            _accessToken = accessToken;
            return this;
        }
        throw new IllegalStateException("Please call newRequest() before calling this method!");
    }
    
    public synchronized BrandWatchAnalyticsDataTap setPaging(boolean _isPagination) {
        if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST) {
            this._isPagination = _isPagination;
            return this;
        }
        throw new IllegalStateException("Please call newRequest() before calling this method!");
    }
    
    @Override
    protected synchronized String getResponseString() throws HttpResponseException, IOException
    {
        if (_stm.currentState() == SimpleFetchStates.EXECUTED) {
            return super.getResponseString();
        }
        throw new IllegalStateException("Please call execute() before calling this method!");
    }

    /**
     * Each setter override below passes through to the base setter only in NEW_REQUEST and throws
     * otherwise; setBody is not overridden and has no such check.
     */
    @Override
    public synchronized BaseRestDataTap setHttpMethod(String httpMethod)
    {
        if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST) {
            return super.setHttpMethod(httpMethod);
        }
        throw new IllegalStateException("Please call newRequest() before calling this method!");
    }
    
    @Override
    public synchronized BaseRestDataTap setEndPoint(String endPoint)
    {
        if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST) {
            return super.setEndPoint(endPoint);
        }
        throw new IllegalStateException("Please call newRequest() before calling this method!");
    }
    
    @Override
    public synchronized BaseRestDataTap setHeaders(Map<String,String> headers)
    {
        if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST) {
            return super.setHeaders(headers);
        }
        throw new IllegalStateException("Please call newRequest() before calling this method!");
    }
    
    @Override
    public synchronized BaseRestDataTap putQueryParams(Map<String,String> queryParams)
    {
        if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST) {
            return super.putQueryParams(queryParams);
        }
        throw new IllegalStateException("Please call newRequest() before calling this method!");
    }
    
    @Override
    public synchronized BaseRestDataTap putQueryParam(String key, String value)
    {
        if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST) {
            return super.putQueryParam(key,value);
        }
        throw new IllegalStateException("Please call newRequest() before calling this method!");
    }
    
    @Override
    public synchronized BaseRestDataTap putHeaders(String key,String value)
    {
        if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST) {
            return super.putHeaders(key,value);
        }
        throw new IllegalStateException("Please call newRequest() before calling this method!");
    }
    
    
    @Override
    public synchronized BaseRestDataTap execute() throws Exception
    {
        final String my_name = "execute";
        SimpleFetchStates myEndState = SimpleFetchStates.EXECUTED;
        // validate() runs here and again inside every super.execute(), since the base execute()
        // begins with it.
        if (_stm.isValidTransition(myEndState))
        {
            validate();
            // The token travels as a query parameter in the shared map, which is why newRequest()
            // must clear that map to drop it.
            super.putQueryParam("access_token", _accessToken);
            int page = 0;
            int pageSize=PlumbletConstants.BRAND_WATCH_DEFAULT_NO_OF_RECORDS_PER_PAGE;
            if(_isPagination)
            {
                // Pages are numbered from 0: the first call asks for page 0, and the loop below
                // reuses the same map, overwriting only page.
                super.putQueryParam("page", Integer.toString(page));
                super.putQueryParam("pageSize", Integer.toString(pageSize));
            }
            _t.info(my_name, "Executing request first time");
            super.execute();
            // Calls the base getResponseString() directly because this class's override throws
            // until the state is EXECUTED, and that state is set only after all pages are read.
            String responseString = super.getResponseString();
            _liJsonResponse.add(responseString);
            if(_isPagination)
            {
                int noOfPages = 0;
                noOfPages = getPageCount(responseString);
                for (page = 1; page <= noOfPages; page++) {
                    super.putQueryParam("page", String.valueOf(page));
                    _t.info(my_name, "Looping through paging. Page : " + Integer.toString(page));
                    super.execute();
                    // Reads the body with the handler directly for the same reason: the overridden
                    // getResponseString() would throw before the transition.
                    responseString = new BasicResponseHandler().handleResponse(_response);
                    _liJsonResponse.add(responseString);
                }
            }
            // If any request throws first, the state stays as it was and _liJsonResponse keeps the
            // pages read so far.
            _stm.transitionTo(myEndState);
        }
        else
        {
            _stm.throwInvalidTransition(myEndState);
        }
        return this;
    }
    
    private int getPageCount(String responseString) throws Exception
    {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode actualObj = mapper.readTree(responseString);
        // path() returns a missing node rather than null when resultsTotal is absent, and asInt()
        // on it gives 0, so no further pages are fetched.
        JsonNode totalResults = actualObj.path("resultsTotal");
        // With resultsTotal 250 and a page size of 100, this gives 2, so execute() fetches pages 1
        // and 2 after page 0, three responses in all.
        int noOfPages = (int) Math.ceil(totalResults.asInt()/PlumbletConstants.BRAND_WATCH_DEFAULT_NO_OF_RECORDS_PER_PAGE);
        return noOfPages;
    }
    
    
    /**
     * Returns the live list held by this object, not a copy.
     */
    public synchronized List<String> getResults() throws Exception
    {
        if (_stm.currentState() == SimpleFetchStates.EXECUTED) {
            return _liJsonResponse;
        }
        throw new IllegalStateException("Please call execute() before calling this method!");
    }

    @Override
    protected void createRequest() throws Exception
    {
        // A new client is built on every call, with only the connect timeout configured.
        String uri = Utilities.getHttpUri(_endPoint, _queryParams, true);
        RequestConfig requestConfig = RequestConfig.custom()
                                        .setConnectTimeout(PlumbletConstants.REST_HTTP_CLIENT_REQUEST_TIMEOUT)
                                        .build();
        _client = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
        if(_httpMethod.equals("GET"))
        {
            _request = new HttpGet(uri);
            if(_headers != null)
            {
                for(String key : _headers.keySet())
                {
                    if(!_request.containsHeader(key))
                    {
                        _request.addHeader(key, _headers.get(key));
                    }
                }               
            }
        }
        else if(_httpMethod.equals("POST"))
        {
            throw new Exception("Currently no POST request is supported for this API");
        }
        else if(_httpMethod.equals("PUT"))
        {
            throw new Exception("Currently no PUT request is supported for this API");
        }
        else if(_httpMethod.equals("DELETE"))
        {
            throw new Exception("Currently no DELETE request is supported for this API");
        }
        else
        {
            throw new Exception("Invalid httpMethod.");
        }  
    }

    
    /**
     * Each row, labelled by its source state, marks with 1 every destination the state machine
     * accepts from that state.
     */
    public static final int BRANDWATCH_PIPE_TRANSITIONS[][] =
    {
        { 1 ,          1,                  0  },       // from NEW_REQUEST
        { 0,           1,                  1  },       // from REQUEST_SET
        { 0,           1,                  1  },       // from EXECUTED
    };
    
    /**
     * This private field is separate from the _stm field declared in BaseDBDataPipe, and it is set
     * after the base constructor returns, before the constructor body here runs.
     */
    private StateTransitionMachine<SimpleFetchStates> _stm = new StateTransitionMachine<SimpleFetchStates>(
            BrandWatchAnalyticsDataTap.BRANDWATCH_PIPE_TRANSITIONS, new SimpleFetchState());
    
    /**
     * Resets the token, paging flag, collected responses and every request part, then enters
     * NEW_REQUEST, the only state in which the setters accept values.
     */
    public synchronized BrandWatchAnalyticsDataTap newRequest()
    {
        SimpleFetchStates myEndState = SimpleFetchStates.NEW_REQUEST;
        if (_stm.isValidTransition(myEndState))
        {
            _accessToken = null;
            _isPagination = false;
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

}
