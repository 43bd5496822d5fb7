/*
 * Loads application, background, access and garbage-collection log files into fixed-size static
 * line buffers, then stores parsed rows in database tables through the shared connection db.con.
 * Each open method re-reads every listed file whose size differs from the size that
 * processTheLogfile recorded for it. It fills its buffer with [line, file path] pairs and records
 * the file's new size. The matching check or process method then walks that buffer and inserts
 * only rows newer than the newest timestamp already stored. Access-log processing also queries
 * db.conclar to tie login, failed-login and logout requests to rows in z_session_history. SQL text
 * for inserts and size bookkeeping comes from the "queries" properties, keyed by the db_vendor
 * setting.
 */
package TV;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Every member is static, so the buffers and counters below are shared by all callers in the
 * process. Each check method relies on its own open call, made at its start, to fill the buffer it
 * reads.
 */
public class logfiles {

/**
 * Captured once when the class initializes, so a connection assigned to db.con later is not seen
 * here; every method that touches the database first tests this field for null.
 */
private static Connection con = db.con;
/**
 * Each row holds the raw line in column 0 and the path of the file it came from in column 1. The
 * row count is read from settings once, at class load, and is shared by the APP and BG buffers;
 * loading more lines than this throws inside the loader and ends that load.
 */
private static String [] [] clarity_app_logfile_contents_a = new String [Integer.parseInt(prop.get("number_log_lines","settings"))] [2];
private static String [] [] clarity_bg_logfile_contents_a = new String [Integer.parseInt(prop.get("number_log_lines","settings"))] [2];
/**
 * Sized separately from the APP and BG buffers, but only lines that pass the "/niku/app?" filter
 * in processAccessLogfiles take up rows here.
 */
private static String [] [] clarity_access_logfile_contents_a = new String [Integer.parseInt(prop.get("number_access_log_lines","settings"))] [2];
/**
 * Filled by openClarityGCfiles, which all three GC parsers call, so each parser sees the same file
 * list in whatever format the settings point to.
 */
private static String [] [] clarity_gcfile_contents_a = new String [Integer.parseInt(prop.get("number_gc_log_lines","settings"))] [2];
/**
 * Row count shared by the APP and BG loaders; whichever loader last read a file sets it, and both
 * checkAppLogfiles and checkBGLogfiles loop up to this value.
 */
private static int max_row_number = 0;
/**
 * One past the last row written by openClarityGCfiles; it is only ever raised, so rows below it
 * may still hold lines from an earlier load.
 */
private static int max_gc_row_number = 0;
/**
 * Alert mails are sent only when this setting is exactly "true"; any other value, including
 * different letter case, disables them.
 */
private static String send_mails = prop.get("send_mails", "settings"); // to receive "true" or "false"



/**
 * Chooses one of three GC parsers by exact string match and always returns null; a null type
 * throws NullPointerException to the caller, because equals is called on it.
 */
public static String checkGCLogfiles(String type) throws Exception 
{
	if (type.equals("websphere"))
	{
		checkWebSphereGCLogfile();
	}
	else
	if (type.equals("standard"))
	{
		checkGCLogfile();
	}
	else
	if (type.equals("tenured"))
	{
		checkTenuredGCLogfile();
	}
	else
	{
		// An unknown type loads no files and writes no rows; it is only reported.
		log.write("!\tNot a valid GC type");
		System.out.println("!\tNot a valid GC type");
	}

	return(null);
}


/**
 * Loads the APP log files, then inserts each level-prefixed line newer than the newest stored
 * num_timestamp into z_log_entries, optionally mailing lines that contain alert keywords. Nothing
 * happens when con is null, and the method always returns null.
 */
public static String checkAppLogfiles() throws Exception 
{
	if (con != null)
	{
	log.write(".\tProcessing APP Logfiles...");
	openClarityAppLogfiles();
	try
	{
	  double number_timestamp = 0;
	  // The id for the first inserted row comes from generate.generateMaxID; it then grows by one
	  // per inserted line, so ids in one pass are consecutive.
	  int max_id = generate.generateMaxID("z_log_entries");
	  // The newest stored numeric timestamp is the cutoff for this pass. On an empty table MAX
	  // returns SQL NULL, which getDouble reads as 0, so every parsed line qualifies.
	  PreparedStatement pstmt = con.prepareStatement("select max(num_timestamp) as num_timestamp from z_log_entries");
	  ResultSet rs = pstmt.executeQuery();

		while(rs.next())
		{
		  number_timestamp = rs.getDouble("num_timestamp");
		}
	  pstmt.close();

	  // Prepared once and reused for every row; the statement name is built from the vendor, e.g.
	  // a db_vendor of "oracle" selects the query property "oracle_insert_z_log_entries".
	  pstmt = con.prepareStatement(prop.get(prop.get("db_vendor","settings") + "_insert_z_log_entries","queries"));



	  // Walks every buffered row across all loaded files, not just the lines appended since the
	  // last run; re-read lines are dropped by the timestamp test below.
	  for (int x=0; x < max_row_number; x++)
	  {
		// The length test guarantees that substring(0,5) below cannot throw; shorter lines and
		// empty buffer rows are skipped.
		if (clarity_app_logfile_contents_a[x][0] != null && clarity_app_logfile_contents_a[x][0].length() > 4)
		{
			try
			{
			// Only lines starting with a level keyword are stored, so continuation lines such as
			// stack-trace frames are ignored. WARN and INFO are compared on four characters and
			// SYS on three, because they are shorter than the five-character field.
			if (clarity_app_logfile_contents_a[x][0].substring(0,5).equals("DEBUG") || clarity_app_logfile_contents_a[x][0].substring(0,5).equals("ERROR") || clarity_app_logfile_contents_a[x][0].substring(0,5).equals("FATAL") || clarity_app_logfile_contents_a[x][0].substring(0,4).equals("WARN") ||clarity_app_logfile_contents_a[x][0].substring(0,4).equals("INFO") || clarity_app_logfile_contents_a[x][0].substring(0,3).equals("SYS"))
			{
					java.sql.Timestamp timestamp = null;
					try
					{
					Date dt = null;
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
					// The level takes five characters plus a separator, so the 23-character
					// pattern "yyyy-MM-dd HH:mm:ss,SSS" occupies indexes 6 through 28 of the line.
					dt = formatter.parse(clarity_app_logfile_contents_a[x][0].substring(6,29));
					timestamp = new java.sql.Timestamp(dt.getTime());
					}
					catch (Exception errorDate) {errorDate.printStackTrace(log.writeStack());}


					// If the date failed to parse, timestamp is still null, this call throws, and
					// the per-line catch logs the line as not processed. The strict comparison
					// also skips a line whose millisecond equals the stored maximum.
					if (number_timestamp < (timestamp.getTime()))   // Check for validated timestamp
					{
					 if (con != null)
					 {
						// These positions split the first parenthesised group into three
						// colon-separated fields, e.g. "(a:b:c)" yields "a", "b" and "c" for
						// parameters 7 to 9. position_four is the first ")" anywhere in the line.
						int position_one = (clarity_app_logfile_contents_a[x][0].indexOf("(") + 1);
						int position_two = (clarity_app_logfile_contents_a[x][0].indexOf(":", position_one) + 1);
						int position_three = (clarity_app_logfile_contents_a[x][0].indexOf(":",position_two) + 1);

						int position_four = clarity_app_logfile_contents_a[x][0].indexOf(")");
					    pstmt.setInt(1, max_id);
					    // The numeric timestamp is bound here as a String, whereas the BG and
					    // access inserts bind it as a Long.
					    pstmt.setObject(2, String.valueOf(timestamp.getTime()));
					    pstmt.setTimestamp(3,timestamp);
					    pstmt.setString(4, clarity_app_logfile_contents_a[x][0].substring(0,5).trim());
					    // The message text starts at index 30, one character after the end of the
					    // timestamp, and runs to the end of the line.
					    pstmt.setString(5, clarity_app_logfile_contents_a[x][0].substring(30,clarity_app_logfile_contents_a[x][0].length()));
					    pstmt.setString(6, clarity_app_logfile_contents_a[x][1]);
			
					    pstmt.setString(7, clarity_app_logfile_contents_a[x][0].substring(position_one,(position_two - 1)));
					    pstmt.setString(8, clarity_app_logfile_contents_a[x][0].substring(position_two,(position_three - 1)));
					    pstmt.setString(9, clarity_app_logfile_contents_a[x][0].substring(position_three,position_four));
					 
					    pstmt.executeUpdate();
					 }
					 // Incremented after each insert so the next row gets a fresh id, whether or
					 // not the mail step below sends anything.
					 max_id++;


                 // A line matching any exclusion token sends no mail. Otherwise one mail goes out
                 // for each alert token the line contains, so a line matching two alert tokens
                 // sends two mails.
                 if (send_mails.equals("true"))
                  {
                                boolean exclusion = false;
                                StringTokenizer st = new StringTokenizer(prop.get("exclusion_strings","settings"), ",");
                                while (st.hasMoreTokens())
                                {
                                        String token = st.nextToken();
                                  if (clarity_app_logfile_contents_a[x][0].indexOf(token) >= 0)
                                  {
                                        exclusion = true;
                                  }
                                }
                                st= new StringTokenizer(prop.get("alert_strings","settings"), ",");
                                  while (st.hasMoreTokens())
                                  {
                                        String token = st.nextToken();
                                  if (clarity_app_logfile_contents_a[x][0].indexOf(token) >= 0 && exclusion == false)
                                  {
                                                // The subject fills {logfile} with the source path
                                                // and {keyword} with the matched token, while the
                                                // body fills {keyword} with the whole log line.
                                                mail.send
                                                (
                                                data.infixValue(data.infixValue(prop.get("message_subject_error_found","messages"),"{logfile}",clarity_app_logfile_contents_a[x][1]),"{keyword}",token),
                                                data.infixValue(prop.get("message_error_found","messages"),"{keyword}",clarity_app_logfile_contents_a[x][0])
                                                );
                                  }
                                }
                                        exclusion = false;
                  }
					}
					} // end outerif
			}
					 catch (Exception e) 
				    {
				     // Any failure in one line (substring range, date, SQL or mail) is logged with
				     // the raw line, and the loop goes on to the next row.
				     log.write("!\tA line has not been processed! It's probably just too long.."); 
				     log.write(clarity_app_logfile_contents_a[x][0]);
					 e.printStackTrace(log.writeStack());} 

		} //first if end
		} // first for end

		// All inserts of the pass are committed together here, after the loop.
		if (con != null)
		{
		pstmt.close();
		con.commit();
		}

		// Drops the buffer reference once its rows have been consumed.
		clarity_app_logfile_contents_a = null;

	  System.out.println(".\t\tFinished.");
	  log.write(".\t\tFinished.");
	}
	catch (Exception anotherException) 
	{
	    // Reached for failures outside the per-line handling, such as the max-timestamp query,
	    // preparing the insert statement, or the commit.
	    log.write("!\tcheckAPPLogfile failed!");
		System.out.println("!\tcheckAPPLogfile failed!");
	    anotherException.printStackTrace(log.writeStack());
	} //end catch method
	} //end if con != null
	
	return(null);

} //end checkAPPLogfile method


/**
 * Writes a z_session_history row and returns true only when a non-failed-login session's user is
 * found in the db.conclar tables and the insert succeeds. A failed-login row is written without a
 * lookup and returns false. Every exception, including a null transaction, is logged and yields
 * false.
 */
private static boolean insertClaritySession(String sessionID, String transaction, String logfile, String user, Timestamp timestamp) throws Exception
{
	String user_name = "";
	boolean results = false;

	if (con != null)
	{
	try
	{
	if (sessionID != null)
	{
	// Failed logins are keyed by the transaction text. Their row uses session id -1, no user,
	// timeout 0, no logout time, and the given timestamp.
	if (transaction.equals("failed_login"))
	{
		  PreparedStatement pstmt = con.prepareStatement(prop.get(prop.get("db_vendor","settings") + "_insert_z_session_history","queries"));
		  pstmt.setObject(1, -1);
		  pstmt.setString(2, "failed_login");
		  pstmt.setString(3, logfile);
		  pstmt.setString(4, null);
		  pstmt.setInt(5, 0);
		  pstmt.setTimestamp(6, null);
		  pstmt.setTimestamp(7,timestamp);
		  pstmt.executeUpdate();
		  pstmt.close();
	}
	else
	{
	
	// Stays empty when dbclar_vendor is neither "oracle" nor "mssql". Preparing an empty statement
	// then fails, and the catch below returns false.
	String query = "";

 	   if (prop.get("dbclar_vendor","settings").equals("oracle"))
		{
			// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.fffffffff", so cutting it at the "."
			// leaves seconds precision. The date is then compared as text with the session's
			// creation time (cmn_sessions) or start time (cmn_session_audits).
			query = "select user_name from cmn_sec_users where id in (" + "select " +
				"user_id from cmn_sessions where id = ?" + 
				" and to_char(created_date,'YYYY-MM-DD hh24:mi:ss') = '" + timestamp.toString().substring(0,timestamp.toString().indexOf(".")) + "') union " + 
				"select user_name from cmn_sec_users where id in (" + "select " +
				"user_id from cmn_session_audits where session_id = ?" + 
				" and to_char(session_start_date,'YYYY-MM-DD hh24:mi:ss') = '" + timestamp.toString().substring(0,timestamp.toString().indexOf(".")) + "')";
		}
	   
 	   if (prop.get("dbclar_vendor","settings").equals("mssql"))
	  	{
			query = "select user_name from cmn_sec_users where id in (" + "select " +
				"user_id from cmn_sessions where id = ?" + 
				" and convert(varchar(19),created_date, 120) = '" + timestamp.toString().substring(0,timestamp.toString().indexOf(".")) + "') union " + 
				"select user_name from cmn_sec_users where id in (" + "select " +
				"user_id from cmn_session_audits where session_id = ?" + 
				" and convert(varchar(19), session_start_date , 120) = '" + timestamp.toString().substring(0,timestamp.toString().indexOf(".")) + "')";
		}
		  PreparedStatement pstmt = db.conclar.prepareStatement(query);
		  pstmt.setString(1, sessionID);
		  pstmt.setString(2, sessionID);
		  ResultSet rs = pstmt.executeQuery();
		  // If both halves of the union return names, the last row read wins.
		  while(rs.next())
		  {
			user_name=rs.getString("user_name");
		  }
		  rs.close();
		  pstmt.close();


		  // The lookup only gates the insert. The row stores the user argument passed in, not the
		  // name found here.
		  if (user_name != null && !user_name.equals(""))
		  {
		  pstmt = con.prepareStatement(prop.get(prop.get("db_vendor","settings") + "_insert_z_session_history","queries"));
		  pstmt.setObject(1, sessionID);
		  pstmt.setString(2, transaction);
		  pstmt.setString(3, logfile);
		  pstmt.setString(4, user);
		  // getTimeout runs its own query on every insert, falling back to 999999 if that query
		  // fails or returns nothing.
		  pstmt.setInt(5, getTimeout());
		  pstmt.setTimestamp(6, null);
		  pstmt.setTimestamp(7,timestamp);
		  pstmt.executeUpdate();
		  pstmt.close();

		  	results = true;
		  }
	  }
	  }

	}
	catch (Exception e) 
	{
		log.write("!\tinsertClaritySession failed!");
		log.write(sessionID + " - " + logfile + " - " + user + " - " + timestamp);
		System.out.println("!\t\tinsertClaritySession failed!");
		e.printStackTrace(log.writeStack());
	}
	}
	return (results);

}



/**
 * Returns the integer value stored for option 8 in cmn_option_values, or 999999 when the query
 * returns no row or fails. With several rows, the last one read wins.
 */
public static int getTimeout() throws Exception
{
	int timeout = 999999; // Default timeout

	if (con != null)
	{
	try
	{
		  // The guard above tests con, but the query runs on db.conclar.
		  PreparedStatement pstmt = db.conclar.prepareStatement("select value from cmn_option_values where option_id = 8");
		  ResultSet rs = pstmt.executeQuery();
		  while(rs.next())
		  {
			timeout=rs.getInt("value");
		  }
		  rs.close();
		  pstmt.close();
	}
	catch (Exception except) 
	{
		log.write("!\tgetTimeout failed!");
		except.printStackTrace(log.writeStack());
	}
	}
		return (timeout);

}




/**
 * Reads every changed file named in clarity_app_logfiles into the APP buffer, appending rows
 * across files, and records each file's new size in the log-size table. Failures are logged, not
 * thrown.
 */
private static void openClarityAppLogfiles() throws Exception 
{       
	int count = 0;
   String files_to_check = prop.get("clarity_app_logfiles","settings");  

try
{
   // A setting shorter than two characters loads nothing and leaves max_row_number at its previous
   // value.
   if(files_to_check.length() < 2)  
   {
	;
   }
   else
   {
   StringTokenizer st = new StringTokenizer(prop.get("clarity_app_logfiles","settings"),",");
	File inputfile = null;
	// x continues across files, so the second file's lines start right after the first file's last
	// row.
	int x = 0;
                while(st.hasMoreTokens())
				{
					String token = st.nextToken();
					inputfile =  new File(token);
					// One unreadable path aborts the remaining files through the catch below; rows
					// already loaded from earlier files stay in the buffer.
					if (inputfile.canRead() == false)  throw new IOException("File not found! " + token);
					Date date = new Date();
					// The time is taken before the file is read and stored alongside its size.
					Timestamp sysdate = new Timestamp(date.getTime());
					// Only files whose size differs from the recorded size are read; a new or
					// rotated file counts as changed.
					if (processTheLogfile(inputfile) == true)
					{
					count++;
				  //Open the Logfile!
				  BufferedReader Logfile = new BufferedReader(new FileReader(token));
				  String line = "";
				   // The whole file is read again, not only new bytes; checkAppLogfiles drops
				   // lines it already stored by comparing timestamps.
				   while ((line = Logfile.readLine()) != null)
				  {
	                                clarity_app_logfile_contents_a [x][0] = line;
	                                clarity_app_logfile_contents_a [x][1] = token; //logfilename;
	                                x++; 
	                                max_row_number = x;
	                           }
	                                  Logfile.close();
		                          if (con != null)
								  {
		                          // Stores the size measured after reading, so the next run skips
		                          // this file unless it grows or shrinks.
		                          PreparedStatement pstmt = con.prepareStatement(prop.get(prop.get("db_vendor","settings") + "_update_z_log_size","queries"));
		                          pstmt.setLong(1, inputfile.length());
		                  		  pstmt.setTimestamp(2,sysdate);
		                  		  pstmt.setString(3, inputfile.toString());
		                          pstmt.executeUpdate();
		                          pstmt.close();
	                              }
	                              log.write(".\t\t\t" + inputfile.toString());
	                        }
	                }   // end while
   }
   System.out.println(".\tProcessing " + count + " APP Logfiles...");
   
}

catch (Exception e) 
{
	// Printed on any failure, even when some files were loaded before it.
	System.out.println("!\tProcessing 0 APP Logfiles...");
	log.write("!\t\topenClarityAppLogfiles failed!");
	e.printStackTrace(log.writeStack());
}

}//end openClarityAppLogfiles method



/**
 * Same flow as checkAppLogfiles, but for the BG buffer and z_bg_entries. It stores six columns
 * (id, numeric and SQL timestamp, level, message, file), with no location fields, and it sends the
 * same keyword mails.
 */
public static String checkBGLogfiles() throws Exception 
{


	if (con != null)
	{
	log.write(".\tProcessing BG Logfiles...");
	openClarityBGLogfiles();

     try
     {
       double number_timestamp = 0;
	   int max_id = generate.generateMaxID("z_bg_entries");
         PreparedStatement pstmt = con.prepareStatement("select max(num_timestamp) as num_timestamp from z_bg_entries");
         ResultSet rs = pstmt.executeQuery();

	           while(rs.next())
	           {
                number_timestamp = rs.getDouble("num_timestamp");
               }
                  pstmt.close();

		  pstmt = con.prepareStatement(prop.get(prop.get("db_vendor","settings") + "_insert_z_bg_entries","queries"));



	// max_row_number is shared with the APP loader. If the BG loader read no file, the value left
	// by the previous load remains, and rows past what was loaded here are null and skipped by the
	// check below.
	for (int x=0; x < max_row_number; x++)
	{
		if (clarity_bg_logfile_contents_a[x][0] != null && clarity_bg_logfile_contents_a[x][0].length() > 4)
		{
			try
			{
			if (clarity_bg_logfile_contents_a[x][0].substring(0,5).equals("DEBUG") || clarity_bg_logfile_contents_a[x][0].substring(0,5).equals("ERROR") || clarity_bg_logfile_contents_a[x][0].substring(0,5).equals("FATAL") || clarity_bg_logfile_contents_a[x][0].substring(0,4).equals("WARN") ||clarity_bg_logfile_contents_a[x][0].substring(0,4).equals("INFO") || clarity_bg_logfile_contents_a[x][0].substring(0,3).equals("SYS"))
			{
					java.sql.Timestamp timestamp = null;
					try
					{
					Date dt = null;
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
					dt = formatter.parse(clarity_bg_logfile_contents_a[x][0].substring(6,29));
					timestamp = new java.sql.Timestamp(dt.getTime());
					}
					catch (Exception errorDate) {errorDate.printStackTrace(log.writeStack());}


					if (number_timestamp < (timestamp.getTime()))   // Check for validated timestamp
					{
					 if (con != null)
					 {
					    pstmt.setInt(1, max_id);
					    // Bound as a Long object here, unlike the String form used for
					    // z_log_entries.
					    pstmt.setObject(2, timestamp.getTime());
					    pstmt.setTimestamp(3,timestamp);
					    pstmt.setString(4, clarity_bg_logfile_contents_a[x][0].substring(0,5).trim());
					    pstmt.setString(5, clarity_bg_logfile_contents_a[x][0].substring(30,clarity_bg_logfile_contents_a[x][0].length()));
					    pstmt.setString(6, clarity_bg_logfile_contents_a[x][1]);
					 
					    pstmt.executeUpdate();
					 }
					 max_id++;


                if (send_mails.equals("true"))
                {
                                boolean exclusion = false;
                                StringTokenizer st = new StringTokenizer(prop.get("exclusion_strings","settings"), ",");
                                while (st.hasMoreTokens())
                                {
                                        String token = st.nextToken();
                                  if (clarity_bg_logfile_contents_a[x][0].indexOf(token) >= 0)
                                  {
                                        exclusion = true;
                                  }
                                }
                        st= new StringTokenizer(prop.get("alert_strings","settings"), ",");
                                  while (st.hasMoreTokens())
                                  {
                                        String token = st.nextToken();
                                  if (clarity_bg_logfile_contents_a[x][0].indexOf(token) >= 0 && exclusion == false)
                                  {
                                                mail.send
                                                (
                                                data.infixValue(data.infixValue(prop.get("message_subject_error_found","messages"),"{logfile}",clarity_bg_logfile_contents_a[x][1]),"{keyword}",token),
                                                data.infixValue(prop.get("message_error_found","messages"),"{keyword}",clarity_bg_logfile_contents_a[x][0])
                                                );
                                  }
                                }
                                        exclusion = false;
                }
                 
					}
					} // end outerif
				 }
					catch (StringIndexOutOfBoundsException e) 
					{
						log.write("!\t\tA line has not been processed!"); 
					} 
					catch (Exception e)
					{
						System.out.println("!\t\tcheckBGLogfile failed!");
						log.write("!\t\tcheckBGLogfile failed!");
						e.printStackTrace(log.writeStack());
					}

				} //first if end
			} // first for end

			if (con != null)
			{
				pstmt.close();
				con.commit();
			}

			// Drops the BG buffer reference after its rows have been consumed.
			clarity_bg_logfile_contents_a = null;


				System.out.println(".\t\tFinished.");
				log.write(".\t\tFinished.");
     }
     catch (Exception anotherException) 
     {
	         log.write("!\t\tcheckBGLogfile failed!");
	 	System.out.println("!\t\tcheckBGLogfile failed!");
         anotherException.printStackTrace(log.writeStack());
     } //end catch method
  } //end if con != null

return(null);

} //end checkBGLogfile method

/**
 * Mirrors openClarityAppLogfiles for the clarity_bg_logfiles setting, filling the BG buffer and
 * setting the same shared max_row_number.
 */
private static void openClarityBGLogfiles() throws Exception 
{       
	int count = 0;
   String files_to_check = prop.get("clarity_bg_logfiles","settings");  

try
{
   if(files_to_check.length() < 2)  
   {
	;
   }
   else
   {
   StringTokenizer st = new StringTokenizer(prop.get("clarity_bg_logfiles","settings"),",");
	File inputfile = null;
	int x = 0;
                while(st.hasMoreTokens())
				{
					String token = st.nextToken();
					inputfile =  new File(token);
					if (inputfile.canRead() == false)  throw new IOException("File not found! " + token);
					Date date = new Date();
					Timestamp sysdate = new Timestamp(date.getTime());
					if (processTheLogfile(inputfile) == true)
					{
					count++;
				  //Open the Logfile!
				  BufferedReader Logfile = new BufferedReader(new FileReader(token));
				  String line = "";
				   while ((line = Logfile.readLine()) != null)
				  {
	                                clarity_bg_logfile_contents_a [x][0] = line;
	                                clarity_bg_logfile_contents_a [x][1] = token; //logfilename;
	                                x++; 
	                                max_row_number = x;
	                           }
	                                  Logfile.close();
		                          if (con != null)
								  {
		                             PreparedStatement pstmt = con.prepareStatement(prop.get(prop.get("db_vendor","settings") + "_update_z_log_size","queries"));
		                             pstmt.setLong(1, inputfile.length());
		                  		  pstmt.setTimestamp(2,sysdate);
		                  		  pstmt.setString(3, inputfile.toString());
		                          pstmt.executeUpdate();
		                          pstmt.close();
	                              }
	                              log.write(".\t\t\t" + inputfile.toString());
	                        }
	                }   // end while
   }
   System.out.println(".\tProcessing " + count + " BG Logfiles...");
   
}

catch (Exception e) 
{
	System.out.println("!\tProcessing 0 BG Logfiles...");
	log.write("!\t\topenClarityBGLogfiles failed!");
	e.printStackTrace(log.writeStack());
}

}//end openClarityBGLogfiles method

/**
 * Collects the access log files in the configured directories whose names contain the pattern,
 * buffers their application request lines, and inserts each new request into z_access_logs. Lines
 * in the pipe-separated format also drive session tracking: a loginAction line arms
 * found_loginAction_flag, the next line with a session key records the login through
 * insertClaritySession, and a logoutAction line sets the logout time.
 */
public static void processAccessLogfiles() throws Exception 
{
 if (con != null)
 {       
    int count = 0;
	// Both settings are read once. The directory setting is a comma-separated list, and the
	// pattern is matched as a substring of each file name.
	String access_logs_dir = prop.get("clarity_access_logfile_dirs","settings");
    String access_logfile_pattern = prop.get("clarity_access_logfile_pattern","settings");
    String files_to_check = "";

    int x = 0;
    String inputfile_name = "";
	int total_lines = 0;
	boolean found_loginAction_flag = false; // set after a loginAction until the session has been recorded

try
{
         log.write(".\tProcessing Access Logfiles...");
         System.out.println(".\tProcessing Access Logfiles...");
 
         	if (con != null)
         	{
	   		StringTokenizer access_logs = new StringTokenizer(access_logs_dir,",");    
	   	    while(access_logs.hasMoreTokens())
				{
					String dir_token = access_logs.nextToken();

					File access_logs_file_obj = new File(dir_token);
		                // File.list returns null for a path that is not a readable directory. The
		                // loop below then throws, and the outer catch ends the whole pass.
		                String [] access_logfile_list = access_logs_file_obj.list();

						for(int i=0; i < access_logfile_list.length; i++)
						{
							if (access_logfile_list[i] != null && access_logfile_list[i].indexOf(access_logfile_pattern) >= 0)
							{ 
								// Paths are joined with "/" and each is followed by a comma; the
								// trailing comma is removed below.
								files_to_check += dir_token + "/" + access_logfile_list[i] + ",";
							}
						}
				} //end while
		
		  // An empty pattern would match every file, so it is treated as "process nothing".
		  if (!access_logfile_pattern.equals("") && !files_to_check.equals(""))
		  {
		   files_to_check = files_to_check.substring(0, files_to_check.length()-1);
       	   if(files_to_check.length() < 2)
       	   {
		System.out.println("!\tNo Access Logfiles found!");
		log.write("!\tNo Access Logfiles found!");
           }
           else
           {
          	StringTokenizer st = new StringTokenizer(files_to_check,",");
	          File inputfile = null;
              while(st.hasMoreTokens())
              {
				inputfile_name = st.nextToken();
				inputfile =  new File(inputfile_name);
				if (inputfile.canRead() == false)  throw new IOException("File not found! " + inputfile_name);
				Date date = new Date();
				Timestamp sysdate = new Timestamp(date.getTime());
				if (processTheLogfile(inputfile) == true)
				{
					count++;					
				  //Open the Logfile!
				  BufferedReader Logfile = new BufferedReader(new FileReader(inputfile_name));
				  String line = "";
				   while ((line = Logfile.readLine()) != null)
				  {
					// Only request lines containing "/niku/app?" after the first character are
					// buffered; x and total_lines advance together, so total_lines equals the rows
					// filled.
					if (line.indexOf("/niku/app?") > 0)
                                  {
					  clarity_access_logfile_contents_a[x][0] = line;
					  clarity_access_logfile_contents_a[x][1] = inputfile_name; //logfilename;
					  x++;
					  total_lines++;
                                  }
				   }

				                                  Logfile.close();
		                                	      if (con != null)
						   		 	     		  {
		                                	     		PreparedStatement pstmt = con.prepareStatement(prop.get(prop.get("db_vendor","settings") + "_update_z_log_size","queries"));
		                        			     		pstmt.setLong(1, inputfile.length());
		                			     		        pstmt.setTimestamp(2,sysdate);
		                                  		     	pstmt.setString(3, inputfile.toString());
		                                		     	pstmt.executeUpdate();
		                                	     		pstmt.close();
	                            		 			  }
				  log.write(".\t\t\t" + inputfile.toString());
				  } //end processTheLog check
			  }//end while loop
			  // The database maxima are read only if at least one file changed, and the
			  // "processed" count is printed either way.
			  if (count != 0)
			  {
		   
		  double number_timestamp = 0;
	          // Seeds the id of the first inserted request, which then grows by one per inserted
	          // row.
	          int max_id = generate.generateMaxID("z_access_logs");

          
                  java.util.Date max_timestamp = null;


                PreparedStatement pstmt = null;        
                  if (con != null)
				  {
                  // max_timestamp stays null when the table is empty. number_timestamp is the separate
                  // numeric maximum used for inserts.
                  PreparedStatement stmt = con.prepareStatement("select max(num_timestamp) as num_timestamp , max(timestamp) as timestamp from z_access_logs");
                  ResultSet rs = stmt.executeQuery();

					  while(rs.next())
					  {
		                 number_timestamp = rs.getDouble("num_timestamp");
		                 // number_timestamp gates the insert at millisecond precision.
		                 // max_timestamp gates the session tracking at second precision.
		                 max_timestamp = rs.getTimestamp("timestamp");
					  }
		          rs.close();
          		  stmt.close();
          	
			  pstmt = con.prepareStatement(prop.get(prop.get("db_vendor","settings") + "_insert_z_access_logs","queries"));
				  }


// Declared outside the loop, so a line whose date fails to parse keeps the previous line's
// timestamp. On the very first line it stays null, and that line throws into the per-line catch.
java.sql.Timestamp timestamp = null;
// Holds the time of the most recent loginAction line, used as the timestamp of a failed-login row.
java.sql.Timestamp session_current_max_timestamp = null;


for (int j=0; j < total_lines; j++)
{
	// Lines with a "|" after the first character use the pipe-separated layout; the else branch
	// handles longer lines without any pipe.
	if (clarity_access_logfile_contents_a[j][0] != null && clarity_access_logfile_contents_a[j][0].length() > 20 && clarity_access_logfile_contents_a[j][0].indexOf("|") > 0)
	{
	    try
		{
		String url = "";
		String ipaddress = "";
		String action = "";
		String field3 = "";
		String sessionkey = "";
		String http_status = "";

		int prevpos = 0;
		int nextpos = clarity_access_logfile_contents_a[j][0].indexOf("|",prevpos);

		// The first pipe-delimited field is stored as the address after passing through
		// data.remove_non_num_chars_v3.
		ipaddress = data.remove_non_num_chars_v3(clarity_access_logfile_contents_a[j][0].substring(prevpos, nextpos),true);

		// Searching from the first pipe finds that same pipe, so the start skips the pipe and one
		// more character. The end stops one character before the next pipe, so a field "|Xtext Y|"
		// yields "text ".
		int timestamp_position_start = clarity_access_logfile_contents_a[j][0].indexOf("|",nextpos) + 2;
		int timestamp_position_end = clarity_access_logfile_contents_a[j][0].indexOf("|",timestamp_position_start + 1) - 1;
		String stringTS = (clarity_access_logfile_contents_a[j][0].substring(timestamp_position_start,timestamp_position_end));

		SimpleDateFormat dateFormatter = null;
		dateFormatter = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss");
		try
		{
		Date d1 = dateFormatter.parse(stringTS);
                timestamp = new java.sql.Timestamp(d1.getTime());
                }
               catch(Exception e)
		{
			log.write("!\tA line has not been processed.");
		        e.printStackTrace(log.writeStack());
		}

// The URL runs from "/niku/app" to the next space. A line with no later space gives -1 here, and
// substring throws into the per-line catch.
int tempint = (clarity_access_logfile_contents_a[j][0].indexOf("/niku/app"));
int x_end_pos = (clarity_access_logfile_contents_a[j][0].indexOf(" ", tempint));
url = clarity_access_logfile_contents_a[j][0].substring(tempint,x_end_pos);

		// The next two pipes after the URL bound field3.
		prevpos = clarity_access_logfile_contents_a[j][0].indexOf("|",x_end_pos) + 1;
		nextpos = clarity_access_logfile_contents_a[j][0].indexOf("|",prevpos);
		field3 = clarity_access_logfile_contents_a[j][0].substring(prevpos,nextpos);

		prevpos = clarity_access_logfile_contents_a[j][0].indexOf("|",nextpos) + 1;
		nextpos = clarity_access_logfile_contents_a[j][0].indexOf("|",prevpos);
		// If there is no closing pipe, the session key runs to the end of the line.
		if (nextpos < prevpos)
		{
			nextpos = clarity_access_logfile_contents_a[j][0].length();
		}
		if (nextpos < 1)
		{
			nextpos = clarity_access_logfile_contents_a[j][0].indexOf(" ",prevpos) - 1;
		}
		sessionkey = clarity_access_logfile_contents_a[j][0].substring(prevpos,nextpos);

		// http_status is read only when a further pipe-bounded field exists; otherwise it stays
		// empty.
		prevpos = clarity_access_logfile_contents_a[j][0].indexOf("|",nextpos) + 1;
		nextpos = clarity_access_logfile_contents_a[j][0].indexOf("|",prevpos);
		if (prevpos < nextpos && prevpos > 0)
		{
			http_status = clarity_access_logfile_contents_a[j][0].substring(prevpos,nextpos);
		}

		// A "-" status or session field, quoted or not, is treated as no session, so the key
		// becomes empty.
		if (http_status.equals("\"-\""))
                {
                        sessionkey = "";
                }
                if (http_status.equals("-"))
                {
                        sessionkey = "";
                }
                        if (sessionkey.equals("\"-\""))
                {
                        sessionkey = "";
                }
                if (sessionkey.equals("-"))
                {
                        sessionkey = "";
                }
                if (sessionkey.indexOf("sessionId") >= 0)
                {
                        // Keeps the text ten characters after the start of "sessionId", i.e. after
                        // the name and one separator, e.g. "sessionId=1234567xyz" gives
                        // "1234567xyz".
                        sessionkey = sessionkey.substring(sessionkey.indexOf("sessionId") + 10,sessionkey.length());
                                try
                                {
                                // A key not starting with a digit becomes null; it is then stored
                                // as null, and the length tests below are only reached if an
                                // earlier condition holds.
                                Integer.valueOf(sessionkey.substring(0,1));
                                }
                                catch(Exception e)
				{
					sessionkey = null;
				}
                }



SimpleDateFormat parsedTimestamp = null;
parsedTimestamp = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");

 // Both dates are reduced to whole seconds with data.processDate before comparing. Session
 // tracking therefore runs only for requests strictly later than the newest stored timestamp, or
 // for every request when the table is empty.
 if (max_timestamp == null || (parsedTimestamp.parse(data.processDate(timestamp.toString())).after(parsedTimestamp.parse(data.processDate(max_timestamp.toString())))))
 {

if (clarity_access_logfile_contents_a[j][0].indexOf("?action=") > 0)
{


			// The action runs from after "?action=" to the next "&", or to the next space if there
			// is no "&" after it, e.g. "?action=security.loginAction&x=1" gives
			// "security.loginAction".
			tempint = clarity_access_logfile_contents_a[j][0].indexOf("?action=") + 8;
				int tempnextpos = clarity_access_logfile_contents_a[j][0].indexOf("&" , tempint);
					if (tempnextpos < 1)
					{
						tempnextpos = clarity_access_logfile_contents_a[j][0].indexOf(" " , tempint);
					}

action = clarity_access_logfile_contents_a[j][0].substring(tempint,tempnextpos);


String login_query_string_userid = "";

				// A failed login is recorded when the flag is armed, this line and the next are
				// both loginAction requests, and the next lacks "homeActionId". The row uses the
				// time of the earlier loginAction line, and the flag is cleared only if db.conclar
				// is open.
				if (found_loginAction_flag == true && clarity_access_logfile_contents_a[j + 1][0] != null && clarity_access_logfile_contents_a[j + 1][0].indexOf("security.loginAction") > 0 && clarity_access_logfile_contents_a[j][0].indexOf("security.loginAction") > 0 && clarity_access_logfile_contents_a[j + 1][0].indexOf("homeActionId") < 0)
				{
					if (db.conclar != null)
					{
						insertClaritySession("" , "failed_login" , clarity_access_logfile_contents_a[j][1],null,session_current_max_timestamp);
						found_loginAction_flag = false;
					}
				}


                        // While the flag is armed, the first seven characters of each long enough
                        // session key are looked up as a session id in cmn_session_audits to find
                        // the user name.
                        if (found_loginAction_flag == true && sessionkey != null && sessionkey.length() > 6 && db.conclar != null)
                        {
				// Placeholder statement that is replaced for the two supported vendors; for any
				// other vendor this query runs as prepared.
				PreparedStatement pstmt2 = db.conclar.prepareStatement("select 1 from dual");
 	   			if (prop.get("dbclar_vendor","settings").equals("oracle"))
				{
					pstmt2.close();
					pstmt2 = db.conclar.prepareStatement("select u.user_name from cmn_session_audits s inner join cmn_sec_users u on (s.user_id = u.id) where to_char(s.session_id) = ?");
					pstmt2.setString(1, sessionkey.substring(0,7));
				}
	      			if (prop.get("dbclar_vendor","settings").equals("mssql"))
				{
					pstmt2.close();
					pstmt2 = db.conclar.prepareStatement("select u.user_name from cmn_session_audits s inner join cmn_sec_users u on (s.user_id = u.id) where cast(s.session_id as varchar) = ?");
					pstmt2.setString(1, sessionkey.substring(0,7));
				}
		   	ResultSet rs = pstmt2.executeQuery();
	           	while(rs.next())
	            	{
                       		login_query_string_userid = rs.getString("user_name");
               		}
               		rs.close();
               		pstmt2.close();
	       		// The full key is passed as the transaction and its first seven characters as the
	       		// session id. The flag stays armed until one such insert succeeds.
	       		if (insertClaritySession(sessionkey.substring(0,7), sessionkey , clarity_access_logfile_contents_a[j][1], login_query_string_userid , timestamp) == true)
	       		{
				found_loginAction_flag = false;
			}
                    }


                    // Checked after the two flag tests above, so a loginAction line is tested with
                    // the flag value left by earlier lines before it arms the flag for the lines
                    // that follow.
                    if (clarity_access_logfile_contents_a[j][0].indexOf("security.loginAction") > 0)
                    {
                            found_loginAction_flag = true;
                            session_current_max_timestamp = timestamp;
                    }


                    // Logout sets the logout time on every z_session_history row whose session id
                    // equals the key's first seven characters.
                    if (action.equals("security.logoutAction") && sessionkey.length() > 6 && con != null)
                    {
                				PreparedStatement pstmt_update_logout_z_session_history = con.prepareStatement("update z_session_history set logout = ? where session_id = ?");
	    		        		pstmt_update_logout_z_session_history.setTimestamp(1,timestamp);
	    		        		pstmt_update_logout_z_session_history.setString(2,sessionkey.substring(0,7));
	                                		pstmt_update_logout_z_session_history.executeUpdate();
                               				pstmt_update_logout_z_session_history.close();
                    }

}
 }

                        // Every parsed request newer than the stored numeric maximum is inserted,
                        // whether or not it passed the session-tracking test above.
                        if (number_timestamp < (timestamp.getTime()))   // Check for validated timestamp
			{
			if (con != null)
		            {
			    pstmt.setInt(1, max_id);
		            pstmt.setString(2, clarity_access_logfile_contents_a[j][1]);
	                    pstmt.setObject(3, timestamp.getTime());
	                    pstmt.setTimestamp(4,timestamp);
	                    pstmt.setString(5, ipaddress);
	                    pstmt.setString(6, url);
	                    pstmt.setString(7, action);
	                    pstmt.setString(8, sessionkey);
	                    pstmt.setString(9, field3);
	                    pstmt.setString(10, http_status);
	                    pstmt.executeUpdate();
		    } //end if con null
			max_id++;
			}
	    }
	    catch (Exception e) 
	    {
	         log.write("!\t\tA line has not been processed!");
		 e.printStackTrace(log.writeStack());
	     } 
}
else
{
// Space-separated layout: the date is inside square brackets and the request inside quotes; no
// session key or field3 is available.
if (clarity_access_logfile_contents_a[j][0] != null && clarity_access_logfile_contents_a[j][0].length() > 20 && clarity_access_logfile_contents_a[j][0].indexOf("|") < 0)
	{
	    try
		{
                        int timestamp_position_start = 0;
                        int timestamp_position_end = 0;
			int action_position_start = 0;
			int action_position_end = 0;
			int action_text_start = 0;
			int questionmark_position = 0;
			String actiontext = "";
			String local_field3 = "";
			String webserver_host = "";

                        SimpleDateFormat dateFormatter = null;
                        dateFormatter = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss");


			// The scan keeps the last "[" and the last "]" in the line, so a bracket inside the
			// URL would move these bounds.
			for (int i = 0;i < clarity_access_logfile_contents_a[j][0].length(); i++)
			{
			if (clarity_access_logfile_contents_a[j][0].substring(i,i+1).equals("["))
			{
				timestamp_position_start = i + 1;
			}
			if (clarity_access_logfile_contents_a[j][0].substring(i,i+1).equals("]"))
			{
				timestamp_position_end = i - 6; // skip the 6-character timezone offset before ]
			}
			} //end for

			String timestamp_string = clarity_access_logfile_contents_a[j][0].substring(timestamp_position_start,timestamp_position_end);
			// The host text is the part of the line ending six characters before the date text,
			// passed through data.remove_non_num_chars_v3.
			webserver_host = data.remove_non_num_chars_v3(clarity_access_logfile_contents_a[j][0].substring(0,timestamp_position_start - 6),true);
			
			try
			{
                        Date d1 = dateFormatter.parse(timestamp_string);
                        timestamp = new java.sql.Timestamp(d1.getTime());
			}
                        catch(Exception e) 
			{
				e.printStackTrace(log.writeStack());
			}


		// Keeps the last quoted GET or POST as the request start, skipping the method and one
		// space. The end is set nine characters before the last quote-and-space pair.
		for (int i = 0;i < clarity_access_logfile_contents_a[j][0].length() - 4; i++)
		{
	                        if (clarity_access_logfile_contents_a[j][0].substring(i,i+4).equals("\"GET") || clarity_access_logfile_contents_a[j][0].substring(i,i+4).equals("'GET"))
			{
				action_position_start = i + 5;
			}
	                        if (clarity_access_logfile_contents_a[j][0].substring(i,i+5).equals("\"POST") || clarity_access_logfile_contents_a[j][0].substring(i,i+5).equals("'POST"))
			{
				action_position_start = i + 6;
			}

	                        if (clarity_access_logfile_contents_a[j][0].substring(i,i+2).equals("\" ") || clarity_access_logfile_contents_a[j][0].substring(i,i+2).equals("' "))
			{
				action_position_end = i - 9;
			}
		}
		String action_string = clarity_access_logfile_contents_a[j][0].substring(action_position_start,action_position_end);
		// The quote sits at action_position_end + 9 and a space follows it, so these three
		// characters are the first three after that space.
		String http_status_string = clarity_access_logfile_contents_a[j][0].substring(action_position_end + 11,action_position_end + 14);
	
		if ((action_string.indexOf("action=") > 0) == true)
		{
			// Scanning backwards leaves action_text_start at the earliest "?action=" and
			// questionmark_position at the earliest "&" or space from index 7 on.
			for (int i = action_string.length() - 8;i > 0; i--)
			{
	                        if (action_string.substring(i,i+8).equals("?action="))
				{
					action_text_start = i + 8;
				}
	                        if (action_string.substring(i + 6,i + 7).equals("&") || action_string.substring(i + 6,i + 7).equals(" "))
				{
					if (questionmark_position == 0)
                                        {
	                                	questionmark_position = i + 6;
					}
					if (questionmark_position != 0 && (i+6) < questionmark_position)
					{
						questionmark_position = i + 6;
					}
				}
			}
			try
			{
                        // With no "&" or space found, the action text runs to the end of the
                        // request. If the earliest "&" lies before the action text, substring
                        // throws and actiontext becomes empty.
                        if (questionmark_position == 0) 
                        {
				questionmark_position = action_string.length();
			}
					actiontext = action_string.substring(action_text_start,questionmark_position);
			}
			catch(Exception e) 
			{
			actiontext = "";
			}
		}

				local_field3 = "";
                        if (number_timestamp < (timestamp.getTime()))   // Check for validated timestamp
			{
		            if (con != null)
		            {
			    pstmt.setInt(1, max_id);
		            pstmt.setString(2, clarity_access_logfile_contents_a[j][1]);
	                pstmt.setObject(3, timestamp.getTime());
	                pstmt.setTimestamp(4,timestamp);
	                pstmt.setString(5, webserver_host);
	                pstmt.setString(6, action_string);
	                pstmt.setString(7, actiontext);
	                // The session-key column is always empty for this layout.
	                pstmt.setString(8, "");
	                pstmt.setString(9, local_field3);
	                pstmt.setString(10, http_status_string);
	                pstmt.executeUpdate();

		    	    } //end if con null check
			max_id++;
			}

		    } // end try
		    catch (Exception e) 
		    {
	        	 log.write("!\t\tA line has not been processed!");
			 e.printStackTrace(log.writeStack());
    		} 


	    } // end exclusion check for detecting '|' char
}
	} //end for
            
	// Requests from both layouts and the session updates are committed together.
	if (con != null)
	{
		pstmt.close();
		con.commit();
	}

			  } //end count check
        	
		System.out.println(".\t\t" + count + " processed.");
		log.write(".\t\tFinished.");
           } //end files to check
		  } //end files found
        } //end if connection null
}
catch (Exception e) 
{
	log.write("!\t\tprocessAccessLogfiles failed!");
	e.printStackTrace(log.writeStack());
	System.out.println("!\t\tprocessAccessLogfiles failed!");
}
 } //end if connection check

} //end processAccessLogfile method

/**
 * Parses an XML-style GC log, with af, gc, tenured and time elements, into z_gc_entries rows, one
 * row per closing </af>. Always returns null. Values from successive lines accumulate in local
 * variables, so each record combines the last tenured-start, tenured-after and time lines seen
 * before its close.
 */
public static String checkTenuredGCLogfile() throws Exception 
{
	if (con != null)
	{

	PreparedStatement pstmt = null;
	double number_timestamp = 0;
	int freebytes = 0;
	int totalbytes = 0;
	int startfreebytes = 0;
	long milliseconds = 0;
	double applicationtime = 0;
	Date date = null;
	Timestamp timestamp = null;
	SimpleDateFormat dateFormatter = null;
        // Matches the value of the timestamp attribute on the first af element of a file.
        dateFormatter = new SimpleDateFormat("MMM d HH:mm:ss yyyy");
	int id = 0;
	String max_logfile = "";

	int after_gc = 0;


	log.write(".\tProcessing GC Logfiles...");
	
	openClarityGCfiles();
	try
	{
	            pstmt = con.prepareStatement(prop.get(prop.get("db_vendor","settings") + "_insert_z_gc_entries","queries"));

		    id = generate.generateMaxID("z_gc_entries");
// in_gc is true between <gc and </gc. This keeps tenured lines inside a collection from being
// read as start values.
boolean in_gc = false;
// -------------------------------------------------------------------------------
// Start Parsing

for (int j=0; j < max_gc_row_number; j++)
{
	if (clarity_gcfile_contents_a[j][0] != null)
	{
	 if (clarity_gcfile_contents_a[j][0].indexOf("<gc") >=0)
	  {
	   // A new collection clears the after-values marker.
	   after_gc = 0;
	   in_gc = true;
	  }
	 if (clarity_gcfile_contents_a[j][0].indexOf("</gc") >=0)
	  {
	   after_gc = 1;
	   in_gc = false;
	  }
	  if (clarity_gcfile_contents_a[j][0].indexOf("af type=\"tenured\"") >= 0)
	  {

	  	// Only the first af element (id="1") carries the base date; later records keep the
	  	// previous milliseconds and just add their intervals.
	  	if (clarity_gcfile_contents_a[j][0].indexOf("id=\"1\"") >= 0)
		{
                try
                {
		// Skips the 11 characters of timestamp=" and stops two characters before intervalms,
		// dropping the closing quote and the space.
		date = dateFormatter.parse(clarity_gcfile_contents_a[j][0].substring(clarity_gcfile_contents_a[j][0].indexOf("timestamp=") + 11, clarity_gcfile_contents_a[j][0].indexOf("intervalms") - 2));
		timestamp = new Timestamp(date.getTime());
		milliseconds = timestamp.getTime();
                }
		catch(Exception e) { e.printStackTrace(log.writeStack()); }
		}
                // Adds the whole-millisecond part of intervalms, up to the first "." in the line.
                // E.g. intervals "500.3" then "1200.7" place the records at base + 500 and base +
                // 1700.
                milliseconds = milliseconds + (Long.valueOf(clarity_gcfile_contents_a[j][0].substring(clarity_gcfile_contents_a[j][0].indexOf("intervalms") + 12, clarity_gcfile_contents_a[j][0].indexOf(".")))).longValue();
		date = new Date(milliseconds);
		timestamp = new Timestamp(date.getTime());

          }

	// Before the <gc> block (after_gc 0, not in_gc), the tenured line gives the free bytes
	// at the start of the collection. After </gc>, after_gc 1 routes the tenured line to
	// the after-values below.
	if (clarity_gcfile_contents_a[j][0].indexOf("<tenured") >= 0 && after_gc == 0 && in_gc == false)
                                {
	if (clarity_gcfile_contents_a[j][0].indexOf("freebytes") >= 0 && after_gc == 0)
	{
	// Skips the 11 characters of freebytes=" and ends two characters before totalbytes.
	startfreebytes = (Integer.valueOf(clarity_gcfile_contents_a[j][0].substring(clarity_gcfile_contents_a[j][0].indexOf("freebytes") + 11, clarity_gcfile_contents_a[j][0].indexOf("totalbytes") - 2))).intValue();
	}
		}

	if (clarity_gcfile_contents_a[j][0].indexOf("<tenured") >= 0 && after_gc == 1)
                                {
	if (clarity_gcfile_contents_a[j][0].indexOf("freebytes") >= 0 && after_gc == 1)
	{
	// freebytes holds the free bytes after the collection. Byte counts must fit in an int. A larger
	// value throws NumberFormatException and the outer catch ends the whole pass.
	freebytes = (Integer.valueOf(clarity_gcfile_contents_a[j][0].substring(clarity_gcfile_contents_a[j][0].indexOf("freebytes") + 11, clarity_gcfile_contents_a[j][0].indexOf("totalbytes") - 2))).intValue();
	totalbytes = (Integer.valueOf(clarity_gcfile_contents_a[j][0].substring(clarity_gcfile_contents_a[j][0].indexOf("totalbytes") + 12, clarity_gcfile_contents_a[j][0].indexOf("percent") - 2))).intValue();
		}
		}


        if (clarity_gcfile_contents_a[j][0].indexOf("<time totalms") >= 0 && after_gc == 1)
        {
		// Skips the 9 characters of totalms=" and drops the last four characters of the line,
		// leaving the number as text for Double.valueOf.
		applicationtime = Double.valueOf(clarity_gcfile_contents_a[j][0].substring(clarity_gcfile_contents_a[j][0].indexOf("totalms") + 9, clarity_gcfile_contents_a[j][0].length() - 4)).doubleValue();
	}


//End parsing routine

        if (clarity_gcfile_contents_a[j][0].indexOf("</af>") >= 0)
        {

// Each </af> closes one record. A row is written, and after_gc goes back to 0 so the next
// tenured line counts as a start value again.
after_gc = 0;
	          // The stored maximum of each file is looked up once, when the buffer reaches that file.
	          if (!clarity_gcfile_contents_a[j][1].equals(max_logfile))
	          {
	            max_logfile = clarity_gcfile_contents_a[j][1];
	            number_timestamp = generate.generateMaxTimestamp(max_logfile);
	          }
	          // If no dated af line has been seen yet, timestamp is null here, and the outer catch
	          // ends the pass.
	          if (timestamp.getTime() > number_timestamp && con != null)                                       // Check for validated timestamp
                   {
                   						pstmt.setInt(1, id);  
                                        pstmt.setLong(2, milliseconds);
                                        pstmt.setTimestamp(3,timestamp);
                                        pstmt.setString(4, "GC");
                                        // Byte counts are converted to kilobytes, e.g. totalbytes
                                        // 1048576 with startfreebytes 262144 stores 768 used
                                        // before, freebytes 786432 stores 256 used after, and the
                                        // total stores 1024.
                                        pstmt.setInt(5, ((totalbytes - startfreebytes)/1024));
                                        pstmt.setInt(6,((totalbytes - freebytes)/1024));
					pstmt.setInt(7,totalbytes/1024); // Total heap
					pstmt.setDouble(8, applicationtime);
                                        pstmt.setString(9, clarity_gcfile_contents_a[j][1]);
                                        pstmt.executeUpdate();

						id++;
                   }

        } //close end pattern detection check

} //end find line that isn't null

} // end for loop
				// Closed only when the whole loop finishes; no commit is issued in this method.
				pstmt.close();

				System.out.println(".\t\tFinished.");
				log.write(".\t\tFinished.");
            } //end try method
            catch (Exception e) 
            {
	    	log.write("!\t\tcheckTenuredGCLogfile failed!");
            	e.printStackTrace(log.writeStack());
            } //end catch method
	} //end if con null
return(null);
	}



/**
 * Parses a GC log in which a "GC cycle started" line carries the date at its end and a later line
 * reports freed, free and total sizes with a duration. Each cycle start is paired with the next
 * matching line and written as one z_gc_entries row. Always returns null.
 */
public static String checkWebSphereGCLogfile() throws Exception 
{
	if (con != null)
	{

	PreparedStatement pstmt = null;
	double number_timestamp = 0;

	Timestamp timestamp = null;
	SimpleDateFormat dateFormatter = null;
        dateFormatter = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy");
	int id = 0;
	String max_logfile = "";

	log.write(".\tProcessing GCLogfiles...");
	
	openClarityGCfiles();
	try
	{
	            pstmt = con.prepareStatement(prop.get(prop.get("db_vendor","settings") + "_insert_z_gc_entries","queries"));

		    id = generate.generateMaxID("z_gc_entries");

for (int j=0; j < max_gc_row_number; j++)
{
	if (clarity_gcfile_contents_a[j][0] != null)
	{
	if (clarity_gcfile_contents_a[j][0].indexOf("GC cycle started") > 0)
	{
	        Date d1 = null;
		        try
                        {
                        // The date is the last 24 characters of the line, matching "EEE MMM d
                        // HH:mm:ss yyyy". A failed parse keeps the previous cycle's timestamp.
                        d1 = dateFormatter.parse(clarity_gcfile_contents_a[j][0].substring((clarity_gcfile_contents_a[j][0].length() - 24),clarity_gcfile_contents_a[j][0].length()));
                        timestamp = new java.sql.Timestamp(d1.getTime());
                        }
                        catch(Exception e) { e.printStackTrace(log.writeStack()); }

		// The search below moves j itself, so those lines are consumed here. It stops at the first
		// line containing both "freed" and "bytes", or at the last loaded row, and it does not
		// stop at the next cycle start.
		boolean found_pattern = false;

			// look ahead for the matching "freed" line, stopping at the last line read
			while (found_pattern == false && j + 1 < max_gc_row_number)
			{
			j++;
	                                try
        	                        {

						if (clarity_gcfile_contents_a[j][0].indexOf("freed") > 0 && clarity_gcfile_contents_a[j][0].indexOf("bytes") > 0 && found_pattern == false)
                	                {
						    // Each number is taken from a marked slice of the same line, using
						    // data.remove_non_num_chars_v2: freed from "freed" to "bytes", free
						    // from "free (" to "/", total from "/" to "), ", and duration from "in
						    // " to " ms".
						    int freed = (data.remove_non_num_chars_v2(clarity_gcfile_contents_a[j][0].substring(clarity_gcfile_contents_a[j][0].indexOf("freed"), clarity_gcfile_contents_a[j][0].indexOf("bytes"))));
						    int freekb = (data.remove_non_num_chars_v2(clarity_gcfile_contents_a[j][0].substring(clarity_gcfile_contents_a[j][0].indexOf("free ("), clarity_gcfile_contents_a[j][0].indexOf("/"))));
						    int totalkb = (data.remove_non_num_chars_v2(clarity_gcfile_contents_a[j][0].substring(clarity_gcfile_contents_a[j][0].indexOf("/"), clarity_gcfile_contents_a[j][0].indexOf("), "))));
				                    double ms = data.remove_non_num_chars_v2(clarity_gcfile_contents_a[j][0].substring(clarity_gcfile_contents_a[j][0].indexOf("in "), clarity_gcfile_contents_a[j][0].indexOf(" ms")));


	          // The stored maximum of each file is looked up once, when the buffer reaches that file.
	          if (!clarity_gcfile_contents_a[j][1].equals(max_logfile))
	          {
	            max_logfile = clarity_gcfile_contents_a[j][1];
	            number_timestamp = generate.generateMaxTimestamp(max_logfile);
	          }
	          if (timestamp.getTime() > number_timestamp && con != null)                                       // Check for validated timestamp
        	  {
  
                    pstmt.setInt(1, id);  
                                        pstmt.setLong(2, timestamp.getTime());
                                        pstmt.setTimestamp(3,timestamp);
                                       	pstmt.setString(4, "GC");
                                        // Column 5 reconstructs the size used before the cycle as
                                        // used-after plus freed, e.g. total 2000, free 800 and
                                        // freed 300 give 1500 before and 1200 after.
                                        pstmt.setInt(5, ((totalkb - freekb) + freed));
                                        pstmt.setInt(6,(totalkb - freekb));
					pstmt.setInt(7,totalkb); // Total heap
					pstmt.setDouble(8, ms);
                                        pstmt.setString(9, clarity_gcfile_contents_a[j][1]);
                                        pstmt.executeUpdate();

						id++;
        		  } // end generate timestamp

					// Set only after a matching line was handled; an exception on a line leaves it
					// false, so the search goes on to the next line.
					found_pattern = true;
                	                } // end pattern detection check
        	                        } //end try
                	                catch (Exception e)
                        	        {
                                	e.printStackTrace(log.writeStack());
	                                } //end catch method
			}

        } // end found 'GC cycle started'


} //end find line that isn't null

} // end for loop
				pstmt.close();

				System.out.println(".\t\tFinished.");
				log.write(".\t\tFinished.");
            } //end try method
            catch (Exception e) 
            {
	    	log.write("!\t\tcheckWebSphereGCLogfile failed!");
            	e.printStackTrace(log.writeStack());
            } //end catch method
	} //end if con null
return(null);
}



/**
 * Reads every changed file named in clarity_gcfiles into the GC buffer, appending across files,
 * records each file's new size, and sets max_gc_row_number. Failures are logged, not thrown.
 */
private static void openClarityGCfiles() throws Exception 
{
	String files_to_check = prop.get("clarity_gcfiles","settings");
	int count = 0;
try
{
   // A setting shorter than two characters loads nothing, and the parsers then reuse whatever rows
   // and count remain from an earlier load.
   if(files_to_check.length() < 2)
   {
	;
   }
   else
   {
	StringTokenizer st = new StringTokenizer(files_to_check,",");
	File inputfile = null;
	int x = 0;

    	    while(st.hasMoreTokens())
			{
		 String token = st.nextToken();
		 inputfile = new File(token);
		 // An unreadable path aborts the remaining files through the catch below.
		 if (inputfile.canRead() == false)  throw new IOException("File not found! " + token);
				 Date date = new Date();
				 Timestamp sysdate = new Timestamp(date.getTime());
				 if (processTheLogfile(inputfile) == true)
				 {
				 count++;  // increment process file counter
				   //Open the Logfile!
				   BufferedReader Logfile = new BufferedReader(new FileReader(token));
				   String line = "";

				   while ((line = Logfile.readLine()) != null)
				   {
		 		 	clarity_gcfile_contents_a [x][0] = line;
         		 	clarity_gcfile_contents_a [x][1] = token; //logfilename;
		 		 	x++;
		 		 	// Raised after each line, so after a partial load it still marks the last row
		 		 	// actually written.
		 		 	max_gc_row_number = x;
				   }

		       Logfile.close();
        		   if (con != null)
        		   {
         		     	PreparedStatement pstmt = con.prepareStatement(prop.get(prop.get("db_vendor","settings") + "_update_z_log_size","queries"));
                 		pstmt.setLong(1, inputfile.length());
                 		pstmt.setTimestamp(2,sysdate);
                 		pstmt.setString(3, inputfile.toString());
                 		pstmt.executeUpdate();
                 		pstmt.close();
                             }
                            log.write(".\t\t\t" + inputfile.toString());
                }
        } // end while has more  tokens
   }
   System.out.println(".\tProcessing " + count + " GCLogfiles...");
} //end try method

catch (Exception e) 
{
    System.out.println("!\topenClarityGCfiles failed!");
    log.write("!\topenClarityGCfiles failed!");
    e.printStackTrace(log.writeStack());
} //end catch method

} //end openClarityGCfiles method

/**
 * Parses GC lines of the form "<offset>: [<kind> <a>K-><b>K(<c>K), <d> secs]" into z_gc_entries
 * rows. Each offset is anchored to a base taken from the paired APP log file, and only rows later
 * than the file's stored maximum are inserted. Always returns null.
 */
public static String checkGCLogfile() throws Exception 
{
	if (con != null)
	{
	PreparedStatement pstmt = null;
	long milliseconds = 0;
	int bytesfree = 0;
	int freedbytes = 0;
	int totalkbytes = 0;
	double ms = 0;
	String category = "";
	int index = 0;
	int id = 0;
long number_timestamp = 0;
long startup_timestamp = 0;

	log.write(".\tProcessing GCLogfiles...");
	openClarityGCfiles();
	try
	{
                pstmt = con.prepareStatement(prop.get(prop.get("db_vendor","settings") + "_insert_z_gc_entries","queries"));

		id = generate.generateMaxID("z_gc_entries");

for (int j=0; j < max_gc_row_number; j++)
{
if (clarity_gcfile_contents_a[j][0] != null)
{

	// Every non-null line must contain ":", "K", "(", ")" and "]" in this order. If one is
	// missing, the scan runs past the end, substring throws, and the outer catch ends the whole
	// pass.
	while(!clarity_gcfile_contents_a[j][0].substring(index,index+1).equals(":")) 
	{
		index++;
	}

	// The base time and the stored maximum are reloaded whenever the source file changes from the
	// previous row, and for the first row, so each file is compared against its own history.
	if (j > 0)
	{
			if (clarity_gcfile_contents_a[j][1].equals(clarity_gcfile_contents_a[j - 1][1]) == false)
			{
				startup_timestamp = tsLastClarityStartup(clarity_gcfile_contents_a[j][1]);
				number_timestamp = generate.generateMaxTimestamp(clarity_gcfile_contents_a[j][1]);
			}
	}


	if (j == 0)
	{
		startup_timestamp = tsLastClarityStartup(clarity_gcfile_contents_a[j][1]);
		number_timestamp = generate.generateMaxTimestamp(clarity_gcfile_contents_a[j][1]);
	}

        // The text before the first ":" is passed through data.remove_non_num_chars_v2 and added
        // to the base time from tsLastClarityStartup.
        milliseconds = data.remove_non_num_chars_v2(clarity_gcfile_contents_a[j][0].substring(0,index)) +  startup_timestamp;

	// Start parsing routine
	int extracter = index;

	if (milliseconds > number_timestamp)                                       // Check for validated timestamp
	{	
        while(!clarity_gcfile_contents_a[j][0].substring(index,index+1).equals("K")) index++;
        // For "12.3: [GC 1000K->400K(2000K), 0.05 secs]" the slices are ": [GC 1000" (stored as
        // freedbytes), "K->400" (bytesfree), "(2000" (totalkbytes) and "K), 0.05 secs" (ms).
        freedbytes = (data.remove_non_num_chars_v2(clarity_gcfile_contents_a[j][0].substring(extracter,index))); // Freed kbytes

	extracter = index;
        while(!clarity_gcfile_contents_a[j][0].substring(index,index+1).equals("(")) index++;
	bytesfree = data.remove_non_num_chars_v2(clarity_gcfile_contents_a[j][0].substring(extracter,index)); // Free kbytes
		
	extracter = index;
        while(!clarity_gcfile_contents_a[j][0].substring(index,index+1).equals(")")) index++;
        totalkbytes = (data.remove_non_num_chars_v2(clarity_gcfile_contents_a[j][0].substring(extracter,index))); // Total kbytes

	extracter = index;
        while(!clarity_gcfile_contents_a[j][0].substring(index,index+1).equals("]"))index++;

	  // The duration slice uses the two-argument form of data.remove_non_num_chars_v2, unlike the
	  // size slices.
	  ms = data.remove_non_num_chars_v2(clarity_gcfile_contents_a[j][0].substring(extracter,index),true);

	  extracter = index;

        // "Full GC" also contains "GC", so it is tested second to override. A line with neither
        // keeps the previous line's category.
        if (clarity_gcfile_contents_a[j][0].indexOf("GC") > 0)               
        {
        category = "GC";
        }
	if (clarity_gcfile_contents_a[j][0].indexOf("Full GC") > 0)                
        {
        category = "Full GC";
        }

                if (con != null)
		{
		    pstmt.setInt(1, id);
		    pstmt.setLong(2, milliseconds);
		}

		// The row's SQL timestamp is the computed offset plus the base, as epoch milliseconds.
		Timestamp ts = new Timestamp(milliseconds);

		if (con != null)
		{
		    pstmt.setTimestamp(3, ts);
		    pstmt.setString(4, category);
		    pstmt.setInt(5, freedbytes);
		    pstmt.setInt(6, bytesfree);
		    pstmt.setInt(7, totalkbytes);
		    pstmt.setDouble(8,ms);
		    pstmt.setString(9, clarity_gcfile_contents_a[j][1]);
		    pstmt.executeUpdate();
		}
		id++;

	}
	// Reset for every non-null row, whether or not it was inserted, so the next line is scanned
	// from its start.
	index = 0;
	extracter = 0;
}// if (clarity_gcfile_contents_a[j][0] != null)
}
     if (con != null)
            	{
            		pstmt.close();
	    	}
				System.out.println(".\t\tFinished.");
				log.write(".\t\tFinished.");
		}
		catch (Exception e) 
		{
	                System.out.println("!\t\tcheckGCLogfile failed!");
			log.write("!\t\tcheckGCLogfile failed!");
		     e.printStackTrace(log.writeStack());
		}
	}//end if con !=null
	return(null);
} //end GClogfile method


/**
 * Maps a GC file to the APP log file at the same position in the clarity_app_logfiles list. For
 * example, the second entry of clarity_gcfiles pairs with the second APP entry. Returns "" when
 * the GC file is not listed or the APP list is shorter; if the GC file is listed twice, the later
 * position is used.
 */
private static String returnRelatedLogfile(String logfile) throws Exception
{
       String clarity_logfile = "";
       StringTokenizer st = new StringTokenizer(prop.get("clarity_gcfiles","settings"),",");
       int position = 0;
       int app_position = 0;
       int locate_position = -1;
       while(st.hasMoreTokens())
       {
               String token = st.nextToken();
       
        if (token.equals(logfile) == true) 
        {
		locate_position = position; // use position var to check against parallel StringTokenizer
        }
	position++;
       }

       StringTokenizer app_logfiles = new StringTokenizer(prop.get("clarity_app_logfiles","settings"),",");

	while(app_logfiles.hasMoreTokens()) 
	{
		String token2 = app_logfiles.nextToken();

		if (locate_position == app_position)
		{
			clarity_logfile = token2;
		}
	app_position++;
	}


return (clarity_logfile);
}


/**
 * Returns the stored num_timestamp for the APP file paired with this GC file, using the vendor's
 * _select_max_timestamp query. Returns 0 when there is no pairing row, no connection, or an error,
 * which leaves the GC offsets unanchored.
 */
private static long tsLastClarityStartup(String logfile) throws Exception
{

       long milliseconds = 0;
       String corresponding_logfile = returnRelatedLogfile(logfile);

	if (con != null)
	{
	try
	{
           PreparedStatement pstmt = con.prepareStatement(prop.get(prop.get("db_vendor","settings") + "_select_max_timestamp","queries"));
           pstmt.setString(1, corresponding_logfile);      
     	   ResultSet rs = pstmt.executeQuery(); 
    	   while(rs.next())
    	   {
      	     // If the query returns several rows, the last one read wins.
      	     milliseconds = rs.getLong("num_timestamp");
	   }
   	   pstmt.close();
	}
	catch (Exception e) 
	{
    	   e.printStackTrace(log.writeStack());
	}
        }

       return (milliseconds);
}

/**
 * Decides whether a file must be read by comparing its current length with the size stored in the
 * log-size table. It returns false only when the two match. A file never seen before gets a row
 * with its current length and is processed unless it is empty. Without a connection the stored
 * size counts as 0, so only empty files are skipped.
 */
private static boolean processTheLogfile(File inputfile) throws Exception
{
   String logfile = "";
   boolean process_flag = true;
   long x_filesize = inputfile.length();
   long z_filesize = 0;
   PreparedStatement pstmt = null;
   Date date = new Date();
   Timestamp sysdate = new Timestamp(date.getTime());

  if (con != null)
  {
  pstmt = con.prepareStatement(prop.get(prop.get("db_vendor","settings") + "_get_z_log_size","queries"));
  pstmt.setString(1, inputfile.toString());
  ResultSet rs = pstmt.executeQuery();
  while(rs.next())
  {
  	// If several rows match the path, the last one read supplies both values.
  	logfile = rs.getString("logfile");
	z_filesize = rs.getLong("log_size");
  }
  pstmt.close();
  }
  // logfile keeps its initial literal when no row matched; a value read from the database is a
  // different String object, so this reference test treats any matched row as existing.
  if (logfile == "" && con!= null)
  {
     pstmt = con.prepareStatement(prop.get(prop.get("db_vendor","settings") + "_insert_z_log_size","queries"));
     pstmt.setString(1, inputfile.toString());
     pstmt.setLong(2, x_filesize);
     pstmt.setTimestamp(3,sysdate);
     pstmt.executeUpdate();
     pstmt.close();
  }
  // Any size difference counts as a change, e.g. a stored 5000 against a current 5200, or a file
  // rotated down to 300, both return true, while 5000 against 5000 returns false.
  if (z_filesize == x_filesize) process_flag = false;


return(process_flag);
}

}
