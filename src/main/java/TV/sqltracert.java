/*
 * Loads SQL trace log files into the database, one stored-procedure call per traced query.
 * processFiles reads the highest stored id, then openClaritySqltraceLogfiles gathers the log files
 * from the configured directories. For each file whose size differs from its stored size (checked
 * and registered by processTheLogfile), it reads from the stored size onward, line by line.
 * Markers in the lines set shared static fields (action, user, session, service, timestamp, times,
 * query text), which stay in force until a later line overwrites them; an "Open Time:" line copies
 * them into a row of clarity_sqltrace_content and passes them to Z_INS_SQLTRACE. After a file is
 * read its length is stored, so the next pass starts where this one stopped.
 */
package TV;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

public class sqltracert {

    /**
     * Holds the reference db.con had when this class was initialised; when it is null,
     * processFiles only prints and logs its banner.
     */
    private static Connection con = db.con;
    /**
     * One row per record of this pass, indexed by Tid - maxid; columns 0 to 11 follow the procedure
     * parameters. Column 2 is never filled, because the log date is passed from ts instead.
     */
    private static String[][] clarity_sqltrace_content = new String[Integer.parseInt(prop.get("number_sql_log_lines", "settings"))][12];
    /**
     * Comma-separated directory list; each entry is listed without recursion, and its qualifying
     * names are joined as "dir/name".
     */
    private static final String clarity_sqltrace_dirs = prop.get("clarity_sqltrace_dirs", "settings");
    /**
     * Comma-separated paths built by the directory scan; the trailing comma is cut before the list
     * is split again.
     */
    private static String clarity_sqltrace_logfiles = "";
    private static File theFile = null;
    /**
     * Counts the lines taken by the main loop of the current file, for error messages; lines
     * pulled inside the query and setter loops are not counted.
     */
    private static int lineidx = 0;
    /**
     * Bytes of the current file read at earlier passes, skipped at this one.
     */
    private static long readfrom = 0;
    private static String linedata = "";
    /**
     * Highest id in the table at the start of the pass; Tid - maxid turns an id into a row of
     * clarity_sqltrace_content.
     */
    private static int maxid = 0;
    /**
     * Id for the next record. It is raised once before each file is read and once after each
     * insert, so with maxid 40 the first file's first record gets 41, and if that file had one
     * record the next file starts at 43.
     */
    private static int Tid = 1;
    private static String Tlogfile = "";
    private static String Ttimestamp = "";
    /**
     * Log date bound to parameter 3; set from the latest parsed StartAction or PMD timestamp, and
     * left unchanged when parsing fails.
     */
    private static Timestamp ts = null;  
    private static String Tusername = "";
    private static String Tsessionid = "";
    private static String Taction = "";
    private static String Tstatement = "";
    private static String Tnonsql = "";
    /**
     * Query text with its continuation lines joined; Tqueryparam is the same text with each '?'
     * replaced by its bound value. Both are cleared once copied into the row.
     */
    private static String Tquery = "";
    private static String Tqueryparam = "";
    private static String Texecutetime = "";
    private static String Topentime = "";

    /**
     * Reads the highest id with the vendor query "<db_vendor>_sqltrace_get_max_id"; with several
     * rows the last one wins, and with none maxid keeps its earlier value (0 at first). Failures
     * are written to the stack log and not rethrown.
     */
    public static void processFiles() throws Exception {
        System.out.println(".\tProcessing SQLTrace Logfiles...");
        log.write(".\tProcessing SQLTrace Logfiles...");
        try {
            if (con != null) {
                String my_query = prop.get(prop.get("db_vendor", "settings") + "_sqltrace_get_max_id", "queries");
                PreparedStatement my_statement = con.prepareStatement(my_query);
                ResultSet rs = my_statement.executeQuery();
                while (rs.next()) {
                    maxid = rs.getInt("id");
                }
                rs.close();
                my_statement.close();
                // Tid starts at maxid and is raised before the first record, so new ids start
                // above the stored ones.
                Tid = maxid;
                openClaritySqltraceLogfiles();
            }
        } catch (Exception ex) {
            ex.printStackTrace(log.writeStack());
            System.out.println("\t!\tprocessFiles failed!");
        }
    }

    /**
     * Runs in two phases: a directory scan that fills clarity_sqltrace_logfiles, then a per-file
     * read that inserts records and stores each file's size. A failure in the scan only logs "No
     * files found!", and the second phase still runs with whatever paths were gathered.
     */
    private static void openClaritySqltraceLogfiles() throws Exception {
        String l = "";
        try {
            StringTokenizer st = new StringTokenizer(clarity_sqltrace_dirs, ",");
            while (st.hasMoreTokens()) {
                String filePath = st.nextToken();
                File f = new File(filePath);
                // list() returns null for a path that is not a readable directory, which then
                // adds no files.
                String[] theFiles = f.list();
                int i = 0;
                for (i = 0; theFiles != null && i < theFiles.length; i++) {
                    if (theFiles[i] != null) {
                        // Names containing "UnknownSession" or "process_admin" are skipped; ".log"
                        // must appear after the first character, so "a.log.1" qualifies and ".log"
                        // alone does not.
                        if (theFiles[i].indexOf("UnknownSession") < 0) {
                            if (theFiles[i].indexOf(".log") > 0) {
                                if (theFiles[i].indexOf("process_admin") < 0) {
                                    clarity_sqltrace_logfiles = clarity_sqltrace_logfiles + filePath + "/" + theFiles[i] + ",";
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("!\t\tNo files found!");
            log.write("!\t\tNo files found!");
        }
        try {
            int count = 0;
            String query;
            PreparedStatement statement;
            CallableStatement my_statement;
            if (!clarity_sqltrace_logfiles.equals("")) {
                // Drops the trailing comma left by the scan.
                clarity_sqltrace_logfiles = clarity_sqltrace_logfiles.substring(0, clarity_sqltrace_logfiles.length() - 1);
                if (clarity_sqltrace_logfiles.length() > 1) {
                    String theSqltracefile;
                    StringTokenizer st = new StringTokenizer(clarity_sqltrace_logfiles, ",");
                    while (st.hasMoreTokens()) {
                        theSqltracefile = st.nextToken();
                        theFile = new File(theSqltracefile);
                        Date d = new Date();
                        // Time stored with the new size once this file has been read.
                        java.sql.Timestamp current_full_dt = new java.sql.Timestamp( d.getTime() );
                        // False when the stored size equals the current size. A file not seen
                        // before is registered by this call, which also sets readfrom.
                        boolean process = processTheLogfile(theFile);
                        if (process) {
                            // Line counts in error messages start at the skip point, not at the
                            // start of the file.
                            lineidx = 0;
                            linedata = "";
                            // A grown file is read on from the size stored at its last pass.
                            FileInputStream in = new FileInputStream(theSqltracefile);
                            in.skip(readfrom);
                            BufferedReader br = new BufferedReader(new InputStreamReader(in));
                            String line;
                            Tlogfile = theSqltracefile;
                            Tid++;
                            // Each line is tested against every marker in turn, and one line can
                            // match several of them.
                            while ((line = br.readLine()) != null) {
                                try {
                                    lineidx++;
                                    linedata = line;
                                    // Expects "StartAction: <action> Date: <date> UserName: <user>
                                    // SessionId: <id>" in this order, with one character between
                                    // each label and its value and one before the next label.
                                    // Labels out of order, or a session id shorter than seven
                                    // characters, make substring throw; the per-line catch then
                                    // logs it and the line is lost.
                                    if (line.indexOf("StartAction:") >= 0) {
                                        Taction = line.substring(line.indexOf("StartAction:") + 13, line.indexOf("Date:") - 1);
                                        Tusername = line.substring(line.indexOf("UserName:") + 10, line.indexOf("SessionId:") - 1);
                                        Tsessionid = line.substring(line.indexOf("SessionId:") + 11, line.length());
                                        Tsessionid = Tsessionid.substring(0, 7);
                                        Ttimestamp = line.substring(line.indexOf("Date:") + 6, line.indexOf("UserName:") - 1);
                                        // The parse pattern has no fraction field, so the first
                                        // "." followed by digits is removed before parsing.
                                        if (Ttimestamp.indexOf(".") > 0) {
                                            Ttimestamp = Ttimestamp.replaceFirst("\\.[0-9]+", "");
                                        }
                                        try {
                                            // Pattern: day name, month name, day, time, zone name,
                                            // year, read in the default locale; on failure ts
                                            // keeps its earlier value.
                                            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy");
                                            Date parsedDate = sdf.parse(Ttimestamp);
                                            ts = new Timestamp(parsedDate.getTime());
                                        } catch (Exception e) {
                                        e.printStackTrace(log.writeStack());
                                        }
                                    }
                                    // The service name is the text after the label up to " in ";
                                    // the timestamp, when present, is everything after " at ".
                                    if (line.indexOf("PMD:STATEMENT-SET:") >= 0) {
                                        Tstatement = line.substring(line.indexOf("PMD:STATEMENT-SET:") + 19, line.length());
                                        if (Tstatement.indexOf(" in ") >= 0) {
                                            Tstatement = Tstatement.substring(0, Tstatement.indexOf(" in "));
                                        }
                                        if (line.indexOf(" at ") >= 0) {
                                            Ttimestamp = line.substring(line.indexOf(" at ") + 4, line.length());
                                            if (Ttimestamp.indexOf(".") > 0) {
                                                Ttimestamp = Ttimestamp.replaceFirst("\\.[0-9]+", "");
                                            }
                                            try {
                                                SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy");
                                                Date parsedDate = sdf.parse(Ttimestamp);
                                                ts = new Timestamp(parsedDate.getTime());
                                            } catch (Exception e) {
                                                e.printStackTrace(log.writeStack());
                                            }
                                        }
                                    }
                                    // "PMD:STATEMENT-SET:" does not contain "PMD:STATEMENT:", so
                                    // at most one of the two branches takes a given line.
                                    if (line.indexOf("PMD:STATEMENT:") >= 0) {
                                        Tstatement = line.substring(line.indexOf("PMD:STATEMENT:") + 15, line.length());
                                        if (Tstatement.indexOf(" in ") >= 0) {
                                            Tstatement = Tstatement.substring(0, Tstatement.indexOf(" in "));
                                        }
                                        if (line.indexOf(" at ") >= 0) {
                                            Ttimestamp = line.substring(line.indexOf(" at ") + 4, line.length());
                                            if (Ttimestamp.indexOf(".") > 0) {
                                                Ttimestamp = Ttimestamp.replaceFirst("\\.[0-9]+", "");
                                            }
                                            try {
                                                SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy");
                                                Date parsedDate = sdf.parse(Ttimestamp);
                                                ts = new Timestamp(parsedDate.getTime());
                                            } catch (Exception e) {
                                                e.printStackTrace(log.writeStack());
                                            }
                                        }
                                    }
                                    // Text after the label and one more character; it is kept for
                                    // later records until the next such line.
                                    if (line.indexOf("Non-SQL Time:") >= 0) {
                                        Tnonsql = line.substring(line.indexOf("Non-SQL Time:") + 14, line.length());
                                    }
                                    String txt = "";
                                    // A query starts at a line beginning with one of these verbs
                                    // in all capitals or all lowercase, or with "{ " for a call;
                                    // mixed case such as "Select" is not taken.
                                    if ((line.indexOf("SELECT") == 0) || (line.indexOf("select") == 0) || (line.indexOf("UPDATE") == 0) || (line.indexOf("update") == 0) || (line.indexOf("INSERT") == 0) || (line.indexOf("insert") == 0) || (line.indexOf("DELETE") == 0) || (line.indexOf("delete") == 0) || (line.indexOf("ALTER") == 0) || (line.indexOf("alter") == 0) || (line.indexOf("{ ") == 0)) {
                                        Tquery = line;
                                        // Further lines are appended until one contains "NDE" or
                                        // "PMD"; that closing line is consumed here and never
                                        // reaches the marker checks of the main loop.
                                        while ((txt = br.readLine()) != null && txt.indexOf("NDE") < 0 && txt.indexOf("PMD") < 0) {
                                            Tquery = Tquery + " " + txt + " ";
                                        }
                                        Tqueryparam = Tquery;
                                        int param_no = 1;
                                        // Numbers placeholders left to right, so "a = ? and b = ?"
                                        // becomes "a = TV1 and b = TV2"; the inserted "TV" and
                                        // digits contain no '?', so the growing string is scanned
                                        // without miscounting.
                                        for (int i = 0; i < Tqueryparam.length(); i++) {
                                            if (Tqueryparam.charAt(i) == '?') {
                                                Tqueryparam = replaceCharAt(Tqueryparam, i, "TV" + Integer.toString(param_no));
                                                param_no++;
                                            }
                                        }
                                        // Reads the setter lines that follow the query. The number
                                        // after "(): " names the placeholder, and the value starts
                                        // two characters after the first comma. The first line of
                                        // any other shape ends the loop and stays in l.
                                        while ((l = br.readLine()) != null) {
                                            if (l.indexOf(": setNull") > 0) {
                                                String param_index = l.substring(l.indexOf("():") + 4, l.indexOf(","));
                                                // For "...: setNull(): 3, 12", the first "TV3"
                                                // becomes the bare word null.
                                                Tqueryparam = Tqueryparam.replaceFirst("TV" + param_index, "null"); // check for null parameter
                                            } else if (l.indexOf(": set") > 0 && l.indexOf("()") > 0) {
                                                // For "...: setString(): 2, abc", the first "TV2"
                                                // becomes 'abc', in single quotes.
                                                String param_index = l.substring(l.indexOf("():") + 4, l.indexOf(","));
                                                String param_value = l.substring(l.indexOf(",") + 2, l.length());
                                                // quoteReplacement escapes '\' and '$', so replaceFirst does not read them as an escape or a group reference
                                                Tqueryparam = Tqueryparam.replaceFirst("TV" + param_index, "'" + Matcher.quoteReplacement(param_value) + "'");
                                            } else {
                                                break;
                                            }
                                        }
                                        // Only the raw query is cut to 3999 characters; the
                                        // substituted text keeps its full length.
                                        if (Tquery.length() > 3999) {
                                            Tquery = Tquery.substring(0,3999);
                                        }
                                        // When three spaces in a row appear after the first
                                        // character, both texts are rebuilt with single spaces
                                        // between tokens; otherwise the double spaces left by the
                                        // joining stay.
                                        if (Tquery.indexOf("   ") > 0) {
                                            StringTokenizer tk = new StringTokenizer(Tquery);
                                            String newQuery = "";
                                            while (tk.hasMoreTokens()) {
                                                newQuery = newQuery + tk.nextToken();
                                                newQuery = newQuery + " ";
                                            }
                                            Tquery = newQuery.trim();
                                            tk = new StringTokenizer(Tqueryparam);
                                            newQuery = "";
                                            while (tk.hasMoreTokens()) {
                                                newQuery = newQuery + tk.nextToken();
                                                newQuery = newQuery + " ";
                                            }
                                            Tqueryparam = newQuery.trim();
                                        }
                                        // Tid - maxid is at least 1 here because Tid is raised
                                        // before a file is read; an index at or past
                                        // number_sql_log_lines throws, and the per-line catch logs
                                        // it. The query waits in this row for the next "Open
                                        // Time:" line.
                                        clarity_sqltrace_content[Tid - maxid][8] = Tquery;
                                        clarity_sqltrace_content[Tid - maxid][9] = Tqueryparam;
                                        Tquery = "";
                                        Tqueryparam = "";
                                    }
                                    // When the setter loop stopped at an ExecuteTime line, that
                                    // line becomes the current one so its time is read below; l is
                                    // cleared so the same line is not used twice.
                                    if (l != null && l.indexOf("ExecuteTime:") >= 0) {
                                        line = l;
                                        l = "";
                                    }
                                    if (line.indexOf("ExecuteTime:") >= 0) {
                                        // Text after the label and one more character, parsed as
                                        // an int at insert time.
                                        Texecutetime = line.substring(line.indexOf("ExecuteTime:") + 13, line.length());
                                    }
                                    // "Open Time:" closes a record: the fields are copied into the
                                    // row and inserted, then Tid advances. A non-numeric non-SQL,
                                    // execute or open time makes Integer.valueOf throw, so nothing
                                    // is inserted and Tid stays.
                                    if (line.indexOf("Open Time:") >= 0) {
                                        Topentime = line.substring(line.indexOf("Open Time:") + 11, line.length());
                                        clarity_sqltrace_content[Tid - maxid][0] = String.valueOf(Tid);
                                        clarity_sqltrace_content[Tid - maxid][1] = Tlogfile;
                                        clarity_sqltrace_content[Tid - maxid][3] = Tusername;
                                        clarity_sqltrace_content[Tid - maxid][4] = Tsessionid;
                                        clarity_sqltrace_content[Tid - maxid][5] = Taction;
                                        clarity_sqltrace_content[Tid - maxid][6] = Tstatement;
                                        clarity_sqltrace_content[Tid - maxid][7] = Tnonsql;
                                        if (clarity_sqltrace_content[Tid - maxid][7].equals("")) {
                                            clarity_sqltrace_content[Tid - maxid][7] = "0";
                                        }
                                        clarity_sqltrace_content[Tid - maxid][10] = Texecutetime;
                                        clarity_sqltrace_content[Tid - maxid][11] = Topentime;
                                        // Parameter order: id, file, ts, user, session, action,
                                        // service, non-SQL time, query, substituted query, execute
                                        // time, open time.
                                        my_statement = con.prepareCall("{call Z_INS_SQLTRACE(?,?,?,?,?,?,?,?,?,?,?,?)}");
                                        // Column 9 is null when no query was read into this row;
                                        // it is then sent as a single space, like an empty one.
                                        if (clarity_sqltrace_content[Tid - maxid][9] == null || clarity_sqltrace_content[Tid - maxid][9].equals("")) { //no parameter to insert...
                                            clarity_sqltrace_content[Tid - maxid][9] = " ";
                                        }
                                        my_statement.setInt(1, Integer.valueOf(clarity_sqltrace_content[Tid - maxid][0])); //Id
                                        my_statement.setString(2, clarity_sqltrace_content[Tid - maxid][1]);                      //LogFileName
                                        my_statement.setTimestamp(3, ts);                                                   //LogDate
                                        my_statement.setString(4, clarity_sqltrace_content[Tid - maxid][3]);                      //LogUserName
                                        my_statement.setString(5, clarity_sqltrace_content[Tid - maxid][4]);                      //LogSessionId
                                        my_statement.setString(6, clarity_sqltrace_content[Tid - maxid][5]);                      //LogAction
                                        my_statement.setString(7, clarity_sqltrace_content[Tid - maxid][6]);                      //LogService
                                        my_statement.setInt(8, Integer.valueOf(clarity_sqltrace_content[Tid - maxid][7]));          //LogNonsqlTime                                     
                                        my_statement.setString(9, clarity_sqltrace_content[Tid - maxid][8]);                      //LogQuery                       
                                        my_statement.setObject(10, clarity_sqltrace_content[Tid - maxid][9]);                   //LogQueryParam                   
                                        my_statement.setInt(11, Integer.valueOf(clarity_sqltrace_content[Tid - maxid][10]));        //LogQueryExecuteTime               
                                        my_statement.setInt(12, Integer.valueOf(clarity_sqltrace_content[Tid - maxid][11]));        //LogQueryOpenTime               
                                        my_statement.executeUpdate();
                                        my_statement.close();
                                        Tid++;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace(log.writeStack());
                                    log.write("!\tError in file " + theFile.toString() + " at line " + linedata + " at index " + lineidx + " ! ");
                                    System.out.println("!\t\tAn error occured!");
                                }
                            } // end of while loop
                            // Stores the file's length as measured now, with the time taken before
                            // reading, through "<db_vendor>_update_z_log_size"; count rises only
                            // when this step succeeds.
                            try {
                                br.close();
                                if (con != null) {
                                    query = prop.get(prop.get("db_vendor", "settings") + "_update_z_log_size", "queries");
                                    statement = con.prepareStatement(query);
                                    statement.setLong(1, theFile.length());
                                    statement.setTimestamp(2, current_full_dt);
                                    statement.setString(3, theFile.toString());
                                    statement.executeUpdate();
                                    statement.close();
                                    log.write(".\t\t\t" + theFile.toString());
                                }
                                count++;
                            } catch (Exception ex) {
                                log.write("!\tError in file " + theFile.toString() + " at line " + linedata + " at index " + lineidx + " ! ");
                                ex.printStackTrace(log.writeStack());
                                System.out.println("!\t\tAn error occured!");
                            }
                        }
                    }
                }
            }
            System.out.println(".\t\t" + count + " processed.");
        } catch (Exception ex) {
            log.write("!\topenClaritySqltraceLogfiles failed of file " + theFile.toString() + " at line " + lineidx + " ! ");
            ex.printStackTrace(log.writeStack());
            System.out.println("\t!\topenClaritySqltraceLogfiles failed!");
        }

    }

    /**
     * Replaces the one character at pos with c, so the string grows by c.length() - 1; "a?b" at 1
     * with "TV1" gives "aTV1b".
     */
    private static String replaceCharAt(String s, int pos, String c) {
        return s.substring(0, pos) + c + s.substring(pos + 1);
    }

    /**
     * Compares the size stored for this path with the file's current length and sets readfrom;
     * with no connection the stored size stays 0, so any non-empty file is read from the start.
     */
    private static boolean processTheLogfile(File logfile) throws Exception {
        String rs_file_name = "";
        long rs_file_size = 0;
        boolean process = true;
        long log_size = logfile.length();
        Date current_process_dt = new Date();
        java.sql.Timestamp current_full_dt = new java.sql.Timestamp( current_process_dt.getTime() );

        if (con != null) {
            String my_query = prop.get(prop.get("db_vendor", "settings") + "_get_z_log_size", "queries");
            PreparedStatement my_statement = con.prepareStatement(my_query);
            my_statement.setString(1, logfile.toString());
            ResultSet rs = my_statement.executeQuery();
            // If several rows match the path, the last one is used.
            while (rs.next()) {
                rs_file_name = rs.getString("logfile");
                rs_file_size = rs.getLong("log_size");
            }
            my_statement.close();
        }
        // rs_file_name is still the initial "" literal when no row matched, so the reference
        // comparison holds and the file is stored with its current size.
        if (rs_file_name == "" && con != null) {
            String query = prop.get(prop.get("db_vendor", "settings") + "_insert_z_log_size", "queries");
            PreparedStatement statement = con.prepareStatement(query);
            statement.setString(1, logfile.toString());
            statement.setLong(2, log_size);
            statement.setTimestamp(3, current_full_dt);
            statement.executeUpdate();
            statement.close();
        }
        // Stored 1000 and current 1000 skips the file; stored 1000 and current 1500 reads from
        // byte 1000; a new 2048-byte file has stored size 0 and is read from byte 0, while a new
        // empty file is skipped.
        if (rs_file_size == log_size) {
            process = false;
        }
        // A smaller file than stored was replaced, and is read from its start.
        readfrom = 0;
        if (rs_file_size < log_size) {
            readfrom = rs_file_size;
        }
        return process;
    }

}
