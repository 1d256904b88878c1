/*
 * Points the shared database pipe at MySQL or MariaDB, with the same transition table as the other
 * database pipes.
 */
package tenx.common.plumblets;

import java.sql.SQLException;

import tenx.common.utils.stm.StateTransitionMachine;

/**
 * Data pipe for MySQL (and MariaDB) through MySQL Connector/J.
 */
public class MySqlDataPipe extends BaseDBDataPipe
{
	public MySqlDataPipe(String appName)
	{
		super(appName);
		DB_DRIVER_NAME_PART = "MySQL";
	}

	@Override
	protected void setStateTransitionMachine()
	{
		_stm = new StateTransitionMachine<DBPipeStates>(DB_PIPE_TRANSITIONS, new DBPipeState());
	}

	@Override
	public synchronized BaseDBDataPipe connect() throws ClassNotFoundException, SQLException
	{
		return connectTo("jdbc:mysql://" + _hostname + ":" + _port + "/" + _databaseName, _user, _password);
	}
}
