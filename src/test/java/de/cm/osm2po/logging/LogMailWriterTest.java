/*
 * Runs a LogMailWriter against an in-process GreenMail SMTP server that requires login. It checks
 * which levels are mailed and when, that the subject is built from prefix, counter and level, and
 * that lines of a single dot arrive intact. A second test checks that Smtp gives up and closes
 * when a server never greets.
 */
package de.cm.osm2po.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import de.cm.osm2po.Config;
import de.cm.osm2po.service.ServiceTest;
import de.cm.osm2po.service.Smtp;

import jakarta.mail.internet.MimeMessage;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class LogMailWriterTest {

	@Test
	void mailsAtMessageLevelAndOnCloseWithPrefixCounterAndLevel() throws Exception {
		int port = ServiceTest.freePort();
		// Listens on a free loopback port and requires login, so the writer must send its user and
		// password.
		GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.getManagers().getSmtpManager().getUserManager().setAuthRequired(true);
		greenMail.setUser("osm2po@localhost", "user", "secret");
		greenMail.start();
		try {
			String[] args = {"log.2.class=" + LogMailWriter.class.getName(), "log.2.host=127.0.0.1",
					"log.2.port=" + port, "log.2.ssltls=false", "log.2.user=user", "log.2.pass=secret",
					"log.2.from=osm2po <osm2po@localhost>", "log.2.to=admin@localhost", "log.2.prefix=TEST", "log.2.level=warn"};
			Config config = new Config(args);
			Log log = config.getLog();
			// debug is not collected at all. info is held until a message-level entry sends both
			// lines in one mail.
			log.debug("not mailed");
			log.info("first line");
			log.message("message line");
			assertTrue(greenMail.waitForIncomingEmail(5000, 1));
			// A warning is held back until close. Its lines of a single dot must arrive as written
			// rather than ending the SMTP data.
			log.warn("held back\r\n.\r\n.profile");
			config.close();
			assertTrue(greenMail.waitForIncomingEmail(5000, 2));

			MimeMessage[] mails = greenMail.getReceivedMessages();
			assertEquals("TEST-LOG[1]-MESSAGE", mails[0].getSubject());
			assertEquals("[INFO] first line\n[MESSAGE] message line", GreenMailUtil.getBody(mails[0]).replace("\r", "").trim());
			assertEquals("admin@localhost", mails[0].getAllRecipients()[0].toString());
			assertEquals("TEST-LOG[2]-WARN", mails[1].getSubject());
			assertEquals("[WARN] held back\n.\n.profile", GreenMailUtil.getBody(mails[1]).replace("\r", "").trim());

			// A fresh Config sends a message-level entry at once, so its close has nothing left to
			// send.
			Config again = new Config(args);
			again.getLog().message("sent at once");
			assertTrue(greenMail.waitForIncomingEmail(5000, 3));
			again.close(); // holds nothing, so sends nothing
			assertEquals(3, greenMail.getReceivedMessages().length);
		} finally {
			greenMail.stop();
		}
	}

	@Test
	void theConnectionIsClosedWhenTheServerNeverGreets() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			// send returns false instead of hanging when no greeting comes.
			assertFalse(new Smtp(null, "a@localhost", "127.0.0.1", silent.getLocalPort(), false, "u", "p").send("s", "b@localhost", "t"));
			try (Socket s = silent.accept()) {
				// The timeout bounds the wait, and a read of -1 shows that the client closed its
				// side.
				s.setSoTimeout(1000);
				assertEquals(-1, s.getInputStream().read());
			}
		}
	}
}
