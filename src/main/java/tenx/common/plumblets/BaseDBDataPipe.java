package tenx.common.plumblets;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.common.utils.stm.StateTransitionMachine;

/**
 * Base class for database data pipes. The various derived classes and their methods may be called in the following order:<br/>
 * <li>1. setHostname (if hostname not already provided)<br/>
 * <li>2. setPort (if port not already provided)<br/>
 * <li>3. setDatabaseName (if databaseName not already provided)<br/>
 * <li>4. setUser (if user not already provided)<br/>
 * <li>5. setPassword (if password not already provided)<br/>
 * <li>6. setDoNotAutoCommit OR setAutoCommit (if the default autoCommit behavior does not meet your requirement)<br/>
 * <li>7. connect OR setConnection (either of the two methods - choose the most appropriate for your situation)<br/>
 * <li>8. setSql OR setPreparedSql (either of the two methods - choose the most appropriate for your situation)<br/>
 * <li>9. setValues (if you chose setPreparedSql(), otherwise not applicable)<br/>
 * <br/>
 * ALTERNATIVELY, for batches (only after setPreparedSql): <br/>
 * #. executeBatchStart<br/>
 * #. setBatchedValues (1 or more times; use as many times as your logic requires)<br/>
 * #. executeBatchStep (1 or more times; use as many times as your logic requires)<br/>
 * #. executeBatchFinish (must be called)<br/>
 * <br/>
 * 10. execute (if you chose the batch methods, then don't call this method!)<br/>
 * 11. getResultSet<br/>
 * 12. getMoreResults<br/>
 * 13. loop<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp; goto #11<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp; if (getMoreResults==false) break<br/>
 * 14. newQuery<br/>
 * 15. goto #7<br/>
 * 16. commit (optional if setAutoCommit() was called. In any case, questionable to call after newQuery (because results become inaccessible))<br/>
 * 17. goto #14<br/>
 * 18. goto #7<br/>
 * 19. closeAll or closeAllButConnection (after newConnection and closeAllButConnection, calling closeAll will close the connection,<br/>
 *  whereas calling newConnection again will NOT close the connection) <br/>
 * 20. goto #1<br/>
 * 21. end<br/>
 * <br/>
 * =====<br/>
 * STATE MACHINE<br/>
 * =====<br/>
 * - Every method has multiple SOURCE states<br/>
 * - A source state is allowed to transition to specific destination states<br/>
 * - Every method has a destination state<br/>
 * - Any attempt to make invalid transition throws an exception<br/>
 */
public abstract class BaseDBDataPipe {
    //==========================================
    //===== Private/Protected members
    //=========================================
    private Tracer _t;
    private String _appName;

    /**
     * Database driver name part. Sub-class should assign this value.
     */
    protected String DB_DRIVER_NAME_PART;

    // These variables are used to connect to the database...
    protected String _connectionUrl;
    protected String _hostname;
    protected int _port;
    protected String _databaseName;
    protected String _user;
    protected String _password;

    /**
     * Should be auto commit after executing statements. NOTE: Default value is True
     */
    protected boolean _shouldAutoCommit = true;

    /**
     * Connection. Derived class should assign this object.
     */
    protected Connection _connection;

    // Variables to store SQL strings
    private String _sql;

    // Statement object, to execute SQL/Prepared SQL on the datbase...
    // For now, only one query can be executed on the database
    private Statement _statement;
    private String _preparedSql;
    private PreparedStatement _preparedStatement;

    /**
     * Assigned by the subclass in setStateTransitionMachine(); every public method reads it, so it
     * must be set before the constructor returns.
     */
    protected StateTransitionMachine<DBPipeStates> _stm;

    /**
     * Set only by closeAllButConnection(); while true, the next newConnection() leaves the held
     * connection open, then clears the flag.
     */
    private boolean _onNewDoNotCloseConnection = false;

    /**
     * The batch size. Default value is 1000. NOTE: This value can be changed between step calls.
     */
    private int _batchSize = 1000;

    /**
     * Number of queries added in the batch
     */
    private int _itemCountInBatch = 0;

    /**
     * Allowed transitions, in DBPipeStates order, that every subclass uses in setStateTransitionMachine().
     */
    protected static final int[][] DB_PIPE_TRANSITIONS =
    {       // INIT, NEW_CONN, CONNECTED, NEW_QUERY, SQL, PREP_SQL, BATCH, EXECUTED, COMMITTED, ROLLED_BACK, CLOSED <-- Destination
        /*INITIALIZED*/      { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1 },
        /*NEW_CONNECTION*/   { 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1 },
        /*CONNECTED*/        { 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1 },
        /*NEW_QUERY*/        { 0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 1 },
        /*SQL_SET*/          { 0, 1, 0, 0, 1, 1, 0, 1, 0, 0, 1 },
        /*PREPARED_SQL_SET*/ { 0, 1, 0, 0, 1, 1, 1, 1, 0, 0, 1 },
        /*BATCH_EXECUTE*/    { 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 1 },
        /*EXECUTED*/         { 0, 1, 0, 1, 0, 0, 0, 0, 1, 1, 1 },
        /*COMMITTED*/        { 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1 },
        /*ROLLED_BACK*/      { 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1 },
        /*CLOSED*/           { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1 },
    };

    /**
     * Setup the transition matrix and call stm constructor
     */
    protected abstract void setStateTransitionMachine();

    /**
     * Opens the connection for connect(): moves to CONNECTED only where the transition table allows, and
     * applies the autoCommit setting.
     */
    protected synchronized BaseDBDataPipe connectTo(String url, String user, String password) throws SQLException {
        DBPipeStates myEndState = DBPipeStates.CONNECTED;
        if (_stm.isValidTransition(myEndState)) {
            _connectionUrl = url;
            _connection = user == null ? DriverManager.getConnection(url) : DriverManager.getConnection(url, user, password);
            _connection.setAutoCommit(_shouldAutoCommit);
            _stm.transitionTo(myEndState);
        } else {
            _stm.throwInvalidTransition(myEndState);
        }
        return this;
    }

    /**
     * Base data pipe constructor
     *
     * @param appName The applicationName.
     */
    public BaseDBDataPipe(String appName) {
        // The subclass's setStateTransitionMachine() runs here, before the subclass's own field
        // initializers, so it must not rely on them and must assign _stm itself.
        Snippets.ThrowIfNullOrEmptyString(appName, "appName should not be null or empty!");
        _appName = appName;
        _t = new Tracer(_appName, "GADataTap");
        setStateTransitionMachine();
    }

    /***
     * Performs state transition to NEW_CONNECTION. Call this methods before making a new Connection and also to reset everything.
     *
     * @return BaseDBDataPipe object. (using fluent API)
     * @throws Exception
     */
    public synchronized BaseDBDataPipe newConnection() throws Exception {
        final String my_name = "newConnection";

        DBPipeStates myEndState = DBPipeStates.NEW_CONNECTION;
        if (_stm.isValidTransition(myEndState)) {
            try {
                if (_statement != null) {
                    _statement.close();
                }

                if (_preparedStatement != null) {
                    _preparedStatement.close();
                }

                // A connection kept open by closeAllButConnection() is not closed here; any other
                // held connection is, including one passed to setConnection().
                if (_connection != null && _onNewDoNotCloseConnection == false) {
                    _connection.close();
                }
            } catch (Exception e) {
                _t.warn(my_name, e);
            }

            // Return every field to its constructor default so nothing from the previous
            // connection carries over; autoCommit goes back to true and the batch size back to
            // 1000.
            _connectionUrl = null;
            _user = null;
            _password = null;
            _shouldAutoCommit = true; // default value
            _hostname = null;
            _port = 0;
            _databaseName = null;
            _statement = null;
            _preparedStatement = null;
            _connection = null;
            _sql = null;
            _preparedSql = null;
            _onNewDoNotCloseConnection = false;
            _batchSize = 1000;
            _itemCountInBatch = 0;

            _stm.transitionTo(myEndState);
        } else {
            _stm.throwInvalidTransition(myEndState);
        }
        return this;
    }

    /***
     * Performs state transition to NEW_QUERY. Call this methods before making a new query request.
     *
     * @return BaseDBDataPipe object. (using fluent API)
     * @throws SQLException
     */
    public synchronized BaseDBDataPipe newQuery() throws SQLException {
        final String my_name = "newQuery";

        DBPipeStates myEndState = DBPipeStates.NEW_QUERY;
        if (_stm.isValidTransition(myEndState)) {
            // Only the statements are closed; the connection, credentials and autoCommit setting
            // stay, so the next query reuses the same connection.
            try {
                if (_statement != null) {
                    _statement.close();
                }

                if (_preparedStatement != null) {
                    _preparedStatement.close();
                }
            } catch (Exception e) {
                _t.warn(my_name, e);
            }

            _statement = null;
            _preparedStatement = null;
            _sql = null;
            _preparedSql = null;

            // A batch size set for the previous query does not carry over; the cumulative row
            // count restarts at 0 so the modulo check in executeBatchStep() counts from zero
            // again.
            _batchSize = 1000;//Reset to default value
            _itemCountInBatch = 0;

            _stm.transitionTo(myEndState);
        } else {
            _stm.throwInvalidTransition(myEndState);
        }
        return this;
    }

    /**
     * Sets the hostname.
     *
     * @param hostname The hostname.
     * @return BaseDBDataPipe object. (using fluent API)
     */
    public synchronized BaseDBDataPipe setHostname(String hostname) {
        // The connection setters all require NEW_CONNECTION, so they must come after
        // newConnection() and before connect() or setConnection().
        if (_stm.currentState() != DBPipeStates.NEW_CONNECTION) {
            throw new IllegalStateException("This method can only be called in the NEW_CONNECTION state!");
        }

        _hostname = hostname;
        return this;
    }

    /**
     * Sets the port number for the connection
     *
     * @param port The port number
     * @return BaseDBDataPipe object. (using fluent API)
     */
    public synchronized BaseDBDataPipe setPort(int port) {
        if (_stm.currentState() != DBPipeStates.NEW_CONNECTION) {
            throw new IllegalStateException("This method can only be called in the NEW_CONNECTION state!");
        }

        _port = port;
        return this;
    }

    /**
     * Sets the database name.
     *
     * @param databaseName The database name.
     * @return BaseDBDataPipe object. (using fluent API)
     */
    public synchronized BaseDBDataPipe setDatabaseName(String databaseName) {
        if (_stm.currentState() != DBPipeStates.NEW_CONNECTION) {
            throw new IllegalStateException("This method can only be called in the NEW_CONNECTION state!");
        }

        _databaseName = databaseName;
        return this;
    }

    /**
     * Sets the username.
     *
     * @param user Username to use when connecting to the database
     * @return BaseDBDataPipe object. (using fluent API)
     */
    public synchronized BaseDBDataPipe setUser(String user) {
        if (_stm.currentState() != DBPipeStates.NEW_CONNECTION) {
            throw new IllegalStateException("This method can only be called in the NEW_CONNECTION state!");
        }

        _user = user;
        return this;
    }

    /**
     * Sets the password.
     *
     * @param password Password to use when connecting to the database
     * @return BaseDBDataPipe object. (using fluent API)
     */
    public synchronized BaseDBDataPipe setPassword(String password) {
        if (_stm.currentState() != DBPipeStates.NEW_CONNECTION) {
            throw new IllegalStateException("This method can only be called in the NEW_CONNECTION state!");
        }

        // A null password is stored as an empty string, unlike the other setters, which store null
        // as given.
        if (password == null) {
            _password = "";
        } else {
            _password = password;
        }

        return this;
    }

    /**
     * Sets the default behaviour to true and commits statements automatically
     *
     * @return BaseDBDataPipe object. (using fluent API)
     */
    public synchronized BaseDBDataPipe setAutoCommit() {
        if (_stm.currentState() != DBPipeStates.NEW_CONNECTION) {
            throw new IllegalStateException("This method can only be called in the NEW_CONNECTION state!");
        }

        _shouldAutoCommit = true;
        return this;
    }

    /**
     * Sets the default behaviour to false and committing results manually (i.e. data pipe user needs to execute connection.commit() or commit() method explicitly).
     *
     * @return BaseDBDataPipe object. (using fluent API)
     */
    public synchronized BaseDBDataPipe setDoNotAutoCommit() {
        if (_stm.currentState() != DBPipeStates.NEW_CONNECTION) {
            throw new IllegalStateException("This method can only be called in the NEW_CONNECTION state!");
        }

        _shouldAutoCommit = false;
        return this;
    }

    /**
     * Connects to database and creates a connection
     *
     * @return BaseDBDataPipe object. (using fluent API)
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    public abstract BaseDBDataPipe connect() throws ClassNotFoundException, SQLException;

    /**
     * Uses the supplied connection object for this data pipe.
     *
     * @param connection Connection object to use for this data pipe
     * @return BaseDBDataPipe object. (using fluent API)
     * @throws SQLException
     */
    public synchronized BaseDBDataPipe setConnection(Connection connection) throws SQLException {
        DBPipeStates myEndState = DBPipeStates.CONNECTED;
        if (_stm.isValidTransition(myEndState)) {
            // The null check happens only after the transition check, so an invalid state is
            // reported before a null argument.
            Snippets.ThrowIfNull(connection, "connection cannot be null!");

            // Check if the driver is what we expect for this particular dataPipe implementation
            String driverName = connection.getMetaData().getDriverName();
            // Rejects connections whose driver name does not contain DB_DRIVER_NAME_PART,
            // case-insensitively. The subclass must assign DB_DRIVER_NAME_PART before this call,
            // or the call fails on a null.
            if (!driverName.toLowerCase().contains(DB_DRIVER_NAME_PART.toLowerCase())) {
                throw new IllegalStateException("Invalid connection object...Please a provide database connection object!!");
            }

            _connection = connection;

            // The supplied connection is already open, so connection details set earlier are
            // discarded.
            _connectionUrl = null;
            _user = null;
            _password = null;

            // Take the autoCommit setting from the supplied connection
            _shouldAutoCommit = _connection.getAutoCommit();

            _stm.transitionTo(myEndState);
        } else {
            _stm.throwInvalidTransition(myEndState);
        }
        return this;
    }

    /**
     * Closes and clears both statements so a switch between plain and prepared SQL leaves no
     * statement open. A close failure propagates to the caller, and the state is then left
     * unchanged.
     */
    private void closeStatements() throws Exception {
        if (_statement != null) {
            _statement.close();
            _statement = null;
        }

        if (_preparedStatement != null) {
            _preparedStatement.close();
            _preparedStatement = null;
        }
    }

    /**
     * Sets a provided SQL string.
     *
     * @param sql The SQL string to execute.
     * @return BaseDBDataPipe object. (using fluent API)
     */
    public synchronized BaseDBDataPipe setSql(String sql) throws Exception {
        DBPipeStates myEndState = DBPipeStates.SQL_SET;
        if (_stm.isValidTransition(myEndState)) {
            Snippets.ThrowIfNullOrEmptyString(sql, "sql cannot be null or empty!");

            closeStatements();

            // Exactly one of _sql and _preparedSql is non-null after a set; getResultSet(),
            // getUpdateCount() and getMoreResults() pick the statement by testing which one it is.
            _sql = sql;
            _preparedSql = null;
            _statement = _connection.createStatement();

            _stm.transitionTo(myEndState);
        } else {
            _stm.throwInvalidTransition(myEndState);
        }

        return this;
    }

    /**
     * Sets the prepared statement
     *
     * @param preparedSql The prepared SQL with ? according to the number of arguments needed to be passed in
     * @return BaseDBDataPipe object. (using fluent API)
     */
    public synchronized BaseDBDataPipe setPreparedSql(String preparedSql) throws Exception {
        DBPipeStates myEndState = DBPipeStates.PREPARED_SQL_SET;
        if (_stm.isValidTransition(myEndState)) {
            Snippets.ThrowIfNullOrEmptyString(preparedSql, "preparedSql cannot be null or empty!");

            closeStatements();

            _sql = null;
            _preparedSql = preparedSql;
            _preparedStatement = _connection.prepareStatement(_preparedSql);

            _stm.transitionTo(myEndState);
        } else {
            _stm.throwInvalidTransition(myEndState);
        }

        return this;
    }

    /**
     * Sets the values in order of the parameters being used in the prepared query. This method is to be called after setPreparedSQL method is called.
     *
     * @param values List of values, such that values.get(0) corresponds to first column value (argument indexes start from 1 when setting arguments to PreparedStatement, whereas Lists start from 0)
     * @return BaseDBDataPipe object. (using fluent API)
     */
    public synchronized BaseDBDataPipe setValues(List<Object> values) throws Exception {
        if (_stm.currentState() != DBPipeStates.PREPARED_SQL_SET) {
            throw new IllegalStateException("This method can only be called in the PREPARED_SQL_SET state!");
        }

        Snippets.ThrowIfNull(values, "values cannot be a null object!");

        // JDBC parameter indexes start at 1, so values.get(0) binds to the first '?'. An empty
        // list binds nothing, and parameters not given in values are not bound here.
        int index = 1; // argument indexes starte from 1
        for (Object value : values) {
            _preparedStatement.setObject(index, value);
            index++;
        }

        return this;
    }

    /**
     * Sets the batch size.
     *
     * @param batchSize The batch size.
     * @return BaseDBDataPipe object. (using fluent API)
     */
    public synchronized BaseDBDataPipe setBatchSize(int batchSize) throws SQLException {
        // Only accepted in PREPARED_SQL_SET, i.e. before executeBatchStart(), so the size is fixed
        // for the whole batch run.
        if (_stm.currentState() != DBPipeStates.PREPARED_SQL_SET) {
            throw new IllegalStateException("This method can only be called in the PREPARED_SQL_SET state!");
        }

        // Must be at least 1: executeBatchStep() takes the row count modulo this value, and 0
        // would divide by zero.
        if (batchSize <= 0) {
            throw new IllegalArgumentException("batchSize should be 1 or more!");
        }

        _batchSize = batchSize;
        return this;
    }

    /**
     * Executes the provided SQL or Prepared statement, if either of those was provided.
     *
     * @return True if a result set is returned in case of a select SQL statement, False otherwise.
     * @throws SQLException
     */
    public synchronized boolean execute() throws SQLException {
        DBPipeStates myEndState = DBPipeStates.EXECUTED;
        boolean isResultSet = false;

        // The current state decides which statement runs: SQL_SET runs the plain SQL,
        // PREPARED_SQL_SET the prepared statement with the values bound so far.
        if (_stm.currentState() == DBPipeStates.SQL_SET) {
            isResultSet = _statement.execute(_sql);
        } else if (_stm.currentState() == DBPipeStates.PREPARED_SQL_SET) {
            isResultSet = _preparedStatement.execute();
        } else {
            throw new IllegalStateException("This method can only be called in the SQL_SET or PREPARED_SQL_SET states!");
        }

        _stm.transitionTo(myEndState);
        // True when the first result is a ResultSet; false for an update count or no result.
        return isResultSet;
    }

    /**
     * Sets the batched values in the order of the parameters in the prepared statement. Once you're done with all the values, call executeBatchFinish.
     *
     * @param values List of values (each value must be of type Object)
     * @return BaseDBDataPipe object. (using fluent API)
     */
    public synchronized BaseDBDataPipe setBatchedValues(List<Object> values) throws SQLException {
        if (_stm.currentState() != DBPipeStates.BATCH_EXECUTE) {
            throw new IllegalStateException("This method can only be called in the BATCH_EXECUTE state!");
        }

        Snippets.ThrowIfNull(values, "values cannot be a null object!");

        int index = 1; // argument indexes start from 1
        for (Object value : values) {
            _preparedStatement.setObject(index, value);
            index++;
        }

        // Each call queues one row with the values just bound and bumps the cumulative row count
        // used by executeBatchStep().
        _preparedStatement.addBatch();
        _itemCountInBatch++;

        return this;
    }

    /**
     * Performs state transition to BATCH_EXECUTE state
     *
     * @return BaseDBDataPipe object. (using fluent API)
     */
    public synchronized BaseDBDataPipe executeBatchStart() {
        DBPipeStates myEndState = DBPipeStates.BATCH_EXECUTE;
        if (_stm.currentState() != DBPipeStates.PREPARED_SQL_SET) {
            throw new IllegalStateException("This method can only be called in the PREPARED_SQL_SET state!");
        }

        _stm.transitionTo(myEndState);
        return this;
    }

    /**
     * Executes the batch of queries, according to the batch size set previously.
     *
     * @return int[]
     * @throws SQLException
     */
    public synchronized int[] executeBatchStep() throws SQLException {
        if (_stm.currentState() != DBPipeStates.BATCH_EXECUTE) {
            throw new IllegalStateException("This method can only be called in the BATCH_EXECUTE state!");
        }

        // Note that we call executeBatch() only for multiples of batchSize, OR if batchSize is 1 (i.e. this executeBatch() is called after every setBatchedValues() call)
        if ((_itemCountInBatch % _batchSize) == 0) {
            return _preparedStatement.executeBatch();
        }

        return null; // batch wasn't executed...we need more setBatchedValues() calls before we can call executeBatch()
    }

    /***
     * Executes the remaining batch and performs a state transition to EXECUTED.
     *
     * @return int[]
     * @throws SQLException
     */
    public synchronized int[] executeBatchFinish() throws SQLException {
        DBPipeStates myEndState = DBPipeStates.EXECUTED;
        if (_stm.currentState() != DBPipeStates.BATCH_EXECUTE) {
            throw new IllegalStateException("This method can only be called in the BATCH_EXECUTE state!");
        }

        // Runs the rows queued since the last executeBatch(); JDBC empties the batch after each
        // run, so the returned counts cover only those rows. Must be called, or those rows are
        // never sent.
        int[] ret = _preparedStatement.executeBatch();

        _stm.transitionTo(myEndState);
        return ret;
    }

    /**
     * Returns query result set
     *
     * @return ResultSet
     * @throws SQLException
     */
    public synchronized ResultSet getResultSet() throws SQLException {
        if (_stm.currentState() != DBPipeStates.EXECUTED) {
            throw new IllegalStateException("This method can only be called in the EXECUTED state!");
        }

        ResultSet rs = null;
        // Returns null when the current result is an update count, when no results remain, or when
        // no SQL was set.
        if (_sql != null) {
            rs = _statement.getResultSet();
        } else if (_preparedSql != null) {
            rs = _preparedStatement.getResultSet();
        }

        return rs;
    }

    /**
     * Returns update count
     *
     * @return int
     * @throws SQLException
     */
    public synchronized int getUpdateCount() throws SQLException {
        if (_stm.currentState() != DBPipeStates.EXECUTED) {
            throw new IllegalStateException("This method can only be called in the EXECUTED state!");
        }

        // -1 is also what JDBC returns when the current result is a ResultSet or no results
        // remain.
        int uc = -1;
        if (_sql != null) {
            uc = _statement.getUpdateCount();
        } else if (_preparedSql != null) {
            uc = _preparedStatement.getUpdateCount();
        }

        return uc;
    }

    /**
     * Returns true if more results exist otherwise false
     *
     * @return boolean
     * @throws SQLException
     */
    public synchronized boolean getMoreResults() throws SQLException {
        if (_stm.currentState() != DBPipeStates.EXECUTED) {
            throw new IllegalStateException("This method can only be called in the EXECUTED state!");
        }

        // Moving to the next result closes the ResultSet returned earlier by getResultSet(), so
        // read it fully first.
        boolean moreResults = false;
        if (_sql != null) {
            moreResults = _statement.getMoreResults();
        } else if (_preparedSql != null) {
            moreResults = _preparedStatement.getMoreResults();
        }

        return moreResults;
    }

    /**
     * Rolls back any work done and executed after the 1st execute-step and before calling 'commit' method.
     *
     * @throws Exception
     */
    public synchronized void rollback() throws Exception {
        DBPipeStates myEndState = DBPipeStates.ROLLED_BACK;
        if (_stm.currentState() != DBPipeStates.EXECUTED) {
            throw new IllegalStateException("This method can only be called in the EXECUTED state!");
        }

        // Only meaningful with autoCommit off; the JDBC driver throws SQLException if the
        // connection is in auto-commit mode. The same holds for commit().
        _connection.rollback();
        _stm.transitionTo(myEndState);
    }

    /**
     * Commits the connection
     *
     * @throws SQLException
     */
    public synchronized void commit() throws SQLException {
        DBPipeStates myEndState = DBPipeStates.COMMITTED;
        if (_stm.currentState() != DBPipeStates.EXECUTED) {
            throw new IllegalStateException("This method can only be called in the EXECUTED state!");
        }

        _connection.commit();

        _stm.transitionTo(myEndState);
    }

    /**
     * Closes the connection and statement
     */
    public synchronized void closeAll() {
        final String my_name = "closeAll";

        DBPipeStates myEndState = DBPipeStates.CLOSED;
        // No transition check: CLOSED is entered from any state, even if a close below fails.
        try {
            if (_statement != null) {
                _statement.close();
                _statement = null;
            }

            if (_preparedStatement != null) {
                _preparedStatement.close();
                _preparedStatement = null;
            }

            if (_connection != null) {
                _connection.close();
                _connection = null;
            }
        } catch (Exception e) {
            _t.warn(my_name, e);
        }

        // Nothing is held any more, so the next newConnection() has no connection to keep open.
        _onNewDoNotCloseConnection = false;
        _stm.transitionTo(myEndState);
    }

    /**
     * Closes the statements and drops the reference to the connection without closing it
     */
    public synchronized void closeAllButConnection() {
        final String my_name = "closeAllButConnection";

        DBPipeStates myEndState = DBPipeStates.CLOSED;
        try {
            if (_statement != null) {
                _statement.close();
                _statement = null;
            }

            if (_preparedStatement != null) {
                _preparedStatement.close();
                _preparedStatement = null;
            }

            // The connection is dropped, not closed; the caller must close it. Get it with
            // tryGetConnection() before this call.
            if (_connection != null) {
                // the connection is left open
                _connection = null;
            }
        } catch (Exception e) {
            _t.warn(my_name, e);
        }

        _onNewDoNotCloseConnection = true;

        _stm.transitionTo(myEndState);
    }

    /**
     * Returns the current connection, or null if there is none.
     *
     * @return Connection object
     */
    public synchronized Connection tryGetConnection() {
        // Null after closeAll(), closeAllButConnection() and newConnection(), and before connect()
        // or setConnection().
        return _connection;
    }
}
