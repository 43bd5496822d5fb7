/*
 * Checks the app and bg log imports through pass: each line with a level and time becomes one row,
 * continuation lines are dropped, unchanged files are skipped, appended lines count only when
 * newer than the last row, and alert strings send one mail per match unless the line holds an
 * exclusion string.
 */
package TV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

public class appLogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Rule
	public GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());

	static final String ENTRIES = "select num_timestamp, timestamp, log_level, message, logfile, tenant, user_name, session_info from z_log_entries order by id";

	@Test
	public void appLinesBecomeRowsOnceAndAppendedLinesAreAdded() throws Exception {
		pass pass = new pass(folder.getRoot());
		pass.write("app.log",
				"SYS   2026-12-17 10:00:00,000 [main] niku.startup (clarity:admin:0) Server started",
				"ERROR 2026-12-17 10:05:01,123 [http-1] niku.xql2 (tenant:user:session:action) text",
				"	at niku.xql2.Query(Query.java:12)",
				"INFO  2026-12-17 10:06:00,000 [http-2] niku.union (t:u:s) done");
		pass.run();
		// Epoch milliseconds in the local zone; the next two lines are 5 min 1.123 s and 6 min
		// later, so 301123 and 360000 are added.
		long first = java.sql.Timestamp.valueOf("2026-12-17 10:00:00").getTime();
		// The text in parentheses splits on ':' into tenant and user, with everything after the
		// second colon kept as session_info, so session:action stays whole; the indented at line
		// is not a row.
		assertEquals(Arrays.asList(
				first + "|2026-12-17 10:00:00|SYS|[main] niku.startup (clarity:admin:0) Server started|app.log|clarity|admin|0",
				(first + 301123) + "|2026-12-17 10:05:01.123|ERROR|[http-1] niku.xql2 (tenant:user:session:action) text|app.log|tenant|user|session:action",
				(first + 360000) + "|2026-12-17 10:06:00|INFO|[http-2] niku.union (t:u:s) done|app.log|t|u|s"), pass.rows(ENTRIES));

		String output = pass.run();
		// A second run over an unchanged file reads no file and adds nothing.
		assertTrue(output, output.contains("Processing 0 APP Logfiles"));
		assertEquals("[3]", pass.rows("select count(*) from z_log_entries").toString());

		// The WARN line has the same time as row 3 and is skipped; only the strictly newer DEBUG
		// line becomes row 4.
		pass.write("app.log",
				"WARN  2026-12-17 10:06:00,000 [http-3] niku.old (a:b:c) not newer than the last row",
				"DEBUG 2026-12-17 10:07:00,000 [http-4] niku.new (a:b:c) newer");
		pass.run();
		assertEquals("[4|DEBUG|[http-4] niku.new (a:b:c) newer]", pass.rows("select id, log_level, message from z_log_entries where id > 3").toString());
	}

	@Test
	public void alertStringsSendMailsUnlessAnExclusionStringIsThere() throws Exception {
		pass pass = new pass(folder.getRoot()).set("send_mails", "true").set("mail_port", String.valueOf(smtp.getSmtp().getPort()));
		pass.set("alert_strings", "FATAL,OutOfMemoryError").set("exclusion_strings", "IGNORE_THIS,Known");
		pass.write("app.log",
				"FATAL 2026-12-17 10:05:01,123 [http-1] niku.xql2 (t:u:s) java.lang.OutOfMemoryError",
				"FATAL 2026-12-17 10:05:02,000 [http-1] niku.xql2 (t:u:s) Known problem",
				"ERROR 2026-12-17 10:05:03,000 [http-1] niku.xql2 (t:u:s) nothing to tell");
		pass.run();
		MimeMessage[] mails = smtp.getReceivedMessages();
		// The first line holds both alert strings and gives one mail for each, in settings order;
		// the second holds an exclusion string and the third no alert string, yet all three are
		// still rows.
		assertEquals(2, mails.length);
		assertEquals("Alert FATAL in app.log", mails[0].getSubject());
		assertEquals("Alert OutOfMemoryError in app.log", mails[1].getSubject());
		assertEquals("This line was found: FATAL 2026-12-17 10:05:01,123 [http-1] niku.xql2 (t:u:s) java.lang.OutOfMemoryError", GreenMailUtil.getBody(mails[0]).trim());
		assertEquals("[3]", pass.rows("select count(*) from z_log_entries").toString());
	}

	@Test
	public void mailTextsKeepATextWithoutThePlaceholderAndALineThatHoldsIt() throws Exception {
		pass pass = new pass(folder.getRoot()).set("send_mails", "true").set("mail_port", String.valueOf(smtp.getSmtp().getPort()));
		pass.message("message_subject_error_found", "Alert in {logfile}");
		pass.write("app.log", "FATAL 2026-12-17 10:05:01,123 [http-1] niku.xql2 (t:u:s) template {keyword} unknown");
		pass.run();
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		// The subject template lacks {keyword}, yet the mail still goes out, and the {keyword}
		// text inside the found line reaches the body unchanged.
		assertEquals("Alert in app.log", mails[0].getSubject());
		assertEquals("This line was found: FATAL 2026-12-17 10:05:01,123 [http-1] niku.xql2 (t:u:s) template {keyword} unknown", GreenMailUtil.getBody(mails[0]).trim());
	}

	@Test
	public void bgLinesBecomeRowsOnceAndSendMails() throws Exception {
		pass pass = new pass(folder.getRoot()).set("send_mails", "true").set("mail_port", String.valueOf(smtp.getSmtp().getPort()));
		pass.write("bg.log",
				"WARN  2026-12-17 10:03:00,000 [bg-1] niku.job (t:u:s) slow job",
				"	at niku.job.Run(Run.java:1)",
				"FATAL 2026-12-17 10:04:00,000 [bg-1] niku.job (t:u:s) job died");
		pass.run();
		pass.run();
		assertEquals(Arrays.asList("1|WARN|[bg-1] niku.job (t:u:s) slow job|bg.log", "2|FATAL|[bg-1] niku.job (t:u:s) job died|bg.log"),
				pass.rows("select id, log_level, message, logfile from z_bg_entries order by id"));
		// The second run adds neither rows nor mails, and with the shipped alert strings only the
		// FATAL line alerts.
		assertEquals(1, smtp.getReceivedMessages().length);
		assertEquals("Alert FATAL in bg.log", smtp.getReceivedMessages()[0].getSubject());
		assertFalse(pass.log().contains("checkBGLogfile failed"));
	}
}
