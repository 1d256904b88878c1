/*
 * Points the shared database pipe at SQL Server, using the inherited connection fields and the
 * same transition table as the other database pipes.
 */
package tenx.common.plumblets;

import java.sql.SQLException;

import tenx.common.utils.stm.StateTransitionMachine;

/**
 * Data pipe for Microsoft SQL Server through Microsoft's JDBC driver.
 */
public class MSSqlDataPipe extends BaseDBDataPipe
{
	public MSSqlDataPipe(String appName)
	{
		super(appName);
		DB_DRIVER_NAME_PART = "Microsoft JDBC Driver";
	}

	@Override
	protected void setStateTransitionMachine()
	{
		_stm = new StateTransitionMachine<DBPipeStates>(DB_PIPE_TRANSITIONS, new DBPipeState());
	}

	@Override
	public synchronized BaseDBDataPipe connect() throws ClassNotFoundException, SQLException
	{
		return connectTo("jdbc:sqlserver://" + _hostname + ":" + _port + ";databaseName=" + _databaseName, _user, _password);
	}
}
