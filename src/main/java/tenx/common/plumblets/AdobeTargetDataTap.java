/*
 * Fetches data from the Adobe Target REST API through a request cycle that a state machine
 * enforces. newRequest() resets the object, and the setters then store credentials. execute()
 * validates them, signs a JWT with an RSA private key, trades it at the IMS exchange endpoint for
 * a bearer token, and issues a GET through the base class with that token in the headers. Each
 * response body is appended to a list that getResults() returns once the state is EXECUTED. The
 * endpoint and query parameters live in the base class and must be set after newRequest(), which
 * clears them.
 */
package tenx.common.plumblets;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import tenx.common.utils.Snippets;
import tenx.common.utils.json.JsonUtilities;
import tenx.common.utils.stm.StateTransitionMachine;

public class AdobeTargetDataTap extends BaseRestDataTap {
    private String _organizationId;
    private String _technicalAccountId;
    private String _apiKey;
    private String _pathToPrivateKeyFile;
    private String _clientSecret;
    private String _tenant = null;
    private String _jwtToken = null;
    private String _bearerToken = null;
    /**
     * Holds one response body per successful execute() and is emptied only by newRequest().
     */
    private List<String> _apiJsonResponse;
    /**
     * Every setter checks that this machine is at NEW_REQUEST, so credentials can change only
     * right after newRequest().
     */
    private StateTransitionMachine<SimpleFetchStates> _stm =
            new StateTransitionMachine(ADOBE_TARGET_TAP_TRANSITIONS, new SimpleFetchState());
    private static String IMS_HOST = "ims-na1.adobelogin.com";
    private static String JWT_EXCHANGE_URL = "https://ims-na1.adobelogin.com/ims/exchange/jwt/";
    /**
     * Lifetime of the signed JWT, 86400 seconds being 24 hours.
     */
    private static Long JWT_TOKEN_EXPIRATION_TIME_IN_SECONDS = 86400L;//in seconds

    // allowed transitions between the fetch states
    public final static int[][] ADOBE_TARGET_TAP_TRANSITIONS = {{1, 1, 0}, {0, 1, 1}, {0, 1, 1}};

    //public constructor
    public AdobeTargetDataTap(String appName) {
        super(appName);
        _apiJsonResponse = new ArrayList<>();
    }

    // prepare this object for a new call to the API
    public synchronized AdobeTargetDataTap newRequest() {
        SimpleFetchStates myEndState = SimpleFetchStates.NEW_REQUEST;
        // If the state machine rejects NEW_REQUEST from the current state, throwInvalidTransition
        // is called instead and nothing is reset.
        if (_stm.isValidTransition(myEndState)) {
            //refresh
            _apiJsonResponse.clear();
            _response = null;
            _request = null;
            _client = null;
            _endPoint = null;
            // Clearing the headers drops the Authorization header of the previous execute(), which
            // puts a fresh one back.
            _headers.clear();
            _queryParams.clear();
            _httpMethod = null;
            //prepare for next state
            _stm.transitionTo(myEndState);
        } else {
            _stm.throwInvalidTransition(myEndState);
        }
        return this;
    }

    public synchronized AdobeTargetDataTap setOrganizationId(String orgId)
    {
        // Like the other credential setters, this accepts a value only while the state is
        // NEW_REQUEST, so after execute() a newRequest() call is needed before any credential can
        // change.
        if(_stm.currentState() == SimpleFetchStates.NEW_REQUEST){
            _organizationId = orgId;
            return this;
        }
        else{
            throw new IllegalStateException("Please call newRequest() before calling this method!");
        }
    }

    public synchronized AdobeTargetDataTap setTechnicalAccountId(String technicalAccountId)
    {
        if(_stm.currentState() == SimpleFetchStates.NEW_REQUEST){
            _technicalAccountId = technicalAccountId;
            return this;
        }
        else{
            throw new IllegalStateException("Please call newRequest() before calling this method!");
        }
    }

    public synchronized AdobeTargetDataTap setApiKey(String apiKey)
    {
        if(_stm.currentState() == SimpleFetchStates.NEW_REQUEST){
            _apiKey = apiKey;
            return this;
        }
        else{
            throw new IllegalStateException("Please call newRequest() before calling this method!");
        }
    }

    public synchronized AdobeTargetDataTap setClientSecret(String clientSecret)
    {
        if(_stm.currentState() == SimpleFetchStates.NEW_REQUEST){
            _clientSecret = clientSecret;
            return this;
        }
        else{
            throw new IllegalStateException("Please call newRequest() before calling this method!");
        }
    }

    public synchronized AdobeTargetDataTap setPathToPrivateKeyFile(String pathToPrivateKeyFile)
    {
        if(_stm.currentState() == SimpleFetchStates.NEW_REQUEST){
            _pathToPrivateKeyFile = pathToPrivateKeyFile;
            return this;
        }
        else{
            throw new IllegalStateException("Please call newRequest() before calling this method!");
        }
    }

    /**
     * In the shown code the tenant is only checked for presence in validate() and is not used to
     * build the request.
     */
    public synchronized AdobeTargetDataTap setTenant(String tenantName)
    {
        if(_stm.currentState() == SimpleFetchStates.NEW_REQUEST){
            _tenant = tenantName;
            return this;
        }
        else{
            throw new IllegalStateException("Please call newRequest() before calling this method!");
        }
    }

    private void generateJWTToken() throws Exception {
        final String my_name = "generateJWTToken";
        try{
            //build jwt token using org id, technical account id, expiry, audience and metascopes, signed with the private key
            Date date = new Date();
            long t = date.getTime();
            // The lifetime is in seconds and the time in milliseconds, so it is multiplied by 1000.
            Date expirationTime = new Date(t + (JWT_TOKEN_EXPIRATION_TIME_IN_SECONDS * 1000));
            // Example: with t = 1,000,000,000,000 ms the expiry is 1,000,086,400,000 ms, stored in
            // the exp claim as 1,000,086,400 seconds.
            long unixexpirationTime = expirationTime.getTime()/1000;//converting milliseconds to seconds
            String metascopes[] = {"ent_marketing_sdk"};
            //getting private key
            byte[] privateKeyFileContent = Files.readAllBytes(Paths.get(_pathToPrivateKeyFile));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            KeySpec ks = new PKCS8EncodedKeySpec(privateKeyFileContent);
            RSAPrivateKey privateKey = (RSAPrivateKey)keyFactory.generatePrivate(ks);
            //map all of the required jwtclaims and jwt token using those claims
            Map<String, Object> jwtClaims = new HashMap<>();
            jwtClaims.put("iss", _organizationId);
            jwtClaims.put("sub", _technicalAccountId);
            jwtClaims.put("exp", unixexpirationTime); // Unix timestamp
            // The audience is the IMS client URL ending in the API key, and each metascope becomes
            // its own claim with the value true.
            jwtClaims.put("aud", "https://" + IMS_HOST + "/c/" + _apiKey);
            for (String metascope : metascopes) {
                jwtClaims.put("https://" + IMS_HOST + "/s/" + metascope, Boolean.TRUE);
            }
            // Signs with RS256 and keeps the compact token for the exchange step that follows it
            // in execute().
            _jwtToken = Jwts.builder().setClaims(jwtClaims).signWith(SignatureAlgorithm.RS256, privateKey).compact();
        }catch(Exception e){
            // Logging and rethrowing stops execute() before any token exchange is attempted.
            _t.error(my_name, e);
            throw e;
        }
    }

    private void exchangeJWTTokenForBearerToken() throws Exception{
        final String my_name = "exchangeJWTTokenForBearerToken";
        try {
            //create http post request
            HttpPost _tokenExchangeRequest = new HttpPost(JWT_EXCHANGE_URL);
            //set required headers for the http req
            _tokenExchangeRequest.addHeader("Cache-Control", "no-cache");
            _tokenExchangeRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
            //add required name value pairs
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("client_id", _apiKey));
            nameValuePairs.add(new BasicNameValuePair("client_secret", _clientSecret));
            nameValuePairs.add(new BasicNameValuePair("jwt_token", _jwtToken));
            _tokenExchangeRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            //set connection timeout, build client and execute request
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(PlumbletConstants.REST_HTTP_CLIENT_REQUEST_TIMEOUT).build();
            // This local client is separate from the _client field that createRequest() builds for
            // the data call.
            HttpClient _client = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
            HttpResponse response = _client.execute(_tokenExchangeRequest);
            if(response.getEntity().getContent() != null){
                final String responseBody = EntityUtils.toString(response.getEntity());
                // If access_token is absent, path() yields a missing node whose text is empty,
                // which the following check rejects.
                String accessToken = JsonUtilities.getJsonNode(responseBody).path("access_token").asText();
                Snippets.ThrowIfNullOrEmptyString(accessToken, "Err! API did not return ACCESS TOKEN! Error while trying to exchange JWT TOKEN for BEARER TOKEN.");
                _bearerToken = accessToken;
            }
            else{
                // In this branch only an error is logged and _bearerToken keeps whatever value it
                // already had.
                _t.error(my_name, "Unable to capture BEARER TOKEN! Error while trying to exchange JWT TOKEN for BEARER TOKEN.");
            }
        }catch (Exception e){
            _t.error(my_name, e);
            throw e;
        }
    }

    @Override
    protected void validate()
    {
        // Runs first in execute(), before any file read or network call; _endPoint belongs to the
        // base class and is null after newRequest() until it is set again.
        Snippets.ThrowIfNullOrEmptyString(_organizationId, "Organization ID cannot be NULL or EMPTY!");
        Snippets.ThrowIfNullOrEmptyString(_technicalAccountId, "Technical Account ID cannot be NULL or EMPTY!");
        Snippets.ThrowIfNullOrEmptyString(_apiKey, "API Key cannot be NULL or EMPTY!");
        Snippets.ThrowIfNullOrEmptyString(_pathToPrivateKeyFile, "Key File Location cannot be NULL or EMPTY!");
        Snippets.ThrowIfNullOrEmptyString(_clientSecret, "Client Secret cannot be NULL or EMPTY!");
        Snippets.ThrowIfNullOrEmptyString(_tenant, "Tenant Name cannot be NULL or EMPTY!");
        Snippets.ThrowIfNullOrEmptyString(_endPoint, "Endpoint cannot be NULL or EMPTY!");
    }

    @Override
    protected void createRequest() throws Exception {
        // Builds the full URI from the endpoint and the query parameters held in the base class.
        final String uri = Utilities.getHttpUri(_endPoint, _queryParams, true);
        //set connection timeout
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(PlumbletConstants.REST_HTTP_CLIENT_REQUEST_TIMEOUT).build();
        _client = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
        _request = new HttpGet(uri);

        if (_headers != null) {
            // Copies the base-class headers, including the Authorization header that execute()
            // stored there, onto the GET, adding no name that the request already carries.
            for (String key : _headers.keySet()) {
                if (!_request.containsHeader(key))
                    _request.addHeader(key, _headers.get(key));
            }
        }
    }

    @Override
    public synchronized BaseRestDataTap execute() throws Exception {
        final String my_name = "execute";
        SimpleFetchStates myEndState = SimpleFetchStates.EXECUTED;
        // When EXECUTED is not a valid transition from the current state, nothing runs and the
        // object is returned as it is.
        if (_stm.isValidTransition(myEndState)) {
            // Order matters: the JWT must exist before it can be exchanged, and the bearer token
            // must exist before it is placed in the Authorization header below.
            validate();
            generateJWTToken();

            exchangeJWTTokenForBearerToken();

            // building endpoint
            String requestedEndPoint = _endPoint;
            _t.debug(my_name, "Requested Endpoint is " + requestedEndPoint);
            super.setEndPoint(requestedEndPoint);

            // setting http method
            super.setHttpMethod("GET");

            // setting request headers, including the bearer token
            super.putHeaders("Authorization", "Bearer " + _bearerToken);
            super.putHeaders("Cache-Control", "no-cache");
            super.putHeaders("Content-Type", "application/vnd.adobe.target.v1+json");
            super.putHeaders("x-api-key", _apiKey);

            _t.debug("execute", "Trying to fetch data from Adobe Target API");
            _t.debug("execute", _endPoint);

            //actual execution of API call
            super.execute();

            // storing report data in _apiJsonResponse
            String reportData = super.getResponseString();
            _apiJsonResponse.add(reportData);

            // The state moves to EXECUTED only after the response is stored, so an exception
            // anywhere above leaves the state unchanged.
            _stm.transitionTo(myEndState);
        }
        return this;
    }

    /**
     * Returns the internal list itself rather than a copy, so a later newRequest() empties the
     * list the caller holds.
     */
    public synchronized List<String> getResults() throws Exception {
        if(_stm.currentState() == SimpleFetchStates.EXECUTED){
            return _apiJsonResponse;
        }
        else {
            throw new IllegalStateException("Please call execute() before calling this method!");
        }
    }
}
