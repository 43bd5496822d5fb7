/*
 * Checks table installation through pass: the first run creates ten z_ tables with their indexes,
 * later runs find them, and the reinstall and emptytables arguments drop or truncate all ten. The
 * counts read the log, which keeps growing across runs.
 */
package TV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class installTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static final String TABLES = "select count(*) from information_schema.tables where table_name like 'Z%'";

	/**
	 * Counts matches of the regex part; the -1 limit keeps trailing empty pieces, so a match at
	 * the very end still counts.
	 */
	static int count(String text, String part) {
		return text.split(part, -1).length - 1;
	}

	@Test
	public void firstRunCreatesTheTenTablesAndTheNextFindsThem() throws Exception {
		pass pass = new pass(folder.getRoot());
		pass.run();
		// Index creation also logs " created.", so those lines are subtracted to leave the tables
		// alone.
		assertEquals(10, count(pass.log(), " created.\n") - count(pass.log(), "Index "));
		assertEquals("[10]", pass.rows(TABLES).toString());
		assertEquals("[10]", pass.rows("select count(*) from information_schema.indexes where index_name like 'Z%\\_I_'").toString());
		pass.run();
		assertEquals(10, count(pass.log(), " already exists."));
	}

	@Test
	public void installsOnOracle() throws Exception {
		pass pass = new pass(folder.getRoot()).set("db_vendor", "oracle").set("db_port", "1521");
		pass.run();
		assertEquals("[10]", pass.rows(TABLES).toString());
		pass.run();
		assertEquals(10, count(pass.log(), " already exists."));
		assertTrue(pass.log().contains("Table z_sqltrace created."));
	}

	@Test
	public void reinstallDropsTheRowsAndEmptytablesKeepsTheTables() throws Exception {
		pass pass = new pass(folder.getRoot());
		pass.run();
		pass.run();
		assertEquals("[2]", pass.rows("select count(*) from z_uptime_stats").toString());
		pass.run("reinstall");
		assertEquals(10, count(pass.log(), "dropped."));
		assertEquals("[1]", pass.rows("select count(*) from z_uptime_stats").toString());
		pass.run();
		pass.run("emptytables");
		assertEquals(10, count(pass.log(), "truncated."));
		assertEquals("[1]", pass.rows("select count(*) from z_uptime_stats").toString());
		// Runs two, four and five each find all ten tables, while the reinstall run recreates them
		// instead, giving 30.
		assertEquals(30, count(pass.log(), " already exists."));
	}
}
