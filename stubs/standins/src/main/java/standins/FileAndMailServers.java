/*
 * Part of the plumblets stand-ins (stubs/): starts the served mail and file servers, GreenMail
 * (IMAPS and SMTP), Apache MINA FtpServer (FTP, passive mode) and Apache MINA SSHD (SFTP), with the
 * users of stubs/data/credentials.json.
 */
package standins;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public final class FileAndMailServers
{
	/** SFTP only: every exec request ends at once with status 127. */
	private static final class NoExec implements Command
	{
		private ExitCallback _exit;

		@Override
		public void start(ChannelSession channel, Environment env)
		{
			_exit.onExit(127, "exec is not served here");
		}

		@Override
		public void destroy(ChannelSession channel)
		{
		}

		@Override
		public void setExitCallback(ExitCallback callback)
		{
			_exit = callback;
		}

		@Override
		public void setInputStream(InputStream in)
		{
		}

		@Override
		public void setOutputStream(OutputStream out)
		{
		}

		@Override
		public void setErrorStream(OutputStream err)
		{
		}
	}

	private static GreenMail _mail;

	private FileAndMailServers()
	{
	}

	/** The running GreenMail, for delivering mail to its users. */
	public static GreenMail mail()
	{
		return _mail;
	}

	static void startMail(List<String> lines) throws Exception
	{
		JsonNode c = Data.credentials("imap");
		// IMAPS answers with the stand-in certificate, which -Djavax.net.ssl.trustStore trusts.
		System.setProperty("greenmail.tls.keystore.file", System.getProperty("standins.keystore", "stubs/tls/standin.p12"));
		System.setProperty("greenmail.tls.keystore.password", "changeit");
		_mail = new GreenMail(new ServerSetup[] { new ServerSetup(c.path("port").asInt(), "127.0.0.1", ServerSetup.PROTOCOL_IMAPS),
				new ServerSetup(c.path("smtp_port").asInt(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP) });
		_mail.start();
		GreenMailUser user = _mail.setUser(c.path("email").asText(), c.path("user").asText(), c.path("password").asText());
		for (JsonNode folder : c.path("folders"))
		{
			_mail.getManagers().getImapHostManager().createMailbox(user, folder.asText());
		}
		for (Map<String, String> row : Data.csv("mails.csv"))
		{
			MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
			message.setFrom(new InternetAddress(row.get("from")));
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(c.path("email").asText()));
			message.setSubject(row.get("subject"));
			message.setText(row.get("body"));
			user.deliver(message);
		}
		lines.add("IMAPS localhost:" + c.path("port").asInt() + "  user " + c.path("user").asText() + " / " + c.path("password").asText()
				+ ", folders INBOX, " + c.path("folders") + "; SMTP localhost:" + c.path("smtp_port").asInt() + " delivers to "
				+ c.path("email").asText());
	}

	static void startFtp(List<String> lines) throws Exception
	{
		JsonNode c = Data.credentials("ftp");
		// The FTP home is a new, empty temporary directory on every start, so unlike a standing
		// FTP server, files uploaded in one run are gone in the next.
		Path home = Files.createTempDirectory("standin-ftp");
		FtpServerFactory server = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(c.path("port").asInt());
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassivePorts(c.path("passive_ports").asText());
		data.setPassiveExternalAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		server.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(c.path("user").asText());
		user.setPassword(c.path("password").asText());
		user.setHomeDirectory(home.toString());
		user.setAuthorities(List.of(new WritePermission()));
		server.getUserManager().save(user);
		FtpServer ftp = server.createServer();
		ftp.start();
		lines.add("FTP   localhost:" + c.path("port").asInt() + "  user " + c.path("user").asText() + " / " + c.path("password").asText()
				+ ", passive ports " + c.path("passive_ports").asText() + ", home " + home);
	}

	static void startSftp(List<String> lines) throws Exception
	{
		JsonNode c = Data.credentials("sftp");
		Path sshDir = Path.of(System.getProperty("vfs.sftp.sshdir", "stubs/ssh"));
		// The SFTP root is likewise a fresh temporary directory on every start.
		Path home = Files.createTempDirectory("standin-sftp");
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(c.path("port").asInt());
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(sshDir.resolve("host_key"));
		hostKey.setAlgorithm("RSA");
		sshd.setKeyPairProvider(hostKey);
		sshd.setPasswordAuthenticator((user, password, session) -> user.equals(c.path("user").asText()) && password.equals(c.path("password").asText()));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(home));
		sshd.setCommandFactory((channel, command) -> new NoExec());
		sshd.start();
		// known_hosts names this host key, so clients keep StrictHostKeyChecking "yes".
		KeyPair key = hostKey.loadKeys(null).iterator().next();
		// known_hosts is rewritten on every start, but SimpleGeneratorHostKeyProvider creates
		// host_key only when it is missing and loads it after that, so the key line changes only
		// if host_key is deleted.
		Files.writeString(sshDir.resolve("known_hosts"), "# The stand-in SFTP server's host key, written by the stand-in launcher (stubs/standins).\n[localhost]:" + c.path("port").asInt() + " " + PublicKeyEntry.toString(key.getPublic()) + "\n");
		lines.add("SFTP  localhost:" + c.path("port").asInt() + "  user " + c.path("user").asText() + " / " + c.path("password").asText()
				+ ", home " + home + "; known_hosts in " + sshDir + " (-Dvfs.sftp.sshdir=" + sshDir + ")");
	}
}
