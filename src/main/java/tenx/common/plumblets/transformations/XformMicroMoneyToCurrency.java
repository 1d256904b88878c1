/*
 * Divides every value of chosen table columns by one million in place, turning micro-unit amounts
 * into currency amounts. After newTransform(), setConnection() wraps the JDBC connection in a
 * SQLite pipe, setTableName() names the table, and setInputJson() reads column names from the
 * JSON's targetColumns array through the inner parser. transform() then runs one UPDATE per
 * column. close() clears the setup, and newTransform() is needed before the object can be set up
 * again.
 */
package tenx.common.plumblets.transformations;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;

import tenx.common.plumblets.SqliteDataPipe;
import tenx.common.utils.Snippets;

public class XformMicroMoneyToCurrency implements ITransformInMem
{
	private final String _appName;
	private final String _className = XformMicroMoneyToCurrency.class.getSimpleName();
	
	private SqliteDataPipe _sqlitePipe;
	private String _tableName;
	private JsonNode _inputJson;
	private ArrayList<String> _targetColumns;

	private boolean _newTransform = false;

	public XformMicroMoneyToCurrency(String appName)
	{
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		_appName = appName;
	}
	
	@Override
	public ITransformInMem newTransform()
	{
		if (_sqlitePipe != null)
		{
			_sqlitePipe.closeAllButConnection();
			_sqlitePipe = null;
		}
		
		_tableName = null;
		_inputJson = null;
		
		if (_targetColumns != null)
		{
			_targetColumns.clear();
			_targetColumns = null;
		}
		
		_newTransform = true;
		return this;
	}
	
	private void ThrowIfNotInNewTransform()
	{
		if (!_newTransform)
		{
			throw new IllegalStateException("Please call newTransform() before calling this method!");
		}
	}
	
	@Override
	public ITransformInMem setConnection(Connection conn) throws Exception
	{
		ThrowIfNotInNewTransform();
		Snippets.ThrowIfNull(conn, "conn cannot be null!");
		
		// The pipe is made once and reused; each call points it at the new connection.
		if (_sqlitePipe == null)
		{
			_sqlitePipe = new SqliteDataPipe(_appName);
		}
		
		_sqlitePipe.newConnection().setConnection(conn);		
		return this;
	}

	@Override
	public ITransformInMem setTableName(String tableName)
	{
		ThrowIfNotInNewTransform();
		Snippets.ThrowIfNullOrEmptyString(tableName, "tableName cannot be null or empty!");
		
		_tableName = tableName;		
		return this;
	}
	
	@Override
	public ITransformInMem setInputJson(JsonNode inputJson)
	{
		ThrowIfNotInNewTransform();
		Snippets.ThrowIfNotObject(inputJson, "inputJson has to be a JSON object!");
		
		if (_targetColumns != null)
		{
			_targetColumns.clear();
			_targetColumns = null;
		}
		
		_targetColumns = new ArrayList<String>();
		_inputJson = inputJson;
				
		// The inner parser reads _inputJson and fills this object's _targetColumns, so both must
		// be set first, as the lines above do.
		InputJson ij = new InputJson(_appName);
		ij.parseJson();
		
		return this;
	}

	@Override
	public Connection getConnection()
	{
		return _sqlitePipe.tryGetConnection();
	}
	
	@Override
	public ITransformInMem transform() throws Exception
	{
		Snippets.ThrowIfNull(_sqlitePipe.tryGetConnection(), "SQLite Connection is null! Did you forget to call setConnection()?!");
		Snippets.ThrowIfNullOrEmptyString(_tableName, "Table name is null or empty! Did you forget to call setTableName()?!");
		Snippets.ThrowIfNull(_targetColumns, "Target columns list is null! Did you forget to call setInputJson()?!");
		
		// For table orders and column price, the statement is update "orders" set "price" =
		// cast("price" as float)/cast(1000000 as float); which turns 2500000 into 2.5. Running
		// transform() twice divides again.
		String table = quoteIdentifier(_tableName);
		for (String targetColumn : _targetColumns)
		{
			String column = quoteIdentifier(targetColumn);
			_sqlitePipe.newQuery()
						.setSql("update " + table + " set " + column + " = cast(" + column + " as float)/cast(1000000 as float);")
						.execute();
		}
		
		return this;
	}
	
	private static String quoteIdentifier(String name)
	{
		// Wraps the name in double quotes and doubles any quote inside it, so a"b becomes "a""b"
		// and is read as one identifier.
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	@Override
	public void close()
	{
		// Leaves _newTransform false afterwards, so the setters throw until newTransform() is
		// called again.
		newTransform();
		_newTransform = false;
	}
	
	private class InputJson
	{
		private final String _appName;
		private final String _className = InputJson.class.getSimpleName();
						
		public InputJson(String appName)
		{
			Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
			_appName = appName;
		}
			
		public void parseJson()
		{				
			// Populate Target Columns.
			JsonNode tcNode = _inputJson.path("targetColumns");
			// A missing key gives a missing node, which fails this array check just as a non-array
			// does; an empty array leaves no columns, and transform() then does nothing.
			Snippets.ThrowIfNotArrayNode(tcNode, "targetColumns was not found or was not an Array node!");
			
			Iterator<JsonNode> targetColumns = tcNode.elements();
			while (targetColumns.hasNext())
			{
				JsonNode targetColumn = targetColumns.next();
				Snippets.ThrowIfNotTextualValueNode(targetColumn, "targetColumn was found to be non-textual!");
				
				_targetColumns.add(targetColumn.asText());
			}
		}
	}
}
