/*
 * Describes an in-memory transformation over a database table, configured in steps after
 * newTransform() and run with transform(); the setters return the object for chaining.
 */
package tenx.common.plumblets.transformations;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;

public interface ITransformInMem
{
	ITransformInMem newTransform();
	
	ITransformInMem setConnection(Connection conn) throws Exception;
	
	ITransformInMem setTableName(String tableName) throws Exception;
	
	ITransformInMem setInputJson(JsonNode inputJson) throws Exception;

	Connection getConnection();
	
	ITransformInMem transform() throws Exception;
	
	void close();
}
