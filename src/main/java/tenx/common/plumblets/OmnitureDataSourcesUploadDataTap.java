/*
 * Uploads a JSON body to a remote HTTP endpoint as the method named in CALLMETHOD, and
 * authenticates with a WSSE UsernameToken header built from a random nonce, a timestamp and the
 * password. A StateTransitionMachine enforces the call order. newRequest() clears all request
 * fields and enters NEW_REQUEST, and the setters only work in that state. execute() validates the
 * fields, sends the body and stores the reply text, and getResponseBoolean() reads that reply only
 * after EXECUTED. Every public method is synchronized, so the fields one request builds up are
 * shared safely across its call sequence.
 */
package tenx.common.plumblets;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.HttpResponseException;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.common.utils.stm.StateTransitionMachine;

public class OmnitureDataSourcesUploadDataTap {

	private String _appName, _username, _password, _endPoint, _sourceJSON, _response;
	private Tracer _t;
	private StateTransitionMachine<SimpleFetchStates> _stm;

	public OmnitureDataSourcesUploadDataTap(String appName) {
		super();
		
		// Fields start empty here but newRequest() sets them to null; either way, a setter left
		// uncalled makes validate() throw.
		_username = "";
		_password = "";
		_endPoint = "";
		_sourceJSON = "";
		
		Snippets.ThrowIfNullOrEmptyString(appName, "'appName' cannot be null or empty!");
		_appName = appName;
		
		// The machine is built once per instance and holds the single state that every public
		// method checks before acting.
		_stm = new StateTransitionMachine<SimpleFetchStates>(OMNITURE_TAP_TRANSITIONS, new SimpleFetchState());
		_t = new Tracer(_appName, "OmnitureDataSourcesUploadDataTap");
		
	}
	

	// Allowed state transitions for the request state machine
	public static final int[][] OMNITURE_TAP_TRANSITIONS = 
    	{
			{             1,      1,           0},
			{             0,      1,           1},
			{             0,      1,           1},
	};
	
	//API constants needed for builder
	private static final String CALLMETHOD = "DataSources.UploadData";
	
	/**
	 * Wipes the previous credentials, body and response so nothing carries over from an earlier
	 * request. If the table forbids entering NEW_REQUEST from the current state, it throws through
	 * throwInvalidTransition instead.
	 */
	public synchronized OmnitureDataSourcesUploadDataTap newRequest() {
		final SimpleFetchStates myEndState = SimpleFetchStates.NEW_REQUEST;
		if (_stm.isValidTransition(myEndState)) {
			_username = null;
			_password = null;
			_sourceJSON = null;
			_endPoint = null;
			_response = null;
			_stm.transitionTo(myEndState);
		} else {
			_stm.throwInvalidTransition(myEndState);
		}
		
		return this;
	}

	/**
	 * The setters compare against NEW_REQUEST directly rather than consulting the table, so each
	 * may be called repeatedly before execute(). A null or empty value is accepted here and is
	 * only rejected later by validate().
	 */
	public synchronized OmnitureDataSourcesUploadDataTap setUsername(String username) {
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST) {
			_username = username;
		} else {
			throw new IllegalStateException("Please call newRequest() before calling this method!");
		}
		
		return this;
	}
	
	public synchronized OmnitureDataSourcesUploadDataTap setPassword(String password) {
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST) {
			_password = password;
		} else {
			throw new IllegalStateException("Please call newRequest() before calling this method!");
		}
		
		return this;
	}
	
	public synchronized OmnitureDataSourcesUploadDataTap setEndPoint(String endPoint) {
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST) {
			_endPoint = endPoint;
		} else {
			throw new IllegalStateException("Please call newRequest() before calling this method!");
		}
		
		return this;
	}
	
	public synchronized OmnitureDataSourcesUploadDataTap setSourceData(String sourceJsonData) {
		if (_stm.currentState() == SimpleFetchStates.NEW_REQUEST) {
			_sourceJSON = sourceJsonData;
		} else {
			throw new IllegalStateException("Please call newRequest() before calling this method!");
		}
		
		return this;
	}

	/**
	 * Runs inside execute() before any connection is opened, so a missing field fails without
	 * network traffic.
	 */
	protected void validate() {
		Snippets.ThrowIfNullOrEmptyString(_username, "username cannot be NULL or EMPTY!");
		Snippets.ThrowIfNullOrEmptyString(_password, "password cannot be NULL or EMPTY!");
		Snippets.ThrowIfNullOrEmptyString(_endPoint, "endPoint cannot be NULL or EMPTY!");
		Snippets.ThrowIfNullOrEmptyString(_sourceJSON, "body cannot be NULL or EMPTY!");
	}	
	
	/**
	 * PasswordDigest is Base64(SHA-1(nonce bytes + created text + password bytes)); the same nonce
	 * is also sent Base64-encoded and created as plain text, letting the server recompute the
	 * digest. For example, the 20-byte nonce and the 20-byte SHA-1 result each encode to 28 Base64
	 * characters.
	 */
	private String generateHeaders() throws IOException {
		final StringBuffer wsseHeader = new StringBuffer();
		
		try {
			final SecureRandom rand = new SecureRandom();
			final Base64 b64 = new Base64();
			final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
			
			final String created = dateFormatter.format(new Date());
			final ByteArrayOutputStream digest = new ByteArrayOutputStream(40);
			final byte[] nonce = new byte[20];
			rand.nextBytes(nonce);
			
			digest.write(nonce); // Nonce
			digest.write(created.getBytes()); // + Created
			digest.write(_password.getBytes()); // + Password
			
			wsseHeader.append("UsernameToken Username=\"").append(_username);
					
			wsseHeader.append("\", PasswordDigest=\"");
			
			wsseHeader.append(b64.encodeToString(toSHA1(digest.toByteArray())).trim());
			wsseHeader.append("\", Nonce=\"");
			wsseHeader.append(b64.encodeToString(nonce).trim());
			wsseHeader.append("\", Created=\"");
			wsseHeader.append(created);
			wsseHeader.append("\"");;
		} catch(IOException e) {
			throw e;
		}
		
		return wsseHeader.toString();
	}	

	/**
	 * Returns true only when the whole reply text is exactly "true"; any other text, including
	 * "TRUE", gives false.
	 */
	public synchronized Boolean getResponseBoolean() throws HttpResponseException, IOException {
		if (_stm.currentState() == SimpleFetchStates.EXECUTED) {
			return _response.contentEquals("true");
		} else {
			throw new IllegalStateException("Please call execute() before calling this method!");
		}
	}

	
	public synchronized OmnitureDataSourcesUploadDataTap execute() throws Exception {
		final String my_name = "execute";
		final SimpleFetchStates myEndState = SimpleFetchStates.EXECUTED;
		StringBuffer sBuffer;
		
		if (_stm.isValidTransition(myEndState)) {
			validate();
			
			_t.info(my_name, "Executing request");
	
			// The method name travels as a query string appended to the endpoint text.
			URL url = new URL(_endPoint+"?method=" + CALLMETHOD);
			URLConnection connection = url.openConnection();
			
			// Add the header
			connection.addRequestProperty("X-WSSE", generateHeaders());
			
			// Enabling output lets the JSON body be written; on an HTTP connection this makes the
			// request a POST.
			connection.setDoOutput(true);
			
			// We are sending JSON 
			byte[] outputBytes = _sourceJSON.getBytes("UTF-8");			
			
			OutputStream os = connection.getOutputStream();
			os.write(outputBytes);			
			
			// Fetching the input stream completes the request and waits for the reply. If this
			// throws, the transition below is never reached and the state stays where it was.
			InputStream in = connection.getInputStream();
			BufferedReader res = new BufferedReader(new InputStreamReader(in, "UTF-8"));
	
			String inputLine;
	
			sBuffer = new StringBuffer();
			
			// readLine drops line terminators, so a multi-line reply is stored joined without
			// separators.
			while ((inputLine = res.readLine()) != null)
				sBuffer.append(inputLine);
			res.close();
			
			_response = sBuffer.toString();
			// The state moves to EXECUTED only after the reply has been fully read and stored.
			_stm.transitionTo(myEndState);
		} else {
			_stm.throwInvalidTransition(myEndState);
		}

		
		return this;
	}	
	
	/** SHA1 - Step-2 of UsernameToken digest.
	 * Calculate the SHA-1 hash of the given bytes.
	 *
	 * @param convertme The bytes to be hashed.
	 * @return The hashed byte array.
	 */
	private byte[] toSHA1(byte[] convertme) {
		MessageDigest md = null;

	    try {
	        md = MessageDigest.getInstance("SHA-1");
	    } catch(NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return md.digest(convertme);
	}	
}
