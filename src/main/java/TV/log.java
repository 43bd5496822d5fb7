package TV;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The run's log (setting log_file), which also takes the stack traces, and the uptime CSV file
 * (setting csv_file).
 */
public class log {

	private static PrintStream out = null;

	/**
	 * The log file, opened for appending on first use. If it cannot be opened, standard error
	 * takes its place.
	 */
	public static PrintStream writeStack() {
		if (out == null) {
			try {
				out = new PrintStream(new FileOutputStream(prop.get("log_file", "settings"), true), true);
			} catch (Exception e) {
				out = System.err;
				e.printStackTrace(out);
			}
		}
		return out;
	}

	public static void write(String text) {
		writeStack().println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t" + text);
	}

	/**
	 * Appends "timestamp;type;item;success;query;duration" to the CSV file and hands the same
	 * values on to z_uptime_stats.
	 */
	public static void writeToCSV(String timestamp, String type, String item, boolean success, String query, String duration) throws Exception {
		try (FileWriter csv = new FileWriter(prop.get("csv_file", "settings"), true)) {
			csv.write(timestamp + ";" + type + ";" + item + ";" + success + ";" + query + ";" + duration + System.lineSeparator());
		} catch (Exception e) {
			log.write("!	writeToCSV failed!");
			e.printStackTrace(log.writeStack());
		}
		db.writeToDB(timestamp, item, type, success, query, duration);
	}
}
