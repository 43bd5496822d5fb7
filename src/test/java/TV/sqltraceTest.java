/*
 * Checks the SQL trace import through pass: each record becomes a z_sqltrace row with its SQL both
 * as logged and with the parameters filled in, some file names are skipped, and a second run adds
 * only appended records.
 */
package TV;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class sqltraceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static String[] record(String user, String action) {
		return new String[] {
				"StartAction: " + action + " Date: Thu Dec 17 10:05:01 UTC 2026 UserName: " + user + " SessionId: 5000123__ABC",
				"PMD:STATEMENT: npt.getProjects in niku.xql at Thu Dec 17 10:05:02 UTC 2026",
				"Non-SQL Time: 20",
				"SELECT id FROM inv_investments",
				"WHERE id = ? AND name = ?",
				"NDE",
				"PreparedStatement: setInt(): 1, 5000001",
				"PreparedStatement: setString(): 2, A$B\\C",
				"ExecuteTime: 15",
				"Open Time: 3"};
	}

	@Test
	public void recordsBecomeRowsWithTheirParametersFilledInOnceAndAppendedRecordsAreAdded() throws Exception {
		pass pass = new pass(folder.getRoot()).set("number_sql_log_lines", "3");
		// Row 1 takes the statement's time, session 5000123 from before "__", the SQL lines joined
		// with spaces, and each '?' replaced in order by a quoted value, with $ and \ kept
		// literally.
		pass.write("sqltrace/app-trace.log", record("jdoe", "npt.overview"));
		// Row 2 drops the .500, collapses runs of spaces, ends at PMD, fills setNull as a bare
		// null, and keeps non_sql_time 20 from the record before, since this record has no such
		// line.
		pass.write("sqltrace/app-trace.log",
				"StartAction: homeAction Date: Thu Dec 17 10:06:00 UTC 2026 UserName: asmith SessionId: 5000456__XYZ",
				"PMD:STATEMENT-SET: home.getPortlets in niku.xql at Thu Dec 17 10:06:01.500 UTC 2026",
				"update   prt_portlets set x = ?",
				"PMD",
				"PreparedStatement: setNull(): 1, 12",
				"ExecuteTime: 7",
				"Open Time: 0");
		// Neither this file nor process_admin.log yields a row.
		pass.write("sqltrace/UnknownSession.log", record("nobody", "unknown"));
		pass.write("sqltrace/process_admin.log", record("admin", "process"));
		pass.run();
		// This record's time is older than row 2's, yet it is still added as row 3.
		pass.write("sqltrace/app-trace.log", record("bwhite", "npt.later"));
		pass.run();
		assertEquals(Arrays.asList(
				"1|sqltrace/app-trace.log|2026-12-17 10:05:02|jdoe|5000123|npt.overview|npt.getProjects|20|SELECT id FROM inv_investments WHERE id = ? AND name = ? |SELECT id FROM inv_investments WHERE id = '5000001' AND name = 'A$B\\C' |15|3",
				"2|sqltrace/app-trace.log|2026-12-17 10:06:01|asmith|5000456|homeAction|home.getPortlets|20|update prt_portlets set x = ?|update prt_portlets set x = null|7|0",
				"3|sqltrace/app-trace.log|2026-12-17 10:05:02|bwhite|5000123|npt.later|npt.getProjects|20|SELECT id FROM inv_investments WHERE id = ? AND name = ? |SELECT id FROM inv_investments WHERE id = '5000001' AND name = 'A$B\\C' |15|3"),
				pass.rows("select * from z_sqltrace order by id"));
	}
}
