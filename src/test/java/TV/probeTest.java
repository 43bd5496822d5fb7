/*
 * Checks the database probe through pass: a reachable database gives a true line in uptime.csv and
 * a z_uptime_stats row and sends no mail, a refused login gives a false row plus one alert mail,
 * and encrypted passwords in the settings are decrypted before connecting.
 */
package TV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

public class probeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Rule
	public GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());

	pass pass() throws Exception {
		// Mails go to the GreenMail server on the port that this rule picked.
		return new pass(folder.getRoot()).set("mail_port", String.valueOf(smtp.getSmtp().getPort()));
	}

	String csv(pass pass) throws Exception {
		return new String(Files.readAllBytes(new File(pass.dir, "uptime.csv").toPath()));
	}

	@Test
	public void reachableDatabaseGivesACsvLineAndASuccessfulRow() throws Exception {
		pass pass = pass();
		pass.run();
		assertTrue(csv(pass), csv(pass).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d;DB;niku;true;niku;n/a\\s*"));
		// The n/a duration of the CSV line is stored as 0.
		assertEquals("[1|niku|DB|TRUE|niku|0]", pass.rows("select id, item, type, success, query, duration from z_uptime_stats").toString());
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	public void wrongPasswordGivesAFailedRowAndAMail() throws Exception {
		pass pass = pass();
		// The database is created with the shipped login first, so the changed password below is
		// the only difference.
		pass.clarity();
		pass.set("dbclar_pass", "wrong").run();
		assertTrue(csv(pass), csv(pass).endsWith(";DB;niku;false;no login tested;n/a" + System.lineSeparator()));
		assertEquals("[niku|FALSE]", pass.rows("select item, success from z_uptime_stats").toString());
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("Clarity database on localhost is not reachable", mails[0].getSubject());
		assertTrue(GreenMailUtil.getBody(mails[0]), GreenMailUtil.getBody(mails[0]).contains("The Clarity database niku refused"));
		assertEquals("admin@localhost", mails[0].getAllRecipients()[0].toString());
	}

	@Test
	public void encryptedPasswordsConnect() throws Exception {
		// made with: printf %s 'cic' | openssl enc -aes-128-ecb -K 54565f30310000000000000000000000 | base64
		pass pass = pass().set("db_pass_encrypted", "true").set("db_pass", "O6vt/BUQyyeLmaka4E8b1w==");
		// The other database is created while dbclar_pass is still plain, so the run succeeds only
		// if the encrypted form decrypts to that same password, and the program's own password
		// must decrypt to the one pass.cic uses.
		pass.set("dbclar_pass", "secret").clarity();
		pass.set("dbclar_pass_encrypted", "true").set("dbclar_pass", "+C5RgqckCFaMQ/961CMkHA==");
		String output = pass.run();
		assertTrue(output, output.contains("CIC mssql connection established."));
		assertEquals("[1]", pass.rows("select count(*) from z_uptime_stats where success = true").toString());
	}
}
