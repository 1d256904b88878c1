/*
 * Holds the parts of an outgoing HTTP call (method, end point, headers, query parameters, body),
 * which callers fill through chained setters, and runs the call in execute(). A subclass supplies
 * validate(), which checks the filled parts, and createRequest(), which must build _client and
 * _request from them. execute() calls these two in that order and then stores the reply in
 * _response for getResponseString() to read. The header and query maps are created once and kept
 * for the object's life, so setters change their contents rather than replace them.
 */
package tenx.common.plumblets;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

public abstract class BaseRestDataTap
{
    private String _appName;

    protected Tracer _t;
    
    protected HttpResponse _response;
    protected HttpUriRequest _request;
    protected HttpClient _client;

    protected String _endPoint;
    protected Map<String,String> _headers;
    protected Map<String,String> _queryParams;
    protected String _httpMethod;
    protected String _body;
    
    public BaseRestDataTap(String appName)
    {
        Snippets.ThrowIfNullOrEmptyString(appName, "appName should not be null or empty!");
        
        _appName = appName;
        
        _t = new Tracer(_appName, "BaseRestDataTap");
        
        _headers = new HashMap<String,String>();
        _queryParams = new HashMap<String,String>();
    }
    
    protected abstract void validate();
    
    protected abstract void createRequest() throws Exception; 
    
    protected String getResponseString() throws HttpResponseException, IOException
    {
        // BasicResponseHandler returns the entity body as a string and throws
        // HttpResponseException for a status of 300 or more, so this must follow a successful
        // execute().
        return new BasicResponseHandler().handleResponse(_response);
    }
    
    public synchronized BaseRestDataTap execute() throws Exception
    {
        String my_name = "execute";
        
        validate();
        
        createRequest();
        
        // Only the network call is inside the try, so failures in validate() or createRequest()
        // propagate without being logged here.
        try
        {
            _t.info(my_name, "Making a REST call...");
            
            _response = _client.execute(_request);
            
            return this;
        }
        catch(Exception e)
        {
            _t.error("Exception in execute method",e);
            throw e;
        }
    }
    
    public BaseRestDataTap setHttpMethod(String httpMethod)
    {
        _httpMethod = httpMethod;
        return this;
    }
    
    public BaseRestDataTap setBody(String body)
    {
        _body = body;
        return this;
    }
    
    public BaseRestDataTap setEndPoint(String endPoint)
    {
        _endPoint = endPoint;
        return this;
    }
    
    public BaseRestDataTap setHeaders(Map<String,String> headers)
    {
        Snippets.ThrowIfNull(headers, "'headers' cannot be null!");
        // Replaces the whole header map, whereas putQueryParams and putHeaders merge into what is
        // there, overwriting equal keys.
        _headers.clear();
        _headers.putAll(headers);
        return this;
    }
    
    public BaseRestDataTap putQueryParams(Map<String,String> queryParams)
    {
        Snippets.ThrowIfNull(queryParams, "'queryParams' cannot be null!");
        _queryParams.putAll(queryParams);
        return this;
    }
    
    public BaseRestDataTap putQueryParam(String key, String value)
    {
        Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
        // A null value is accepted; only the key is checked.
        _queryParams.put(key, value);
        return this;
    }
    
    public BaseRestDataTap putHeaders(String key,String value)
    {
        _headers.put(key, value);
        return this;
    }
}
