/*
 * Checks SqliteDataPipe's call order and results on file-backed and in-memory SQLite databases. A
 * pipe goes through newConnection(), connection settings and connect() or createInMemDatabase(),
 * then newQuery() with plain or prepared SQL, and finally execute() or the batch calls. The tests
 * cover prepared values, batches sent in steps, manual commit and rollback, and closing everything
 * or everything except a connection the caller keeps. Calls made out of this order throw
 * IllegalStateException.
 */
package tenx.common.plumblets;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteDataPipeTest
{
	/**
	 * JUnit gives each test a fresh directory, so database files do not carry over between tests.
	 */
	@TempDir
	Path dir;

	/**
	 * Runs a count on table t as a new query on the pipe's current connection; the result set is
	 * left open.
	 */
	private static int count(SqliteDataPipe sdp) throws Exception
	{
		sdp.newQuery().setSql("SELECT COUNT(*) FROM t").execute();
		ResultSet rs = sdp.getResultSet();
		rs.next();
		return rs.getInt(1);
	}

	@Test
	void sqlPreparedAndBatchInTheDocumentedOrder() throws Exception
	{
		SqliteDataPipe sdp = new SqliteDataPipe("test");
		sdp.newConnection().setDatabaseName(dir.resolve("db.sqlite").toString()).connect();
		// execute() returns false for a statement without a result set and true for the SELECT
		// further down.
		assertFalse(sdp.newQuery().setSql("CREATE TABLE t (id INTEGER, name TEXT)").execute());
		sdp.newQuery().setPreparedSql("INSERT INTO t VALUES (?, ?)").setValues(Arrays.asList(1, "one")).execute();
		assertEquals(1, sdp.getUpdateCount());

		// With a batch size of 2, the first step only queues and returns null, and the second
		// sends both rows and returns their counts [1, 1]. executeBatchFinish then sends the one
		// leftover row, giving [1].
		sdp.newQuery().setPreparedSql("INSERT INTO t VALUES (?, ?)").setBatchSize(2).executeBatchStart();
		assertNull(sdp.setBatchedValues(Arrays.asList(2, "two")).executeBatchStep());
		assertArrayEquals(new int[] { 1, 1 }, sdp.setBatchedValues(Arrays.asList(3, "three")).executeBatchStep());
		sdp.setBatchedValues(Arrays.asList(4, "four"));
		assertArrayEquals(new int[] { 1 }, sdp.executeBatchFinish());

		assertTrue(sdp.newQuery().setPreparedSql("SELECT name FROM t WHERE id > ? ORDER BY id").setValues(Arrays.asList(2)).execute());
		ResultSet rs = sdp.getResultSet();
		assertTrue(rs.next());
		assertEquals("three", rs.getString(1));
		assertTrue(rs.next());
		assertEquals("four", rs.getString(1));
		// The prepared SELECT has no further result after its rows.
		assertFalse(sdp.getMoreResults());
		sdp.closeAll();
		// After closeAll, the pipe no longer holds a connection.
		assertNull(sdp.tryGetConnection());
	}

	@Test
	void commitAndRollbackWithAutoCommitOff() throws Exception
	{
		SqliteDataPipe sdp = new SqliteDataPipe("test");
		// With auto-commit off, row 1 is committed and row 2 is rolled back, so the count is 1.
		sdp.newConnection().setDatabaseName(dir.resolve("tx.sqlite").toString()).setDoNotAutoCommit().connect();
		sdp.newQuery().setSql("CREATE TABLE t (id INTEGER)").execute();
		sdp.commit();
		sdp.newQuery().setSql("INSERT INTO t VALUES (1)").execute();
		sdp.commit();
		sdp.newQuery().setSql("INSERT INTO t VALUES (2)").execute();
		sdp.rollback();
		assertEquals(1, count(sdp));
		sdp.closeAll();
	}

	@Test
	void closeAllButConnectionLeavesTheConnectionToTheCaller() throws Exception
	{
		SqliteDataPipe sdp = new SqliteDataPipe("test");
		sdp.newConnection().createInMemDatabase().newQuery().setSql("CREATE TABLE t (id INTEGER)").execute();
		Connection conn = sdp.tryGetConnection();
		// closeAllButConnection leaves the connection open for the caller.
		sdp.closeAllButConnection();
		assertFalse(conn.isClosed());

		// A second pipe over the same connection sees the table; newConnection() keeps it open.
		SqliteDataPipe other = new SqliteDataPipe("test");
		// setConnection hands an existing connection to a second pipe, which sees table t with no
		// rows.
		other.newConnection().setConnection(conn);
		assertEquals(0, count(other));
		// Starting a new connection on the first pipe does not close the connection it handed out.
		sdp.newConnection();
		assertFalse(conn.isClosed());
		conn.close();
	}

	@Test
	void outOfOrderCallsAreRefused() throws Exception
	{
		SqliteDataPipe sdp = new SqliteDataPipe("test");
		// Each refusal is a step out of order. A database needs newConnection() first, and a query
		// needs an open database. Connection settings and a second createInMemDatabase are refused
		// once one is open. execute and executeBatchStart need SQL, and the SQL cannot change
		// after execute.
		assertThrows(IllegalStateException.class, () -> sdp.createInMemDatabase());
		sdp.newConnection();
		assertThrows(IllegalStateException.class, () -> sdp.setSql("SELECT 1"));
		assertThrows(IllegalStateException.class, () -> sdp.newQuery());
		sdp.createInMemDatabase();
		assertThrows(IllegalStateException.class, () -> sdp.createInMemDatabase());
		assertThrows(IllegalStateException.class, () -> sdp.setUser("u"));
		sdp.newQuery();
		assertThrows(IllegalStateException.class, () -> sdp.execute());
		assertThrows(IllegalStateException.class, () -> sdp.executeBatchStart());
		sdp.setSql("SELECT 1").execute();
		assertThrows(IllegalStateException.class, () -> sdp.setSql("SELECT 2"));
		sdp.closeAll();
	}
}
