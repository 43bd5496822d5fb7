/*
 * Checks the three gc_type formats of the GC log import through pass. Each record becomes a
 * z_gc_entries row with heap before, after and total, pause and file, and a second run adds only
 * appended records. Standard lines carry seconds since start, which are added to the last server
 * start in the paired app log.
 */
package TV;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class gcLogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static final String ROWS = "select timestamp, category, heap_before, heap_after, heap_total, pause_ms, logfile from z_gc_entries order by id";

	@Test
	public void standardTimesCountFromTheLastStartOfTheAppServer() throws Exception {
		// The GC files pair with the app logs by position: gc2.log with app.log, and gc.log with
		// app2.log.
		pass pass = new pass(folder.getRoot()).set("clarity_app_logfiles", "app.log,app2.log").set("clarity_gcfiles", "gc2.log,gc.log");
		pass.write("app.log",
				"SYS   2026-12-17 08:00:00,000 [main] niku.startup (::) Server started",
				"SYS   2026-12-17 10:00:00,000 [main] niku.startup (::) Server started again",
				"INFO  2026-12-17 10:30:00,000 [main] niku.other (::) later");
		pass.write("app2.log", "SYS   2026-12-17 11:00:00,000 [main] niku.startup (::) Server started");
		pass.write("gc.log",
				"12.345: [GC 12345K->2345K(65536K), 0.0123 secs]",
				"20.000: [Full GC 22345K->1345K(65536K), 0.5000 secs]");
		pass.write("gc2.log", "1.000: [GC 100K->50K(200K), 0.0010 secs]");
		pass.run();
		pass.write("gc.log", "30.000: [GC 32345K->3345K(65536K), 0.0200 secs]");
		pass.run();
		// The 1.000 s of gc2.log added to the last start in app.log, at 10:00:00 and not 08:00,
		// gives 10:00:01; the 12.345 s of gc.log count from the 11:00:00 start in app2.log.
		assertEquals(Arrays.asList(
				"2026-12-17 10:00:01|GC|100|50|200|0.001|gc2.log",
				"2026-12-17 11:00:12.345|GC|12345|2345|65536|0.0123|gc.log",
				"2026-12-17 11:00:20|Full GC|22345|1345|65536|0.5|gc.log",
				"2026-12-17 11:00:30|GC|32345|3345|65536|0.02|gc.log"), pass.rows(ROWS));
	}

	@Test
	public void websphereCyclesBecomeRows() throws Exception {
		pass pass = new pass(folder.getRoot()).set("gc_type", "websphere");
		pass.write("gc.log",
				"<AF[1]: Allocation Failure. need 528 bytes, 0 ms since last AF or CON> GC cycle started Thu Dec 17 10:00:00 2026",
				"<GC(1): mark stack overflow>",
				"<GC(1): freed 524288 bytes, 25% free (1024/4096), in 12 ms>",
				"<AF[2]: Allocation Failure. need 64 bytes, 60000 ms since last AF or CON> GC cycle started Thu Dec 17 10:01:00 2026",
				"<GC(2): freed 1048576 bytes, 50% free (2048/4096), in 20 ms>");
		pass.run();
		pass.write("gc.log",
				"<AF[3]: Allocation Failure. need 64 bytes, 60000 ms since last AF or CON> GC cycle started Thu Dec 17 10:02:00 2026",
				"<GC(3): freed 2048 bytes, 75% free (3072/4096), in 5 ms>");
		pass.run();
		// heap_after is the total minus the free figure in parentheses, and heap_before adds the
		// freed bytes to it: 4096 − 1024 = 3072, then 524288 + 3072 = 527360; the mark stack line
		// is ignored.
		assertEquals(Arrays.asList(
				"2026-12-17 10:00:00|GC|527360|3072|4096|12.0|gc.log",
				"2026-12-17 10:01:00|GC|1050624|2048|4096|20.0|gc.log",
				"2026-12-17 10:02:00|GC|3072|1024|4096|5.0|gc.log"), pass.rows(ROWS));
	}

	@Test
	public void tenuredRecordsBecomeRows() throws Exception {
		pass pass = new pass(folder.getRoot()).set("gc_type", "tenured");
		pass.write("gc.log",
				"<af type=\"tenured\" id=\"1\" timestamp=\"Dec 17 10:00:00 2026\" intervalms=\"1500.25\">",
				"  <tenured freebytes=\"262144\" totalbytes=\"1048576\" percent=\"25\" />",
				"  <gc type=\"global\" id=\"1\" totalid=\"1\" intervalms=\"1500.30\">",
				"    <tenured freebytes=\"700000\" totalbytes=\"1048576\" percent=\"66\" />",
				"  </gc>",
				"  <tenured freebytes=\"786432\" totalbytes=\"1048576\" percent=\"75\" />",
				"  <time totalms=\"12.345\" />",
				"</af>",
				"<af type=\"tenured\" id=\"2\" timestamp=\"Dec 17 10:01:00 2026\" intervalms=\"60000.00\">",
				"  <tenured freebytes=\"524288\" totalbytes=\"1048576\" percent=\"50\" />",
				"  <gc type=\"global\" id=\"2\" totalid=\"2\" intervalms=\"60000.00\">",
				"  </gc>",
				"  <tenured freebytes=\"917504\" totalbytes=\"1048576\" percent=\"87\" />",
				"  <time totalms=\"20.5\" />",
				"</af>");
		pass.run();
		pass.write("gc.log",
				"<af type=\"tenured\" id=\"3\" timestamp=\"Dec 17 10:02:00 2026\" intervalms=\"500.00\">",
				"  <tenured freebytes=\"0\" totalbytes=\"1048576\" percent=\"0\" />",
				"  <gc type=\"global\" id=\"3\" totalid=\"3\" intervalms=\"500.00\">",
				"  </gc>",
				"  <tenured freebytes=\"1048576\" totalbytes=\"1048576\" percent=\"100\" />",
				"  <time totalms=\"1.5\" />",
				"</af>");
		// The first record starts at its own timestamp plus intervalms, and 1500.25 ms gives
		// 10:00:01.5; each later record adds its intervalms to the previous row, even across runs:
		// +60 s gives 10:01:01.5 and +0.5 s gives 10:01:02.
		pass.run();
		// Sizes are bytes over 1024, with before taken from the first tenured line and after from
		// the last: (1048576 − 262144)/1024 = 768 and (1048576 − 786432)/1024 = 256, while the
		// tenured line inside gc is unused.
		assertEquals(Arrays.asList(
				"2026-12-17 10:00:01.5|GC|768|256|1024|12.345|gc.log",
				"2026-12-17 10:01:01.5|GC|512|128|1024|20.5|gc.log",
				"2026-12-17 10:01:02|GC|1024|0|1024|1.5|gc.log"), pass.rows(ROWS));
	}
}
