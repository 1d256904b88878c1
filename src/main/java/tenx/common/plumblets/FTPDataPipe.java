package tenx.common.plumblets;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

/**
 * Fluent client over Commons VFS for FTP and SFTP. Call order is newConnection, then the setters,
 * then prepare, then any transfer. Every public method is synchronized, so one instance runs one
 * operation at a time.
 */
public class FTPDataPipe
{
	// Variables
	public static final String SUPPORTED_PROTOCOLS = "FTP|SFTP";
	private static final char[] USER_INFO_RESERVED = { ':', '@', '/', '?' };
	private final String _appName;
	private final String _className = "FTPDataPipe";
	private Tracer _t;
	private String _host;
	private String _user;
	private String _password;
	private String _protocol;
	private int _port;
	private int _connectionTimeout;
	private StandardFileSystemManager _fileManager;
	private String _uri;
	private FileSystemOptions _options;
	private boolean _newConn 	 = false;
	private boolean _prepared 	 = false;

	/**
	 * Accepts an application name to be used in tracing/error log.
	 * A new instance (not a copy) of Tracer object gets created to work with 
	 * methods inside this class.
	 * @param appName
	 */
	public FTPDataPipe(String appName)
	{
		Snippets.ThrowIfNullOrEmptyString(appName, "appName should not be null or empty!");
		_appName = appName;
		_t = new Tracer (_appName, _className);
	}

	/**
	 * Closes any previous state, creates a new file system manager and resets
	 * all connection settings.
	 * This method should always be called first when using this class, 
	 * any number of times in the lifecycle.
	 * @return a connection instance for fluent methods
	 * @throws Exception
	 */
	public synchronized FTPDataPipe newConnection() throws Exception
	{
		// Releases any previous manager and clears both state flags before starting again.
		close();

		_fileManager = new StandardFileSystemManager();
		// The manager must be initialised before any resolveFile call.
		_fileManager.init();
		_host = null;
		_user = null;
		_password = null;
		_protocol = null;
		// A non-positive port is left out of the URI, so the protocol's default port is used.
		_port = -1;
		// 3 mins, the same default that setConnectionTimeout uses, unless that is called.
		_connectionTimeout = PlumbletConstants.FTP_TIMEOUT_MILLISECONDS;
		_uri = null;
		_options = new FileSystemOptions();
		_newConn 	 = true;
		_prepared	 = false;
		return this;
	}

	/**
	 * Guards the setters and prepare. They are valid only after newConnection.
	 */
	private void throwIfNotInNewConnection()
	{
		if (!_newConn){
			throw new IllegalStateException("Please call newConnection() before calling this method!");
		}
	}

	/**
	 * Once prepare has run, the settings are frozen. Changing them requires a new newConnection.
	 */
	private void throwIfPrepared()
	{
		if (_prepared){
			throw new IllegalStateException("Cannot call this method in prepared state. "
					+ "Please call newConnection() first!");
		}
	}

	/**
	 * Guards every transfer and listing. These need the URI and options that prepare builds.
	 */
	private void throwIfNotPrepared()
	{
		if (!_prepared){
			throw new IllegalStateException("Please call prepare() before calling this method!");
		}
	}

	/**
	 * Sets host/ip address of the server. Should be the hostname or the IP address 
	 * of the SFTP/FTP server.
	 * @param host
	 * @return
	 */
	public synchronized FTPDataPipe setHost(String host)
	{
		throwIfNotInNewConnection();
		throwIfPrepared();

		Snippets.ThrowIfNullOrEmptyString(host, "host cannot be null or empty!");
		_host = host;
		return this;
	}

	/**
	 * Sets username to be used for authentication. 
	 * Could be a username that you used to log in to the FTP server.
	 * @param username
	 * @return
	 */
	public synchronized FTPDataPipe setUser(String username)
	{
		throwIfNotInNewConnection();
		throwIfPrepared();

		Snippets.ThrowIfNullOrEmptyString(username, "username cannot be null or empty!");
		_user = username;
		return this;
	}

	/**
	 * Sets password to be used for authentication matching the user.
	 * @param password
	 * @return
	 */
	public synchronized FTPDataPipe setPassword(String password)
	{
		throwIfNotInNewConnection();
		throwIfPrepared();

		Snippets.ThrowIfNullOrEmptyString(password, "password cannot be null or empty!");
		_password = password;
		return this;
	}

	/**
	 * Optional function/option.
	 * Sets the port to connect to.
	 * If port is not provided or not positive, no port is put in the URI.
	 * If multiple calls are made, only the last value set will be used.
	 * @param port
	 * @return
	 */
	public synchronized FTPDataPipe setPort(int port)
	{
		throwIfNotInNewConnection();
		throwIfPrepared();

		if (port > 0){
			_port = port;
		} else {
			_port = -1;
		}
		return this;
	}

	/**
	 * Optional function/option.
	 * Sets the connection timeout for time-out during connection.
	 * If a non-positive value is given, 3 mins or 180,000 ms is used.
	 * If multiple calls are made, only the last value set will be used.
	 * @param milliseconds
	 * @return
	 */
	public synchronized FTPDataPipe setConnectionTimeout(int milliseconds)
	{
		throwIfNotInNewConnection();
		throwIfPrepared();

		if (milliseconds > 0){
			_connectionTimeout = milliseconds;
		} else {
			_connectionTimeout = PlumbletConstants.FTP_TIMEOUT_MILLISECONDS;
		}
		return this;
	}

	/**
	 * Set the protocol to be used for file-transfer.
	 * Acceptable values: FTP, SFTP
	 * @param protocol
	 * @return
	 */
	public synchronized FTPDataPipe setProtocol(String protocol)
	{
		throwIfNotInNewConnection();
		throwIfPrepared();

		Snippets.ThrowIfNull(protocol, "protocol cannot be null!");
		// Pattern.matches must match the whole string and is case-sensitive. Only "FTP" or "SFTP"
		// pass, so "ftp" or "SFTPX" are rejected.
		if (Pattern.matches(SUPPORTED_PROTOCOLS, protocol))
			_protocol = protocol;
		else
			throw new IllegalArgumentException("Invalid protocol '" + protocol + "'!!");

		return this;
	}

	private void setUri()
	{
		// Reserved characters in the user name or password are %-escaped, so they can't end the user info.
		_uri = UriParser.encode(_user, USER_INFO_RESERVED) + ":" + UriParser.encode(_password, USER_INFO_RESERVED) + "@" + _host;
		if (_port>0){
			_uri = _uri + ":" + _port;
		}
		// _protocol cannot be null here, because prepare checks it before calling this method.
		switch (_protocol)
		{
		case "FTP":
			_uri = "ftp://" + _uri;
			break;

		case "SFTP":
			_uri = "sftp://" + _uri;
			break;

		default:
			throw new IllegalArgumentException("Unsupported protocol encountered!! protocol="+_protocol);
		}
	}

	private void setFileSystemOptions() throws Exception
	{
		switch (_protocol)
		{
		case "FTP":
			// Remote paths are resolved relative to the login user's home directory, not the
			// server root.
			FtpFileSystemConfigBuilder.getInstance()
			.setUserDirIsRoot(_options, true);
			FtpFileSystemConfigBuilder.getInstance().setConnectTimeout(_options, _connectionTimeout);
			// Passive mode makes the client open the data connection.
			FtpFileSystemConfigBuilder.getInstance().setPassiveMode(_options, true);
			break;

		case "SFTP":
			SftpFileSystemConfigBuilder.getInstance()
			.setStrictHostKeyChecking(_options, "yes");
			SftpFileSystemConfigBuilder.getInstance()
			.setUserDirIsRoot(_options, true);
			SftpFileSystemConfigBuilder.getInstance().setSessionTimeout(_options, Duration.ofMillis(_connectionTimeout));
			break;

		default:
			throw new IllegalArgumentException("Unsupported protocol encountered!! protocol="+_protocol);
		}
	}

	/**
	 * Validates the settings and builds the URI and file system options. Ready-to-use afterwards!!
	 * @return a prepared instance for fluent interface
	 * @throws Exception
	 */
	public synchronized FTPDataPipe prepare() throws Exception
	{
		throwIfNotInNewConnection();
		throwIfPrepared();

		//make sure all needed values are set properly.
		Snippets.ThrowIfNullOrEmptyString(_host, "host needs to be set to a valid value!");
		Snippets.ThrowIfNullOrEmptyString(_user, "user needs to be set to a valid value!");
		Snippets.ThrowIfNullOrEmptyString(_password, "password needs to be set to a valid value!");
		Snippets.ThrowIfNullOrEmptyString(_protocol, "protocol needs to be set to a valid value!");

		//set the URI and props
		setUri();
		setFileSystemOptions();
		// Set only after both builders succeed. If prepare throws, the instance stays unprepared.
		_prepared = true;
		return this;
	}

	/**
	 * Uploads a file from input source to an SFTP server.
	 * Always success path - throws exceptions in case of errors.
	 * @param srcFullPath
	 * @param destFullPath
	 * @param overwrite
	 * @throws Exception
	 */
	public synchronized void uploadFile(String srcFullPath, String destFullPath, boolean overwrite) throws Exception
	{
		String my_name = "uploadFile";

		throwIfNotPrepared();
		Snippets.ThrowIfNotValidFilePath(srcFullPath);
		Snippets.ThrowIfNullOrEmptyString(destFullPath, "destFullPath cannot be null or empty!");

		String destination = _uri + destFullPath;

		_t.info(my_name, "UPLOADING from="+srcFullPath+" to="+destFullPath);
		FileObject srcFile 	 = _fileManager.resolveFile(srcFullPath);
		FileObject destFile  = _fileManager.resolveFile(destination, _options);

		if (!overwrite)
		{
			if (destFile.exists())
				throw new IllegalStateException("overwrite=false AND '" + destFullPath + "' already exists!");
		}

		// SELECT_SELF copies only this one file and no children.
		destFile.copyFrom(srcFile, Selectors.SELECT_SELF);
		_t.info(my_name, "UPLOAD successful!!");
	}

	/**
	 * Downloads a file from a path on the SFTP server to the 
	 * local path on disk.
	 * @param remoteSrcFullPath
	 * @param localDestFullPath
	 * @param overwrite
	 * @throws Exception
	 */
	public synchronized void downloadFile(String remoteSrcFullPath, String localDestFullPath, 
			boolean overwrite) throws Exception
	{
		String my_name = "downloadFile";

		throwIfNotPrepared();
		Snippets.ThrowIfNullOrEmptyString(remoteSrcFullPath, "remoteSrcFullPath cannot be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(localDestFullPath, "localDestFullPath cannot be null or empty!");

		String source = _uri + remoteSrcFullPath;

		_t.info(my_name, "DOWNLOADING from="+remoteSrcFullPath+" to="+localDestFullPath);
		FileObject remoteFile  = _fileManager.resolveFile(source, _options);
		FileObject localFile   = _fileManager.resolveFile(localDestFullPath);

		if (!overwrite)
		{
			if (localFile.exists())
				throw new IllegalStateException("overwrite=false AND '" + localDestFullPath + "' already exists!");
		}

		localFile.copyFrom(remoteFile, Selectors.SELECT_SELF);
		_t.info(my_name, "DOWNLOAD successful!!");
	}

	/**
	 * Moves a file from a path on the SFTP server to another 
	 * path within the server. If a move from local to SFTP or SFTP to 
	 * local is required, please use uploadFile or downloadFile APIs.
	 * If source file doesn't exist, exception is thrown. If overwrite is false
	 * and destination already exists, exception is thrown.
	 * @param remoteSrcFullPath
	 * @param remoteDestFullPath
	 * @param overwrite
	 * @throws Exception
	 */
	public synchronized void moveFile(String remoteSrcFullPath, String remoteDestFullPath, 
			boolean overwrite) throws Exception
	{
		String my_name = "moveFile";

		throwIfNotPrepared();
		Snippets.ThrowIfNullOrEmptyString(remoteSrcFullPath, "remoteSrcFullPath cannot be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(remoteDestFullPath, "remoteDestFullPath cannot be null or empty!");

		String source = _uri + remoteSrcFullPath;
		String destination = _uri + remoteDestFullPath;

		_t.info(my_name, "MOVING from="+remoteSrcFullPath+" to="+remoteDestFullPath);
		FileObject remoteSourceFile  = _fileManager.resolveFile(source, _options);
		FileObject remoteDestFile  	 = _fileManager.resolveFile(destination,  _options);

		// The overwrite check runs only when the source exists. A missing source is logged and
		// rejected before any move is tried.
		if (remoteSourceFile.exists())
		{
			if (!overwrite)
			{
				if (remoteDestFile.exists())
					throw new IllegalStateException("overwrite=false AND '" + remoteDestFullPath + "' already exists!");
			}
		}
		else
		{
			_t.error(my_name, "Source file doesn't exist!");
			throw new IllegalStateException("Source file " + remoteSrcFullPath + " doesn't exist!");
		}
		// Moves within the same remote file system, using the same options on both ends.
		remoteSourceFile.moveTo(remoteDestFile);

		_t.info(my_name, "MOVE successful!!");
	}

	/**
	 * Deletes a file from a path on the SFTP server.
	 * Always success path - throws exceptions in case of errors.
	 * @param remoteSrcFullPath
	 * @throws Exception
	 */
	public synchronized void deleteFile(String remoteSrcFullPath) throws Exception 
	{
		String my_name = "deleteFile";

		throwIfNotPrepared();
		Snippets.ThrowIfNullOrEmptyString(remoteSrcFullPath, "remoteSrcFullPath cannot be null or empty!");

		String source = _uri + remoteSrcFullPath;

		_t.info(my_name, "DELETING from="+remoteSrcFullPath);
		FileObject remoteSourceFile = _fileManager.resolveFile(source, _options);
		// A missing file raises an error, so deleting the same path twice fails the second time.
		if (remoteSourceFile.exists())
			remoteSourceFile.delete();
		else{
			throw new IllegalStateException("'" + remoteSrcFullPath + "' does not exist!");
		}
	}

	/**
	 * List all the names of files under a given path on the SFTP server. 
	 * DO NOT use this method if you are concerned with types of items.
	 * Use listFilesAsFileObjects instead.
	 * @param remoteSrcFullPath
	 * @return
	 * @throws Exception
	 */
	public synchronized List<String> listFiles(String remoteSrcFullPath) throws Exception 
	{
		String my_name = "listFiles";

		throwIfNotPrepared();
		Snippets.ThrowIfNullOrEmptyString(remoteSrcFullPath, "remoteSrcFullPath cannot be null or empty!");

		String source = _uri + remoteSrcFullPath;
		List<String> listOfFiles = new ArrayList<String>();
		FileObject remoteSourcePath = _fileManager.resolveFile(source, _options);
		FileObject[] children = remoteSourcePath.getChildren();
		for (FileObject child : children)
		{
			String name = child.getName().getBaseName();
			// Only plain files make it into the result. Folders and items of other types are
			// logged and left out, so a folder holding only subfolders returns an empty list.
			if (child.isFile()){
				_t.info(my_name, "Found a File, name="+name+", type=" + child.getType().getName());
				listOfFiles.add(name);
			}
			else if (child.isFolder()){
				_t.info(my_name, "Found a Folder, name="+name+", type=" + child.getType().getName());
			}
			else{
				_t.info(my_name, "Found an item of unknown type, "
						+ "name="+name+", type=" + child.getType().getName());
			}
		}
		return listOfFiles;
	}

	/**
	 * Always preferred method over listFiles() to list all items found
	 * from the given path on the SFTP server.
	 * List all the names of files under a given path on the SFTP server. 
	 * Returns a FileObject array that can be used for further inspection as required 
	 * by the caller.
	 * @param remoteSrcFullPath
	 * @return an array of FileObjects
	 * @throws Exception
	 */
	public synchronized FileObject[] listFilesAsFileObjects(String remoteSrcFullPath) throws Exception 
	{
		String my_name = "listFilesAsFileObject";

		throwIfNotPrepared();
		Snippets.ThrowIfNullOrEmptyString(remoteSrcFullPath, "remoteSrcFullPath cannot be null or empty!");

		String source = _uri + remoteSrcFullPath;

		_t.debug(my_name, "Trying to resolve the path="+remoteSrcFullPath);

		FileObject remoteSourcePath = _fileManager.resolveFile(source, _options);
		// Returns every child, whatever its type. Callers filter by type themselves.
		FileObject[] children = remoteSourcePath.getChildren();
		return children;
	}

	/**
	 * Close the connection and perform any cleanup.
	 */
	public synchronized void close() 
	{
		// Can be called repeatedly. The null check skips the manager once it is already closed.
		if(_fileManager!=null)
		{
			_fileManager.close();
			_fileManager=null;
		}
		// After close, the setters and prepare throw until newConnection is called again.
		_newConn 	 = false;
		_prepared	 = false;
	}
}
