/*
 * Checks the access log import end to end through pass: which lines and files become z_access_logs
 * rows, how login, failed login and logout actions become z_session_history rows with user and
 * timeout looked up in the other database, and how a later run closes sessions whose timeout has
 * passed.
 */
package TV;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class accessLogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds a pipe-separated access line; a session argument of "-" stands for none, and any
	 * other value is placed as is in the session field.
	 */
	static String pipe(String time, String action, String session) {
		return "127.0.0.1|[17/Dec/2026:" + time + " +0000]|GET /niku/app?action=" + action + " HTTP/1.1|512|" + session + "|200|";
	}

	@Test
	public void pipeAndBracketLinesBecomeRows() throws Exception {
		pass pass = new pass(folder.getRoot());
		pass.write("access/access-1.log",
				pipe("10:05:01", "X", "sessionId=5000123__ABC"),
				"127.0.0.1|[17/Dec/2026:10:05:02 +0000]|GET /niku/images/logo.gif HTTP/1.1|512|-|200|",
				"10.1.2.3 - - [17/Dec/2026:10:06:00 +0000] \"GET /niku/app?action=npt.overview&id=5 HTTP/1.1\" 404 512");
		// Neither this file nor the gif request shows up in the expected rows, and the
		// bracket-format line keeps an empty session_key and field3.
		pass.write("access/other.log", pipe("10:07:00", "Y", "-"));
		pass.run();
		assertEquals(Arrays.asList(
				"1|access/access-1.log|2026-12-17 10:05:01|127.0.0.1|/niku/app?action=X|X|5000123__ABC|512|200",
				"2|access/access-1.log|2026-12-17 10:06:00|10.1.2.3|/niku/app?action=npt.overview&id=5|npt.overview|||404"),
				pass.rows("select id, logfile, timestamp, address, url, action, session_key, field3, http_status from z_access_logs order by id"));
	}

	@Test
	public void loginsFailedLoginsAndLogoutsMakeTheSessionHistory() throws Exception {
		pass pass = new pass(folder.getRoot());
		// Session 5000123 is the part of the key before "__", and the option value 30 comes back
		// as the session's timeout.
		pass.clarity("insert into cmn_sec_users values (1, 'jdoe')",
				"insert into cmn_session_audits values (5000123, 1, timestamp '2026-12-17 10:00:15')",
				"insert into cmn_option_values values (8, '30')");
		pass.write("access/access.log",
				pipe("10:00:00", "security.loginAction", "-"),
				pipe("10:00:05", "security.loginAction", "-"),
				pipe("10:00:10", "security.loginAction", "-"),
				pipe("10:00:15", "homeAction", "sessionId=5000123__ABC"),
				pipe("10:20:00", "security.logoutAction", "sessionId=5000123__ABC"));
		pass.run();
		// Three login actions without a session give a single failed_login row, timed at the first
		// of them.
		assertEquals(Arrays.asList(
				"-1|failed_login|null|0|2026-12-17 10:00:00|2026-12-17 10:00:00",
				"5000123|5000123__ABC|jdoe|30|2026-12-17 10:00:15|2026-12-17 10:20:00"),
				pass.rows("select session_id, transaction_name, user_name, timeout, login, logout from z_session_history order by login"));
	}

	@Test
	public void sessionsWhoseTimeoutHasPassedAreExpired() throws Exception {
		pass pass = new pass(folder.getRoot());
		pass.run();
		// Logins 31 and 29 minutes back with a 30-minute timeout: only the first expires, and its
		// logout is login plus 30 minutes, so datediff gives 30 rather than 31.
		pass.update("insert into z_session_history (session_id, user_name, timeout, login) values ('5000001', 'old', 30, dateadd(minute, -31, current_timestamp))",
				"insert into z_session_history (session_id, user_name, timeout, login) values ('5000002', 'young', 30, dateadd(minute, -29, current_timestamp))");
		pass.run();
		assertEquals(Arrays.asList("old|30", "young|null"),
				pass.rows("select user_name, datediff(minute, login, logout) from z_session_history order by user_name"));
	}
}
