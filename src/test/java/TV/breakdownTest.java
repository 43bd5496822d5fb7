/*
 * Checks that z_time_breakdown holds one row per minute of the span of the imported app and bg
 * logs, and that later runs extend it without duplicates.
 */
package TV;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class breakdownTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void eachMinuteOfTheImportsGetsOneRow() throws Exception {
		pass pass = new pass(folder.getRoot());
		pass.write("app.log", "INFO  2026-12-17 10:00:00,000 [main] niku.a (::) first", "INFO  2026-12-17 10:04:10,000 [main] niku.a (::) between");
		pass.write("bg.log", "INFO  2026-12-17 10:09:00,000 [bg] niku.b (::) last");
		pass.run();
		// The imports span 10:00:00 to 10:09:00; only minutes that start strictly before the
		// latest time get a row, so 10:00 to 10:08 makes 9 rows.
		assertEquals("[9|2026-12-17 10:00:00|2026-12-17 10:08:00]", pass.rows("select count(*), min(timestamp), max(timestamp) from z_time_breakdown").toString());
		assertEquals("[2026|12|17|10|04|" + java.sql.Timestamp.valueOf("2026-12-17 10:04:00").getTime() + "]",
				pass.rows("select time_year, time_month, time_day, time_hour, time_minute, num_timestamp from z_time_breakdown where timestamp = '2026-12-17 10:04:00'").toString());

		pass.write("app.log", "INFO  2026-12-17 10:12:30,000 [main] niku.a (::) later");
		pass.run();
		// With 10:12:30 as the latest time, minutes 10:09 to 10:12 are added: 13 rows, each
		// num_timestamp distinct.
		assertEquals("[13|13|2026-12-17 10:12:00]", pass.rows("select count(*), count(distinct num_timestamp), max(timestamp) from z_time_breakdown").toString());
	}
}
