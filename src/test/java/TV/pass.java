package TV;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * One pass of the program as a user starts it: java TV.start in a folder of its own, with the
 * shipped settings (the keys a test sets changed), queries and messages files beside it, and the
 * stand-ins of stubs/ after the real drivers on the classpath and ahead on PATH.
 */
public class pass {

	static final File root = new File(System.getProperty("user.dir"));
	final File dir;
	final Properties settings = new Properties();
	final Properties messages = new Properties();

	pass(File dir) throws Exception {
		this.dir = dir;
		try (FileInputStream in = new FileInputStream(new File(root, "settings.properties"))) {
			settings.load(in);
		}
		try (FileInputStream in = new FileInputStream(new File(root, "messages.properties"))) {
			messages.load(in);
		}
		set("dbclar_vendor", "oracle").set("dbclar_port", "1521").set("send_mails", "false").set("hw_architecture", "none");
		set("clarity_app_logfiles", "app.log").set("clarity_bg_logfiles", "bg.log").set("clarity_gcfiles", "gc.log");
		set("clarity_access_logfile_dirs", "access").set("clarity_sqltrace_dirs", "sqltrace");
		new File(dir, "access").mkdir();
		new File(dir, "sqltrace").mkdir();
	}

	pass set(String key, String value) {
		settings.setProperty(key, value);
		return this;
	}

	pass message(String key, String value) {
		messages.setProperty(key, value);
		return this;
	}

	/** Adds the lines to the file of the folder, creating it where missing. */
	pass write(String name, String... lines) throws Exception {
		Files.write(new File(dir, name).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return this;
	}

	/** Runs one pass with the arguments and returns what it printed. */
	String run(String... args) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(dir, "settings.properties"))) {
			settings.store(out, null);
		}
		try (FileOutputStream out = new FileOutputStream(new File(dir, "messages.properties"))) {
			messages.store(out, null);
		}
		Files.copy(new File(root, "queries.properties").toPath(), new File(dir, "queries.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
		String classpath = new String(Files.readAllBytes(new File(root, "target/classpath.txt").toPath()), StandardCharsets.UTF_8).trim();
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				root + "/target/classes" + File.pathSeparator + classpath + File.pathSeparator + root + "/target/test-classes", "TV.start"));
		command.addAll(Arrays.asList(args));
		File outputFile = new File(dir, "output.txt");
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(outputFile);
		builder.environment().put("PATH", root + "/stubs" + File.pathSeparator + System.getenv("PATH"));
		Process process = builder.start();
		boolean ended = process.waitFor(120, TimeUnit.SECONDS);
		process.destroyForcibly().waitFor();
		String output = new String(Files.readAllBytes(outputFile.toPath()), StandardCharsets.UTF_8);
		if (!ended || process.exitValue() != 0) {
			throw new AssertionError("The pass failed:\n" + output + log());
		}
		return output;
	}

	String log() throws Exception {
		File file = new File(dir, "backend.log");
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** A connection to the stand-in's database file, as the program opens it. */
	Connection open(String database, String mode, String user, String password) throws Exception {
		return DriverManager.getConnection("jdbc:h2:" + dir + "/h2db/" + database + ";MODE=" + mode + ";NON_KEYWORDS=VALUE;INIT=RUNSCRIPT FROM 'classpath:stubs/init.sql'", user, password);
	}

	/** The program's own database, with the password the tests give it. */
	Connection cic() throws Exception {
		return open(settings.getProperty("db_name"), "MSSQLServer", settings.getProperty("db_user"), "cic");
	}

	/** The rows of a query on the program's own database, each as its columns joined with '|'. */
	List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection con = cic(); Statement statement = con.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			while (rs.next()) {
				String row = "";
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row += (i > 1 ? "|" : "") + rs.getString(i);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	void update(String... sql) throws Exception {
		try (Connection con = cic()) {
			execute(con, sql);
		}
	}

	/** Runs statements on the stand-in's Clarity database, creating it with the settings' login. */
	void clarity(String... sql) throws Exception {
		try (Connection con = open(settings.getProperty("dbclar_name"), "Oracle", settings.getProperty("dbclar_user"), settings.getProperty("dbclar_pass"))) {
			execute(con, sql);
		}
	}

	static void execute(Connection con, String... sql) throws Exception {
		try (Statement statement = con.createStatement()) {
			for (String s : sql) {
				statement.executeUpdate(s);
			}
		}
	}
}
