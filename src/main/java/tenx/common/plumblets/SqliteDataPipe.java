package tenx.common.plumblets;

import java.sql.SQLException;

import tenx.common.utils.stm.StateTransitionMachine;

/**
 * Data pipe for SQLite: a database file named by setDatabaseName, or an in-memory database.
 */
public class SqliteDataPipe extends BaseDBDataPipe
{
	public SqliteDataPipe(String appName)
	{
		super(appName);
		DB_DRIVER_NAME_PART = "SQLite";
	}

	@Override
	protected void setStateTransitionMachine()
	{
		_stm = new StateTransitionMachine<DBPipeStates>(DB_PIPE_TRANSITIONS, new DBPipeState());
	}

	@Override
	public synchronized SqliteDataPipe newConnection() throws Exception
	{
		super.newConnection();
		return this;
	}

	/**
	 * Opens (or creates) the SQLite file named by setDatabaseName.
	 */
	@Override
	public synchronized SqliteDataPipe connect() throws ClassNotFoundException, SQLException
	{
		connectTo("jdbc:sqlite:" + _databaseName, null, null);
		return this;
	}

	/**
	 * Opens a new, empty in-memory database.
	 */
	public synchronized SqliteDataPipe createInMemDatabase() throws SQLException
	{
		connectTo("jdbc:sqlite::memory:", null, null);
		return this;
	}
}
