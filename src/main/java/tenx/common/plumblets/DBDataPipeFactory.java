/*
 * Maps a database type name to a new pipe for that database, built with the app name. Matching is
 * exact and case-sensitive, and any other name throws IllegalArgumentException.
 */
package tenx.common.plumblets;

public class DBDataPipeFactory
{
	private DBDataPipeFactory() {}
	//---------------------
	//---------------------
	public static BaseDBDataPipe getDBDataPipe(String dbType, String appName)
	{
		switch (dbType) 
		{
			case "MySQL":
				return new MySqlDataPipe(appName);
			case "MSSQL":
				return new MSSqlDataPipe(appName);
			default: throw new IllegalArgumentException(dbType+" is an unrecognized database type!");
		}
	}
}
