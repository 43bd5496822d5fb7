/*
 * Checks that the hardware sampling writes one Available MBytes row and one Percentage Processor
 * Time row for each host in servers, all sharing one num_timestamp, under both the windows and AIX
 * settings.
 */
package TV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class typePerfTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Ordered by host, then type, so the result compares directly with EXPECTED.
	 */
	static final String ROWS = "select host, type from z_typeperf order by host, type";

	static final List<String> EXPECTED = Arrays.asList("appserver|Available MBytes", "appserver|Percentage Processor Time",
			"localhost|Available MBytes", "localhost|Percentage Processor Time");

	/**
	 * Values are checked only for range: processor time within 0 to 100 and available memory above
	 * 0.
	 */
	void check(pass pass) throws Exception {
		assertEquals(EXPECTED, pass.rows(ROWS));
		// A single distinct num_timestamp means every sample of the run shares one time.
		assertEquals("[1]", pass.rows("select count(distinct num_timestamp) from z_typeperf").toString());
		for (String value : pass.rows("select value from z_typeperf where type = 'Percentage Processor Time'")) {
			assertTrue(value, Double.parseDouble(value) >= 0 && Double.parseDouble(value) <= 100);
		}
		for (String value : pass.rows("select value from z_typeperf where type = 'Available MBytes'")) {
			assertTrue(value, Double.parseDouble(value) > 0);
		}
	}

	@Test
	public void windowsSamplesEachServerWithTypeperf() throws Exception {
		pass pass = new pass(folder.getRoot()).set("hw_architecture", "windows").set("servers", "localhost,appserver");
		pass.run();
		check(pass);
	}

	@Test
	public void aixSamplesEachServerWithVmstat() throws Exception {
		pass pass = new pass(folder.getRoot()).set("hw_architecture", "AIX").set("servers", "localhost,appserver");
		pass.run();
		check(pass);
	}
}
