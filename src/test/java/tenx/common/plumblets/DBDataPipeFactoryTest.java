/*
 * Checks that DBDataPipeFactory picks a pipe class by database type name. A MySQL pipe runs DDL, a
 * three-row prepared batch and a select on a running server. An MSSQL pipe refuses a connection
 * made by another driver. An unknown type name is refused.
 */
package tenx.common.plumblets;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DBDataPipeFactoryTest
{
	/** The MariaDB that .ci/run starts and prepares. */
	@Test
	void mySqlPipeCreatesInsertsInABatchAndSelects() throws Exception
	{
		BaseDBDataPipe pipe = DBDataPipeFactory.getDBDataPipe("MySQL", "test");
		pipe.newConnection().setHostname("localhost").setPort(3306).setDatabaseName("plumblets")
				.setUser("plumblets").setPassword("plumblets").connect();
		pipe.newQuery().setSql("DROP TABLE IF EXISTS pipe_test").execute();
		pipe.newQuery().setSql("CREATE TABLE pipe_test (id INT, name VARCHAR(20))").execute();
		// The batch opens with executeBatchStart and takes one setBatchedValues plus
		// executeBatchStep per row. Only executeBatchFinish ends it, and each list fills the two
		// placeholders in order.
		pipe.newQuery().setPreparedSql("INSERT INTO pipe_test VALUES (?, ?)").executeBatchStart();
		for (int i = 1; i <= 3; i++)
		{
			pipe.setBatchedValues(Arrays.asList(i, "n" + i)).executeBatchStep();
		}
		pipe.executeBatchFinish();

		pipe.newQuery().setSql("SELECT name FROM pipe_test ORDER BY id").execute();
		ResultSet rs = pipe.getResultSet();
		StringBuilder names = new StringBuilder();
		while (rs.next())
		{
			names.append(rs.getString(1));
		}
		assertEquals("n1n2n3", names.toString());
		pipe.closeAll();
	}

	@Test
	void msSqlPipeRefusesAConnectionOfAnotherDriver() throws Exception
	{
		BaseDBDataPipe pipe = DBDataPipeFactory.getDBDataPipe("MSSQL", "test");
		assertInstanceOf(MSSqlDataPipe.class, pipe);
		try (Connection sqlite = DriverManager.getConnection("jdbc:sqlite::memory:"))
		{
			pipe.newConnection();
			// A SQLite connection does not match this pipe's driver, so setConnection throws
			// before any server is needed.
			assertThrows(IllegalStateException.class, () -> pipe.setConnection(sqlite));
		}
	}

	@Test
	void unknownDbTypeIsRefused()
	{
		assertThrows(IllegalArgumentException.class, () -> DBDataPipeFactory.getDBDataPipe("Oracle", "test"));
	}
}
