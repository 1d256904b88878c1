/*
 * Exercises ImapDataTap against a GreenMail IMAPS server. Setup creates one user, three unseen
 * messages in the inbox and an empty Done folder. The tests then read mail, filter it by flag and
 * by UID range, mark and move messages, and check which calls the tap refuses before connect or
 * after close. The first test changes the mailbox, which later connections read back.
 */
package tenx.common.plumblets;

import static org.junit.jupiter.api.Assertions.*;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.user.GreenMailUser;

import standins.FileAndMailServers;
import standins.StandIns;

/** ImapDataTap against GreenMail's IMAPS, started by the stand-in launcher. */
class ImapDataTapTest
{
	@BeforeAll
	static void mailbox() throws Exception
	{
		StandIns.start();
		// The login name tester, not the mail address, is what connect() later uses; Done is
		// created as the target for moveMessage.
		GreenMailUser user = FileAndMailServers.mail().setUser("tester@plumblets.test", "tester", "tester-pw");
		FileAndMailServers.mail().getManagers().getImapHostManager().createMailbox(user, "Done");
		// Three messages with subjects "mail 1" to "mail 3", none seen yet; the counts in the
		// tests depend on this order and number.
		for (int i = 1; i <= 3; i++)
		{
			MimeMessage m = new MimeMessage(Session.getInstance(System.getProperties()));
			m.setFrom("sender@plumblets.test");
			m.setRecipients(Message.RecipientType.TO, "tester@plumblets.test");
			m.setSubject("mail " + i);
			m.setText("body " + i);
			user.deliver(m);
		}
	}

	private static ImapDataTap connect(String folder) throws Exception
	{
		return new ImapDataTap("test").newConnection().setHost("localhost").setPort(3993).setUserName("tester")
				.setPassword("tester-pw").setFolder(folder).connect();
	}

	@Test
	void readsMarksAndMovesMail() throws Exception
	{
		ImapDataTap tap = connect("inbox");
		// The imaps store reads its timeouts under mail.imaps.*.
		assertEquals("60000", System.getProperty("mail.imaps.timeout"));
		Message[] all = tap.getMessages();
		assertEquals(3, all.length);
		assertEquals("mail 1", all[0].getSubject());
		// Fetching the messages with getMessages() did not mark them seen, so all three are still
		// UN_SEEN.
		assertEquals(3, tap.getMessages(ImapDataTap.IMAP_FLAGS.UN_SEEN).length);
		long first = tap.getMessageUID(all[0]);
		long second = tap.getMessageUID(all[1]);
		// The range from a UID to LASTUID includes both ends: from the second message it finds 2,
		// and from the first it finds all 3.
		assertEquals(2, tap.getMessages(second, ImapDataTap.LASTUID).length);
		assertEquals(3, tap.getMessages(first, ImapDataTap.LASTUID).length);

		tap.markAsSeen(first);
		assertEquals(2, tap.getMessages(ImapDataTap.IMAP_FLAGS.UN_SEEN).length);
		// After the move the inbox holds two messages, and only the third is unseen, which the
		// next connection checks.
		tap.moveMessage(second, "Done");
		tap.close();

		// A null folder opens the inbox, as the counts of 2 and 1 show.
		ImapDataTap again = connect(null);
		assertEquals(2, again.getMessages().length);
		assertEquals(1, again.getMessages(ImapDataTap.IMAP_FLAGS.UN_SEEN).length);
		again.close();
		ImapDataTap done = connect("Done");
		assertEquals("mail 2", done.getMessages()[0].getSubject());
		done.close();
	}

	@Test
	void refusesMissingSettingsAndSettersAfterConnect() throws Exception
	{
		ImapDataTap noPassword = new ImapDataTap("test").newConnection().setHost("localhost").setPort(3993).setUserName("tester");
		// A missing password or port is only refused at connect(), with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, noPassword::connect);
		ImapDataTap noPort = new ImapDataTap("test").newConnection().setHost("localhost").setUserName("tester").setPassword("tester-pw");
		assertThrows(IllegalArgumentException.class, noPort::connect);

		ImapDataTap tap = connect("inbox");
		// Once connected, setters and a second connect() throw IllegalStateException; after
		// close(), reads do too.
		assertThrows(IllegalStateException.class, () -> tap.setFolder("Done"));
		assertThrows(IllegalStateException.class, tap::connect);
		tap.close();
		assertThrows(IllegalStateException.class, tap::getMessages);
	}
}
