package tenx.common.plumblets;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.search.FlagTerm;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.common.utils.stm.StateTransitionMachine;

/**
 * @Purpose This is a wrapper class on javax.mail package. Implemented here the most basic operations that would be usually required. 
 * @Features - Method Chaining mechanism has been implemented throughout this class so that the user can start at any point and can move along the chain.
 * 		   This makes it easily readable, as we are appending methods in a sequential manner.
 * 		 - Most of the methods have been synchronized so that the developer doesn't need to worry about it at the top level.
 */

public class ImapDataTap {

	private String _appName;
	private Tracer _t;

	/**
	 * Same value as UIDFolder.LASTUID (-1). Passed as the end of a UID range, it means up to the
	 * newest message.
	 */
	public static final long LASTUID = -1L;

	/**
	 * Internal class for providing handy mailbox expressions.
	 */
	public static final class IMAP_FLAGS {
		/**
		 * Ready-made search terms for getMessages(FlagTerm). The boolean selects messages with or
		 * without the flag.
		 */
		public static final FlagTerm SEEN = new FlagTerm(new Flags(Flags.Flag.SEEN), true);
		public static final FlagTerm UN_SEEN = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
		public static final FlagTerm ANSWERED = new FlagTerm(new Flags(Flags.Flag.ANSWERED), true);
		public static final FlagTerm NON_ANSWERED = new FlagTerm(new Flags(Flags.Flag.ANSWERED), false);
		public static final FlagTerm DELETED = new FlagTerm(new Flags(Flags.Flag.DELETED), true);
		public static final FlagTerm RECENT = new FlagTerm(new Flags(Flags.Flag.RECENT), true);
		public static final FlagTerm DRAFT = new FlagTerm(new Flags(Flags.Flag.DRAFT), true);
	};

	private Properties _props = null;
	/**
	 * IMAP over SSL. It is used both as the store protocol property and in getStore().
	 */
	private final String PROTOCOL = "imaps";
	public static final String DEFAULT_FOLDER = "inbox";

	private String _folderName;
	private String _host;
	private int    _port;
	private String _userName;
	private String _password;
	private Store _store;
	private Folder _folder;
	private Message[] _messages;
	private StateTransitionMachine<MailBoxStates> _stm;

	/**
	 * CONSTANT, gives the legal transitionsof the StateMachine, used in doing transitions.
	 */

	public static final int[][] MAILBOX_IMAP_TRANSITIONS = 
	{		//Initialized,	NewConnection,	Connected, Closed <-- Destination States
		/*Initialized*/	{ 1, 1, 0, 0 },
		/*NewConnection*/{ 0, 1, 1, 1 },	//Source States
		/*Connected*/	{ 0, 0, 0, 1 },
		/*Closed*/		{ 0, 1, 0, 1 },	
	};

	/**
	 * @Constructor
	 * @param appName
	 */
	public ImapDataTap(String appName)
	{
		Snippets.ThrowIfNullOrEmptyString(appName,"appName should not be null or empty!");
		_appName = appName;
		_t = new Tracer(_appName,"IMAPMailBox");
		_stm = new StateTransitionMachine<MailBoxStates>(
				ImapDataTap.MAILBOX_IMAP_TRANSITIONS,
				new MailBoxState());
		_stm.transitionTo(MailBoxStates.INITIALIZED);
	}

	/**
	 * @Purpose Creates a new connection and resets the instance variables to default values.
	 * @return ImapDataTap
	 * @throws NoSuchProviderException
	 */
	public synchronized ImapDataTap newConnection() throws NoSuchProviderException
	{
		final MailBoxStates myEndState = MailBoxStates.NEW_CONNECTION;

		// System.getProperties() is the JVM-wide property set, so these settings change it for the
		// whole process, not just for this instance.
		_props = System.getProperties();
		_props.setProperty("mail.store.protocol", PROTOCOL);
		_props.setProperty("mail.mime.parameters.strict", "false");
		// Connect and read timeouts in milliseconds (60 s).
		_props.setProperty("mail.imaps.connectiontimeout", "60000");
		_props.setProperty("mail.imaps.timeout", "60000");

		//Resetting the values.
		_host = null;
		// Clears everything from a previous connection, so host, user, password and port must be
		// set again, and the folder returns to inbox. The old store is only dropped here; call
		// close() first to release an open one.
		_userName = null;
		_password = null;
		_folderName = DEFAULT_FOLDER;
		_port = 0;
		_store = null;
		_folder  = null;
		_messages  = null;
		_stm.transitionTo(myEndState);
		return this;
	}

	/**
	 *
	 * @param host - Host to connect to.
	 * @return ImapDataTap
	 */
	public synchronized ImapDataTap setHost(String host)
	{
		// Connection settings can only change between newConnection() and connect().
		if(_stm.currentState() != MailBoxStates.NEW_CONNECTION)
			throw new IllegalStateException("This method can only be called in the NEW_CONNECTION state!");
		_host = host;
		return this;
	}

	/**
	 *
	 * @param userName - User name to be used for connection.
	 * @return ImapDataTap
	 */
	public synchronized ImapDataTap setUserName(String userName)
	{
		if(_stm.currentState() != MailBoxStates.NEW_CONNECTION)
			throw new IllegalStateException("This method can only be called in the NEW_CONNECTION state!");
		_userName = userName;
		return this;
	}

	/**
	 *
	 * @param password - Password to be used for connection.
	 * @return ImapDataTap
	 */
	public synchronized ImapDataTap setPassword (String password)
	{
		if(_stm.currentState() != MailBoxStates.NEW_CONNECTION)
			throw new IllegalStateException("This method can only be called in the NEW_CONNECTION state!");
		_password = password;
		return this;
	}

	/**
	 *
	 * @param port - Port number to be used for connection.
	 * @return ImapDataTap
	 */
	public synchronized ImapDataTap setPort (int port)
	{
		if(_stm.currentState() != MailBoxStates.NEW_CONNECTION)
			throw new IllegalStateException("This method can only be called in the NEW_CONNECTION state!");
		_port = port;
		return this;
	}

	/**
	 * @Purpose To update the internal folder name.
	 * @param name
	 * @return ImapDataTap
	 */
	public synchronized ImapDataTap setFolder (String name)
	{
		if(_stm.currentState() != MailBoxStates.NEW_CONNECTION)
			throw new IllegalStateException("This method can only be called in the NEW_CONNECTION state!");
		_folderName = name;
		return this;
	}

	/**
	 * @Purpose Makes connection with the mail server.
	 * @return ImapDataTap
	 * @throws Exception
	 */
	public synchronized ImapDataTap connect() throws Exception
	{
		final MailBoxStates myEndState = MailBoxStates.CONNECTED;
		// Per the transition table, connect() is allowed only from NEW_CONNECTION.
		if(_stm.isValidTransition(myEndState))
		{
			//Validate
			Snippets.ThrowIfNullOrEmptyString(_host,"'host' cannot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(_password,"'password' cannot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(_userName,"'userName' cannot be null or empty!");
			// newConnection() leaves the port at 0, so setPort() must be called with a value of at
			// least 1.
			Snippets.ThrowIfLessThan(1, _port);
			// setFolder(null) or setFolder("") falls back to inbox.
			if(_folderName == null || _folderName.isEmpty())
				_folderName = DEFAULT_FOLDER;

			// No authenticator is given; the credentials are passed directly to connect().
			Session session = Session.getInstance(_props, null);
			_store = session.getStore(PROTOCOL);

			/*
			 * Connect the store to the IMAP server account.
			 */
			_store.connect(_host, _port, _userName, _password);

			/*
			 * Retrieve the folder with the specified name, a folders
			 * objects define emails containers.
			 */
			_folder = _store.getFolder(_folderName);

			/*
			 * Open the retrieved folder for reading and writing.
			 */
			_folder.open(Folder.READ_WRITE);
			// The folder is opened read-write because markAsSeen(), moveMessage() and close()
			// change flags or expunge. If any step above throws, the state stays NEW_CONNECTION
			// and connect() may be called again.
			_stm.transitionTo(myEndState);
		}
		else
		{
			_stm.throwInvalidTransition(myEndState);
		}
		return this;
	}

	/**
	 *
	 * @Purpose Gets All messages from the connected and opened folder.
	 * @return - Returns all the messages present in the connected and opened folder.
	 * @throws Exception
	 */
	public synchronized Message[] getMessages() throws Exception
	{
		final String my_name = "getMessages";
		if(_stm.currentState() != MailBoxStates.CONNECTED)
			throw new IllegalStateException("This method can be called only in the CONNECTED state!");

		_t.info(my_name, "Trying to get messages from "+_folderName);
		_messages = _folder.getMessages();
		_t.info(my_name, "# of messages retrived : "+ _messages.length );
		return _messages;
	}
	
	/**
	 * @Purpose To Search for messages based on given flag and returns the matching messages.
	 * @param flag
	 * @return
	 * @throws Exception
	 */
	public synchronized Message[] getMessages(FlagTerm flag) throws Exception
	{
		final String my_name = "getMessages";
		if(_stm.currentState() != MailBoxStates.CONNECTED)
			throw new IllegalStateException("This method can be called only in the CONNECTED state!");

		Snippets.ThrowIfNull(flag,"'flag' can not be null!");

		_t.info(my_name, "Trying to get messages from "+_folderName+" with flag.");
		_messages = _folder.search(flag);
		_t.info(my_name, "# of messages retrived : "+ _messages.length );
		return _messages;
	}

	/**
	 *
	 * @Purpose Searchs and retrieves the messages from the folder that excells within the given "start" and "end" UID range.
	 * @param start - Represents the start of the required UID range. Should be greater than or equal to 1.
	 * @param end - Represents the end of the required UID range. Should be greater than or equal to ImapDataTap.LASTUID.
	 *              If you want get to all the messages starting from the "start" UID, then the end should be set to
	 *              ImapDataTap.LASTUID.
	 * @return Returns the array of messages.
	 * @throws Exception
	 */
	public synchronized Message[] getMessages(long start, long end) throws Exception
	{
		final String my_name = "getMessages";
		if(_stm.currentState() != MailBoxStates.CONNECTED)
			throw new IllegalStateException("This method can be called only in the CONNECTED state!");

		// start must be at least 1 and end at least LASTUID (-1). For example, (100, LASTUID)
		// returns every message from UID 100 onward.
		Snippets.ThrowIfLessThan(1L,start);
		Snippets.ThrowIfLessThan(LASTUID,end);
		_t.info(my_name, "Trying to get messages by UID range "+start+" - "+end+" from "+_folderName+"");
		// Relies on the opened IMAP folder implementing UIDFolder.
		UIDFolder uf = (UIDFolder)_folder;
		_messages = uf.getMessagesByUID(start, end);
		_t.info(my_name, "# of messages retrived : "+ _messages.length );
		return _messages;
	}

	/**
	 * @Purpose Gets the corresponding UID for the given message
	 * @param msg
	 * @return UID of the given message
	 * @throws Exception
	 */
	public synchronized long getMessageUID(Message msg) throws Exception
	{
		if(_stm.currentState() != MailBoxStates.CONNECTED)
			throw new IllegalStateException("This method can be called only in the CONNECTED state!");

		Snippets.ThrowIfNull(msg,"'msg' cannot be null!");
		UIDFolder uf = (UIDFolder)_folder;
		return uf.getUID(msg);
	}

	/**
	 * Note : May not be supported for all the mail providers !! Tread with Caution
	 * @Purpose To check the number of new messages available in the opened folder.
	 * @return int -  Total messages found.
	 * @throws Exception
	 */
	public synchronized int getNewMessageCount() throws Exception
	{
		if(_stm.currentState() != MailBoxStates.CONNECTED)
			throw new IllegalStateException("This method can be called only in the CONNECTED state!");

		int cnt = _folder.getNewMessageCount();
		// Folder reports -1 when the server cannot supply the count.
		if(cnt == -1)
			throw new IllegalStateException("This method is not supported for the given host!");
		return cnt;
	}

	/**
	 * @Purpose Marks the message as SEEN.
	 * @param messageUID - Message UID should not be less than ImapDataTap.LASTUID (-1)
	 * @throws Exception
	 */
	public synchronized void markAsSeen(long messageUID) throws Exception
	{
		final String my_name = "markAsSeen";
		if(_stm.currentState() != MailBoxStates.CONNECTED)
			throw new IllegalStateException("This method can be called only in the CONNECTED state!");

		Snippets.ThrowIfLessThan(LASTUID, messageUID);

		UIDFolder uf = (UIDFolder)_folder;
		Message msg = uf.getMessageByUID(messageUID);
		// getMessageByUID returns null when no message has that UID.
		if(msg == null)
			throw new Exception("Unable to find the corresponding message for given message UID:"+messageUID+" !");
		msg.setFlag(Flags.Flag.SEEN, true);
		_t.info(my_name,"Message Marked as SEEN!");

	}

	/**
	 * @param messageUID
	 * @param destFolder - Represents the Destination Folder name.
	 * @throws Exception
	 */
	public synchronized void moveMessage(long messageUID, String destFolder) throws Exception
	{
		final String my_name = "moveMessage";
		if(_stm.currentState() != MailBoxStates.CONNECTED)
			throw new IllegalStateException("This method can only be called in the CONNECTED state!");

		Snippets.ThrowIfLessThan(LASTUID, messageUID);
		Snippets.ThrowIfNullOrEmptyString(destFolder, "'destFolder' cannot be null or empty!");

		// The destination folder must already exist. It is opened read-write to receive the copy.
		Folder df = _store.getFolder(destFolder);
		df.open(Folder.READ_WRITE);

		UIDFolder uf = (UIDFolder)_folder;
		Message msg = uf.getMessageByUID(messageUID);
		if(msg == null)
			throw new Exception("Unable to find the corresponding message for given UID :"+messageUID);

		// mark this as seen.
		msg.setFlag(Flags.Flag.SEEN, true);
		// copy the message to the destFolder
		Message[] msgs = new Message[1];
		msgs[0] = msg;
		// SEEN is set before copying so the copy carries it. The source is flagged DELETED only
		// after the copy succeeds, so a failed copy leaves the original untouched.
		_folder.copyMessages(msgs, df);
		// delete from source
		msg.setFlag(Flags.Flag.DELETED, true);
		//By passing true for expunge parameter, it'll purge the messages upon closing.
		df.close(true);
		// df.close(true) expunges only the destination. The original stays in _folder, flagged
		// DELETED, until close() closes _folder with expunge.
		_t.info(my_name,"Message Moved!!");
	}
	
	/**
	 * @Purpose Close's the associated folder and store.
	 * @throws Exception
	 */
	public synchronized void close() throws Exception
	{
		final MailBoxStates myEndState = MailBoxStates.CLOSED;
		// Allowed from NEW_CONNECTION, CONNECTED or CLOSED, so repeated close() calls are
		// accepted. It is not allowed from INITIALIZED.
		if(_stm.isValidTransition(myEndState))
		{
			// Store and folder are null when closing before connect() or after an earlier close().
			if(_store != null && _store.isConnected())
			{
				// Closing with expunge true permanently removes messages flagged DELETED,
				// including those left by moveMessage().
				if(_folder != null && _folder.isOpen())
					_folder.close(true);
				_store.close();
			}

			_store = null;
			_folder = null;

			_stm.transitionTo(myEndState);
		}
		else
		{
			_stm.throwInvalidTransition(myEndState);
		}
	}
}
