/*
 * Runs the same upload, list, download, move and delete sequence over FTP and SFTP against servers
 * started by StandIns.start(). It then checks that an unknown protocol and transfers before
 * prepare() are refused. Each refusal is an IllegalStateException whose message names the remote
 * path.
 */
package tenx.common.plumblets;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standins.StandIns;

/** FTPDataPipe over FTP (MINA FtpServer) and SFTP (MINA SSHD), started by the stand-in launcher. */
class FTPDataPipeTest
{
	@TempDir
	Path dir;

	@BeforeAll
	static void servers() throws Exception
	{
		StandIns.start();
	}

	@ParameterizedTest
	@CsvSource({ "FTP, 2121, ftpuser, ftp-p@ss:word/1", "SFTP, 2222, sftpuser, sftp-p@ss:word/1" })
	void uploadsListsDownloadsMovesAndDeletes(String protocol, int port, String user, String password) throws Exception
	{
		FTPDataPipe pipe = new FTPDataPipe("test").newConnection().setProtocol(protocol).setHost("localhost").setPort(port)
				.setUser(user).setPassword(password).prepare();
		Path local = dir.resolve("report.csv");
		Files.writeString(local, "a,b\n1,2\n");

		// The second upload goes into a missing subfolder, which is created. The listFiles check
		// below shows that such folders are left out of file listings.
		pipe.uploadFile(local.toString(), "/in/report.csv", false);
		pipe.uploadFile(local.toString(), "/in/sub/nested.csv", false);
		// Refusals name the path, never the login.
		assertEquals("overwrite=false AND '/in/report.csv' already exists!",
				assertThrows(IllegalStateException.class, () -> pipe.uploadFile(local.toString(), "/in/report.csv", false)).getMessage());
		assertEquals(Arrays.asList("report.csv"), pipe.listFiles("/in"));

		Path back = dir.resolve("back.csv");
		pipe.downloadFile("/in/report.csv", back.toString(), false);
		assertEquals("a,b\n1,2\n", Files.readString(back));
		// The local copy now exists, so a second download with overwrite false is refused.
		assertThrows(IllegalStateException.class, () -> pipe.downloadFile("/in/report.csv", back.toString(), false));

		pipe.uploadFile(local.toString(), "/done/report.csv", false);
		assertEquals("overwrite=false AND '/done/report.csv' already exists!",
				assertThrows(IllegalStateException.class, () -> pipe.moveFile("/in/report.csv", "/done/report.csv", false)).getMessage());
		pipe.deleteFile("/done/report.csv");
		pipe.moveFile("/in/report.csv", "/done/report.csv", false);
		assertEquals(Arrays.asList("report.csv"), pipe.listFiles("/done"));
		// The move also removed the source, leaving /in with no files.
		assertTrue(pipe.listFiles("/in").isEmpty());
		pipe.deleteFile("/done/report.csv");
		assertEquals("'/done/report.csv' does not exist!", assertThrows(IllegalStateException.class, () -> pipe.deleteFile("/done/report.csv")).getMessage());
		pipe.close();
	}

	@Test
	void refusesOtherProtocolsAndTransfersBeforePrepare() throws Exception
	{
		FTPDataPipe pipe = new FTPDataPipe("test").newConnection();
		assertThrows(IllegalArgumentException.class, () -> pipe.setProtocol("HTTP"));
		pipe.setProtocol("FTP").setHost("localhost").setUser("ftpuser").setPassword("ftp-p@ss:word/1");
		// listFiles before prepare() is refused, even though the protocol and login are already
		// set.
		assertThrows(IllegalStateException.class, () -> pipe.listFiles("/"));
		pipe.close();
	}
}
