/*
 * The pipe's lifecycle states; their declaration order gives the integer codes that DBPipeState
 * uses.
 */
package tenx.common.plumblets;

public enum DBPipeStates 
{
	INITIALIZED, 
	NEW_CONNECTION, 
	CONNECTED, 
	NEW_QUERY, 
	SQL_SET, 
	PREPARED_SQL_SET, 
	BATCH_EXECUTE, 
	EXECUTED, 
	COMMITTED, 
	ROLLED_BACK, 
	CLOSED;
}
