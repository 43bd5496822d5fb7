/*
 * Gathers CPU and free-memory figures per configured server and inserts them into z_typeperf
 * through the vendor query "<db_vendor>_insert_z_typeperf". get picks a branch from the
 * hw_architecture setting. On "windows" it runs typeperf for processor time and available
 * megabytes per server and parses its CSV rows; on "AIX" it runs vmstat and reads values by column
 * header. procDone tells whether a started process has exited, and the read loops repeat until it
 * has. Rows from one call share one timestamp, stored both as a timestamp and as epoch
 * milliseconds.
 */
package TV;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.StringTokenizer;

public class typePerf {

    /**
     * Holds the reference db.con had when this class was initialised; when it is null, neither
     * branch runs.
     */
    private static Connection con = db.con;

    public static void get() throws Exception {
        
    // --------------------------------------------------
    // - win
    // --------------------------------------------------
        
        if (prop.get("hw_architecture", "settings").equals("windows")) {
            if (con != null) {
                try {
                    PreparedStatement my_statement = null;
                    String query = "";
                    Date current_process_dt = new Date();
                    java.sql.Timestamp current_full_dt = new java.sql.Timestamp( current_process_dt.getTime() );
                    String line;
                    String vendor = prop.get("db_vendor", "settings");
                    String value = "";
                    System.out.println(".\tGathering System Statistics...");
                    log.write(".\tGathering System Statistics...");
                    StringTokenizer st = new StringTokenizer(prop.get("servers", "settings"), ",");
                    while (st.hasMoreTokens()) {
                        String theServer = st.nextToken();
                        String value1 = "";
                        // Reads a stored "Total Physical Memory" value for the server into value1;
                        // with several distinct rows, the last one read wins.
                        query = "select distinct value from z_typeperf where type = 'Total Physical Memory' and host = ?";
                        my_statement = con.prepareStatement(query);
                        my_statement.setString(1, theServer);
                        ResultSet rs = my_statement.executeQuery();
                        while (rs.next()) {
                            value1 = rs.getString("value");
                        }
                        rs.close();
                        my_statement.close();
                        // Two typeperf counters on the remote host, each sampled once (/sc 1). The
                        // counter name is later taken from the text between the last backslash and
                        // the last quote, for example "Available MBytes".
                        String[] commands = {"typeperf \"\\\\" + theServer + "\\Processor(_Total)\\% Processor Time\" /sc 1", "typeperf \"\\\\" + theServer + "\\Memory\\Available MBytes\" /sc 1"};
                        String query_perf = prop.get(vendor + "_insert_z_typeperf", "queries");
                        // One prepared insert serves both commands for this server and is closed
                        // after them.
                        my_statement = con.prepareStatement(query_perf);
                        for (int i = 0; i < commands.length; i++) {
                            String cmd = commands[i];
                            Process process = null;
                            process = Runtime.getRuntime().exec(cmd);
                            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                            // readLine blocks until the output ends, so the inner loop drains the
                            // stream; the outer loop repeats only while the process has not yet
                            // exited after its output closed.
                            while (!procDone(process)) {
                                while ((line = br.readLine()) != null) {
                                    if (line.length() > 0) {
                                        // Keeps lines whose second character data.isInt accepts,
                                        // or lines naming total physical memory. A one-character
                                        // line makes substring throw, which ends the whole Windows
                                        // run through the catch.
                                        if (data.isInt(line.substring(1, 2)) || line.indexOf("al Physical Memory") > 0) {
                                            if (line.indexOf("al Physical Memory") > 0) {
                                                value = line;
                                            } else {
                                                // For a row like "<time>","12.5", the value is the
                                                // text after the first comma and its quote, minus
                                                // the last character, which gives 12.5; the fraction
                                                // is then dropped, leaving 12.
                                                value = line.substring(line.indexOf(",") + 2, line.length() - 1);
                                                if (value.indexOf(".") > 0) {
                                                    value = value.substring(0, value.indexOf("."));
                                                }
                                            }
                                            my_statement.setTimestamp(1, current_full_dt);
                                            // Parameter 2 is the same instant in epoch
                                            // milliseconds.
                                            my_statement.setObject(2, current_full_dt.getTime());
                                            my_statement.setObject(3, theServer);
                                            if (line.indexOf("al Physical Memory") > 0) {
                                                my_statement.setObject(4, "Total Physical Memory");
                                                // The whole line goes through
                                                // data.remove_non_num_chars_v2 before the Double
                                                // conversion.
                                                my_statement.setObject(5, Double.valueOf(data.remove_non_num_chars_v2(value, false)));
                                            } else {
                                                // "% Processor Time" is stored as "Percentage
                                                // Processor Time"; the other counter keeps its own
                                                // name.
                                                if (commands[i].substring(commands[i].lastIndexOf("\\") + 1, commands[i].lastIndexOf("\"")).equals("% Processor Time")) {
                                                    my_statement.setString(4, "Percentage Processor Time");
                                                } else {
                                                    my_statement.setString(4, commands[i].substring(commands[i].lastIndexOf("\\") + 1, commands[i].lastIndexOf("\"")));
                                                }
                                                my_statement.setObject(5, value);
                                            }
                                            my_statement.executeUpdate();
                                        }
                                    }
                                } // process line
                            }
                            br.close();
                        }
                        my_statement.close();
                    }
                    log.write(".\t\tFinished.");
                    System.out.println(".\t\tFinished.");
                } catch (Exception ex) {
                    ex.printStackTrace(log.writeStack());
                    System.out.println("!\tgetTypePerf failed!");
                }
            }
        }
        if (prop.get("hw_architecture", "settings").equals("AIX")) {
            if (con != null) {
                try {
                    PreparedStatement my_statement = null;
                    Date current_process_dt = new Date();
                    java.sql.Timestamp current_full_dt = new java.sql.Timestamp( current_process_dt.getTime() );
                    String vendor = prop.get("db_vendor", "settings");
                    System.out.println(".\tGathering System Statistics...");
                    log.write(".\tGathering System Statistics...");
                    StringTokenizer st = new StringTokenizer(prop.get("servers", "settings"), ",");
                    while (st.hasMoreTokens()) {
                        String theServer = st.nextToken();
                        String cmd = "";
                        // The command is the same for every listed server and runs on the local
                        // machine; its figures are stored under the server name.
                        cmd = "vmstat 1 2";
                        StringTokenizer strTok;
                        // Output is kept as up to 50 lines of up to 100 whitespace-separated
                        // tokens, and more throws into the catch; blank lines still take up a row.
                        String[][] filearray = new String[50][100];
                        String strLine = "";
                        Process p1 = Runtime.getRuntime().exec(cmd);
                        BufferedReader in = new BufferedReader(new InputStreamReader(p1.getInputStream()));
                        int line = 0;
                        int col = 0;
                        while (!procDone(p1)) {
                            while ((strLine = in.readLine()) != null) {
                                strTok = new StringTokenizer(strLine);
                                col = 0;
                                while (strTok.hasMoreTokens()) {
                                    filearray[line][col] = strTok.nextToken();
                                    col++;
                                }
                                line++;
                            }
                        }
                        in.close();

                        // col holds the token count of the last line read and bounds the scan over
                        // header row 1; values come from row 3 in the same column.
                        for (int i1 = 0; i1 <= col; i1++) {
                            if (filearray[1][i1] != null) {
                                if (filearray[1][i1].indexOf("free") >= 0) {
                                    String query_perf = prop.get(vendor + "_insert_z_typeperf", "queries");
                                    my_statement = con.prepareStatement(query_perf);
                                    my_statement.setTimestamp(1, current_full_dt);
                                    my_statement.setObject(2, current_full_dt.getTime());
                                    my_statement.setObject(3, theServer);
                                    my_statement.setObject(4, "Available MBytes");
                                    // Integer division: a "free" value of 524288 gives 512, and
                                    // 1500 gives 1.
                                    my_statement.setObject(5, Integer.valueOf(filearray[3][i1])/1024);
                                    my_statement.executeUpdate();
                                    my_statement.close();
                                }
                                // Matches any header containing "us", not only one equal to it.
                                if (filearray[1][i1].indexOf("us") >= 0) {
                                    String query_perf = prop.get(vendor + "_insert_z_typeperf", "queries");
                                    my_statement = con.prepareStatement(query_perf);
                                    my_statement.setTimestamp(1, current_full_dt);
                                    my_statement.setObject(2, current_full_dt.getTime());
                                    my_statement.setObject(3, theServer);
                                    my_statement.setObject(4, "Percentage Processor Time");
                                    my_statement.setObject(5, Integer.valueOf(filearray[3][i1]));
                                    my_statement.executeUpdate();
                                    my_statement.close();
                                }
                            }
                        }
                    }
                    log.write(".\t\tFinished.");
                    System.out.println(".\t\tFinished.");
                } catch (Exception ex) {
                    ex.printStackTrace(log.writeStack());
                    System.out.println("!\tgetTypePerf failed!");
                }
            }
        }
    }

    /**
     * exitValue throws IllegalThreadStateException while the process runs, so true means it has
     * exited.
     */
    private static boolean procDone(Process p1) {
        try {
            p1.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }
}
