/*
 * Runs one pass in a fixed order: connect, apply the reinstall or emptytables arguments, make sure
 * the ten z_ tables and the z_ins_sqltrace procedure exist, probe and open the second connection,
 * import samples and logs, build the time breakdown, then close both connections.
 */
package TV;

/**
 * One pass: db.open() comes first, since the other classes copy db.con when they load.
 */
public class start {

	public static void main(String[] args) throws Exception {
		db.open();
		// Each argument is matched exactly, and any other argument is ignored.
		for (String arg : args) {
			if (arg.equals("reinstall")) {
				db.reinstall();
			} else if (arg.equals("emptytables")) {
				db.emptytables();
			}
		}
		String[] tables = {"z_access_logs", "z_gc_entries", "z_log_entries", "z_bg_entries", "z_session_history", "z_sqltrace", "z_time_breakdown", "z_typeperf", "z_uptime_stats", "z_log_size"};
		for (String table : tables) {
			db.createTable(table);
		}
		db.createProc("z_ins_sqltrace");
		db.probe();
		db.openclar();
		typePerf.get();
		logfiles.checkAppLogfiles();
		logfiles.checkBGLogfiles();
		logfiles.processAccessLogfiles();
		db.removeClaritySessions();
		logfiles.checkGCLogfiles(prop.get("gc_type", "settings"));
		sqltracert.processFiles();
		generate.generateTimeBreakdown();
		db.closeclar();
		db.close();
	}
}
