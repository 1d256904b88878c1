/*
 * Converts between DBPipeStates and integer codes for the state-machine interface: value uses the
 * enum ordinal, and state maps codes 0 through 10 back explicitly.
 */
package tenx.common.plumblets;

import tenx.common.utils.stm.IState;

public class DBPipeState implements IState<DBPipeStates> 
{
	@Override
	public int value(DBPipeStates state) 
	{
		return state.ordinal();
	}
	//---------------------
	//---------------------
	public String name(int value) 
	{
		// Throws the same IllegalArgumentException as state for any code outside 0 to 10.
		return state(value).name();
	}
	//---------------------
	//---------------------
	@Override
	public DBPipeStates state(int value) 
	{
		// This table must follow the enum's declaration order, because value uses ordinal(). For
		// example, 2 and CONNECTED map to each other both ways.
		switch(value)  
		{  
			case 0:  return DBPipeStates.INITIALIZED;
			case 1:	return DBPipeStates.NEW_CONNECTION;
			case 2:	return DBPipeStates.CONNECTED; 
			case 3:	return DBPipeStates.NEW_QUERY;
			case 4:	return DBPipeStates.SQL_SET;
			case 5:	return DBPipeStates.PREPARED_SQL_SET;
			case 6:	return DBPipeStates.BATCH_EXECUTE;
			case 7:	return DBPipeStates.EXECUTED;
			case 8:	return DBPipeStates.COMMITTED;
			case 9:	return DBPipeStates.ROLLED_BACK;
			case 10:	return DBPipeStates.CLOSED;
		}
		throw new IllegalArgumentException("Invalid value !!"); 
	}
}
