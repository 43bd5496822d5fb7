/*
 * Holds two static JDBC connections and the operations run on them: con reaches the primary
 * database with auto-commit off, and conclar reaches the Clarity database read-only. Connection
 * details come from the "settings" properties and SQL text from "queries", keyed by the vendor
 * name oracle or mssql. open() must succeed before the table, insert and session methods do
 * anything, because each one skips its work while con is null. Nothing written through con is
 * durable until a commit such as the one in close(). probe() checks Clarity reachability on a
 * throwaway connection, recording the outcome and mailing on failure.
 */
package TV;

import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.jdbc.driver.OracleDriver;

public class db {

	/**
	 * Set by open() and left null when it fails; generate copies this reference once, when that
	 * class is first initialized, so open() has to run before generate is touched.
	 */
	public static Connection con=null;	
	/**
	 * Set by openclar(); the connection is read-only, so the inserts and DDL go through con
	 * instead.
	 */
	public static Connection conclar=null;
	
	/**
	 * Returns false when the connection attempt throws, or when db_vendor is neither "oracle" nor
	 * "mssql"; that second case logs nothing. A password flagged as encrypted is decrypted first.
	 */
	public static boolean open() throws Exception {
		  String db_vendor = prop.get("db_vendor", "settings");	 
		  String db_host = prop.get("db_host", "settings");
		  String db_port = prop.get("db_port", "settings");		  
		  String db_name = prop.get("db_name", "settings");
		  String db_user = prop.get("db_user", "settings");
		  String db_pass = prop.get("db_pass", "settings");
		  if (prop.get("db_pass_encrypted", "settings").equals("true")) {
			  db_pass = license.decryptit(db_pass,"TV_01");
		  }
		  boolean connectionvalid=false;
		  try {
	          if (db_vendor.equals("oracle")) { 
	            DriverManager.registerDriver (new OracleDriver());
	            con = DriverManager.getConnection("jdbc:oracle:thin:@"+db_host+":"+db_port+":"+db_name+"", db_user, db_pass); 
	            System.out.println(".");
	            // With auto-commit off, every write through con waits for an explicit commit.
	            con.setAutoCommit(false);	            	            	     
	            System.out.println(".	CIC "+db_vendor+" connection established.");			
	            log.write(".	CIC "+db_vendor+" connection established.");	            
	            connectionvalid=true;
	          } else if (db_vendor.equals("mssql")) {
	          	  DriverManager.registerDriver (new SQLServerDriver());
	          	  // The login timeout is a DriverManager-wide setting, so it also bounds later
	          	  // connection attempts in this JVM.
	          	  DriverManager.setLoginTimeout(10); 
	          	  con = DriverManager.getConnection("jdbc:sqlserver://"+db_host+":"+db_port+";DatabaseName="+db_name+"", db_user, db_pass);	          		          	  
	          	  con.setAutoCommit(false);			          	  
	          	  System.out.println(".	CIC "+db_vendor+" connection established.");	            	          	  	        	  
		          log.write(".	CIC "+db_vendor+" connection established.");
        	      connectionvalid=true;	            	  
	          }	 		  
		  } catch (Exception e) {     
			  log.write("!	Database connection failed!");	        	       
			  System.out.println("!	Database connection failed!");
			  e.printStackTrace(log.writeStack());
		  }		
		  return connectionvalid;
	}	
	
	/**
	 * Mirrors open() using the dbclar_ settings; a failure is logged but not printed to the
	 * console.
	 */
	public static boolean openclar() throws Exception {
		  String dbclar_vendor = prop.get("dbclar_vendor", "settings");	 
		  String dbclar_host = prop.get("dbclar_host", "settings");
		  String dbclar_port = prop.get("dbclar_port", "settings");		  
		  String dbclar_name = prop.get("dbclar_name", "settings");
		  String dbclar_user = prop.get("dbclar_user", "settings");
		  String dbclar_pass = prop.get("dbclar_pass", "settings");
		  if (prop.get("dbclar_pass_encrypted", "settings").equals("true")) {
			  dbclar_pass = license.decryptit(dbclar_pass,"TV_01");
		  }		  
		  boolean connectionvalid=false;
		  try {
	          if (dbclar_vendor.equals("oracle")) {
	            DriverManager.registerDriver (new OracleDriver());
	            conclar = DriverManager.getConnection("jdbc:oracle:thin:@"+dbclar_host+":"+dbclar_port+":"+dbclar_name+"", dbclar_user, dbclar_pass);          
	            conclar.setAutoCommit(false);
	            // A read-only session carries no writes, which is why closeclar() closes without
	            // committing.
	            conclar.setReadOnly(true);
	            System.out.println(".	Clarity "+dbclar_vendor+" connection established.");			
	            log.write(".	Clarity "+dbclar_vendor+" connection established.");
        	    connectionvalid=true;	            
	          } else if (dbclar_vendor.equals("mssql")) {
	        	  DriverManager.registerDriver (new SQLServerDriver());
	        	  DriverManager.setLoginTimeout(10); 
	        	  conclar = DriverManager.getConnection("jdbc:sqlserver://"+dbclar_host+":"+dbclar_port+";DatabaseName="+dbclar_name+"", dbclar_user, dbclar_pass);          
	        	  conclar.setAutoCommit(false);
	        	  conclar.setReadOnly(true);
	        	  System.out.println(".	Clarity "+dbclar_vendor+" connection established.");			
		          log.write(".	Clarity "+dbclar_vendor+" connection established.");
		          connectionvalid=true;
		      }
		  } catch (Exception e) {
			  log.write("!	Clarity Database connection failed!");	        	       
			  e.printStackTrace(log.writeStack());
		  }
		  return connectionvalid;
	}		

	/**
	 * Commits pending work on con before closing, so rows inserted by writeToDB become durable
	 * here; a failed commit or close is logged, not rethrown. con is not reset to null afterwards.
	 */
	public static void close() throws Exception {
		try {
			if (con!=null) { 
			  con.commit();
			  con.close();
			  System.out.println(".	CIC connection closed.");
			  log.write(".	connection closed.");			  
			}
		} catch (Exception e) {
			log.write("!		Closing database connection failed!");
			System.out.println("!		Closing database connection failed!");
			e.printStackTrace(log.writeStack());
		}
	}
	
	public static void closeclar() throws Exception {
		try {
			if (conclar!=null) { 
			  conclar.close();
			  System.out.println(".	Clarity connection closed.");
			  log.write(".	Clarity connection closed.");			  
			}
		} catch (Exception e) {
			log.write("!		Closing Clarity database connection failed!");
			e.printStackTrace(log.writeStack());
		}
	}	
		
	/**
	 * Drops one table on con; any failure, such as a missing table, is logged and swallowed, so
	 * callers carry on with the next table. Vendors other than oracle and mssql do nothing.
	 */
	public static void drop(String tablename) throws Exception {		
		String db_vendor = prop.get("db_vendor", "settings");	 
		PreparedStatement drop_table = null;
	  	if (con!=null) {
	  		if (db_vendor.equals("oracle")) {
	  			try {
	  			  // On Oracle, cascade constraints also removes foreign keys in other tables that
	  			  // reference this one.
	  			  drop_table = con.prepareStatement("drop table "+tablename+" cascade constraints");
	  			  drop_table.executeQuery();
	  			  drop_table.close();
	  			  log.write(".	Table "+tablename+" dropped.");
	  			} catch (Exception e) {
	  			  e.printStackTrace(log.writeStack());
	  			}	  		  	
	  		} else if (db_vendor.equals("mssql")) {
	  			try {
	  			  drop_table = con.prepareStatement("drop table "+tablename+"");
	  			  drop_table.executeUpdate();
	  			  drop_table.close();
	  			  log.write(".	Table "+tablename+" dropped.");
	  			} catch (Exception e) {
	  			  e.printStackTrace(log.writeStack());
	  			}	  		
	  		}
	  	}
	}		
	
	/**
	 * Same structure as drop(), but it removes all rows and keeps the table; errors are logged per
	 * table.
	 */
	public static void truncate(String tablename) throws Exception {		
		String db_vendor = prop.get("db_vendor", "settings");	 
		PreparedStatement truncate_table = null;
	  	if (con!=null) {	  	
			if (db_vendor.equals("oracle")) {
	  			try {
	  			  truncate_table = con.prepareStatement("truncate table "+tablename+"");
	  			  truncate_table.executeQuery();
	  			  truncate_table.close();
	  			  log.write(".	Table "+tablename+" truncated.");
	  			} catch (Exception e) {
	  			  e.printStackTrace(log.writeStack());
	  			}	  		  	
	  		} else if (db_vendor.equals("mssql")) {
	  			try {
	  			  truncate_table = con.prepareStatement("truncate table "+tablename+"");
	  			  truncate_table.executeUpdate();
	  			  truncate_table.close();
	  			  log.write(".	Table "+tablename+" truncated.");
	  			} catch (Exception e) {
	  			  e.printStackTrace(log.writeStack());
	  			}  			
	  		}
	  	}
	}
	
	/**
	 * Drops the ten z_ tables one by one; because drop() catches its own errors, one failure does
	 * not stop the rest.
	 */
	public static void reinstall() throws Exception {		
	  	if (con!=null) {
	  		System.out.println(".	Dropping tables...");
	  		log.write("!	Dropping tables...");
	  		db.drop("z_access_logs");
	  		db.drop("z_gc_entries");
	  		db.drop("z_log_entries");
	  		db.drop("z_bg_entries");
	  		db.drop("z_session_history");
	  		db.drop("z_sqltrace");
	  		db.drop("z_time_breakdown");
	  		db.drop("z_typeperf");	  	
	  		db.drop("z_uptime_stats");	  		
	  		db.drop("z_log_size");	  		
	  	}
	}	
	
	/**
	 * Truncates the same ten tables as reinstall(), keeping their definitions.
	 */
	public static void emptytables() throws Exception {		
	  	if (con!=null) {
	  		System.out.println(".	Truncating tables...");
	  		log.write("!	Truncating tables...");
	  		db.truncate("z_access_logs");
	  		db.truncate("z_gc_entries");
	  		db.truncate("z_log_entries");
	  		db.truncate("z_bg_entries");
	  		db.truncate("z_session_history");
	  		db.truncate("z_sqltrace");
	  		db.truncate("z_time_breakdown");
	  		db.truncate("z_typeperf");		  	
	  		db.truncate("z_uptime_stats");	  		  		
	  		db.truncate("z_log_size");
	  	}
	}		
	
	/**
	 * Opens a fresh connection to the Clarity database and closes it at once, leaving conclar
	 * untouched. Returns true only if the connection opened; an unknown dbclar_vendor returns
	 * false with nothing logged.
	 */
	public static boolean probe() throws Exception {
		String dbclar_vendor = prop.get("dbclar_vendor", "settings");	 
		String dbclar_host = prop.get("dbclar_host", "settings");		  
		String dbclar_port = prop.get("dbclar_port", "settings");		  	    
		String dbclar_name = prop.get("dbclar_name", "settings");
		String dbclar_user = prop.get("dbclar_user", "settings");
		String dbclar_pass = prop.get("dbclar_pass", "settings");
		if (prop.get("dbclar_pass_encrypted", "settings").equals("true")) {
			dbclar_pass = license.decryptit(dbclar_pass,"TV_01");
		}		  
		boolean connectionvalid=false;
		if (dbclar_vendor.equals("oracle")) {
		  try {
		    DriverManager.registerDriver (new OracleDriver());			
			DriverManager.getConnection("jdbc:oracle:thin:@"+dbclar_host+":"+dbclar_port+":"+dbclar_name+"", dbclar_user, dbclar_pass).close();
			SimpleDateFormat localFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			log.write(".	Probed database "+dbclar_name+". Result: true");
			log.writeToCSV(localFormatter.format(new Date()), "DB", dbclar_name, true, dbclar_user, "n/a");				
			connectionvalid=true;
		  } catch (Exception e) {
			SimpleDateFormat localFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			log.write("!	probeDatabase failed!");
			System.out.println("!	probeDatabase failed!");
			e.printStackTrace(log.writeStack());
			log.write(".	Probed database "+dbclar_name+". Result: false");
			// Failure rows pass "no login tested" where the success row passes the user.
			log.writeToCSV(localFormatter.format(new Date()), "DB", dbclar_name, false, "no login tested", "n/a");
			// The body gets {db_name} replaced by the database name, and the subject gets
			// {sender_hostname} replaced by the Clarity host.
			String messageText = data.infixValue(prop.get("message_text_db", "messages"), "{db_name}", dbclar_name);
			mail.send(data.infixValue(prop.get("message_subject_db", "messages"), "{sender_hostname}", dbclar_host),messageText);
		  }		
		} else if (dbclar_vendor.equals("mssql")) {
		  try {
		    DriverManager.registerDriver (new SQLServerDriver());		
		    // A failure to register the driver is only logged; the connection attempt below still
		    // runs.
		    DriverManager.setLoginTimeout(10); 
		  } catch (Exception e) {
			log.write("!		MSSQL Driver not registered!");
			e.printStackTrace(log.writeStack());
		  }		
		  try {
			// Credentials travel as URL properties here. Unlike the Oracle branch, a success
			// writes no log line or CSV row. Only SQLException is caught, so other exceptions
			// propagate to the caller.
			DriverManager.getConnection("jdbc:sqlserver://"+dbclar_host+":"+dbclar_port+";databaseName="+dbclar_name+";user="+dbclar_user+";password="+dbclar_pass+";").close();
			connectionvalid=true;
		  } catch (SQLException e) {
			SimpleDateFormat localFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			log.write("!	probeDatabase failed!");
			System.out.println("!	probeDatabase failed!");
			e.printStackTrace(log.writeStack());
			log.write(".	Probed database "+dbclar_name+". Result: false");
			log.writeToCSV(localFormatter.format(new Date()), "DB", dbclar_name, false, dbclar_user, "n/a");
			String messageText = data.infixValue(prop.get("message_text_db", "messages"), "{db_name}", dbclar_name);
			mail.send(data.infixValue(prop.get("message_subject_db", "messages"), "{sender_hostname}", dbclar_host),messageText);
		  }		
		}
		return connectionvalid;		
	}	
	
	/**
	 * Inserts one uptime row on con with the vendor's insert_z_uptime_stats query; the row stays
	 * uncommitted until a later commit such as close(). Any failure, including a timestamp not in
	 * yyyy-mm-dd hh:mm:ss[.f] form, is logged and no row is written.
	 */
	public static void writeToDB(String timestamp, String item, String type, boolean success, String query, String duration) throws Exception {			  
	    try {					
	      if (con!=null) {
			  Timestamp timestamp1 = Timestamp.valueOf(timestamp);
			  // The ID is the current max(id)+1, read through generate's copy of con, so it comes
			  // out as 0 if that copy was taken before open() succeeded.
			  int id = generate.generateMaxID("Z_UPTIME_STATS");
			  PreparedStatement writeQuery = con.prepareStatement(prop.get(prop.get("db_vendor", "settings")+"_insert_z_uptime_stats","queries"));
			  writeQuery.setInt(1, id);			  
			  writeQuery.setTimestamp(2, timestamp1);	
			  writeQuery.setString(3, item);					  
			  writeQuery.setString(4, type);		
			  writeQuery.setObject(5, success);
			  writeQuery.setString(6, query);	
			  // A non-integer duration such as "n/a" or "1.5" is stored as 0.
			  if (isParsableToInteger(duration)) {
			    writeQuery.setInt(7,Integer.parseInt(duration)); 
			  } else {
				writeQuery.setInt(7,0);  
			  }
			  writeQuery.executeUpdate();			 
			  writeQuery.close();
       	  }
       } catch (Exception e) {			        	    				        	
    	  System.out.println("	!	writeToDB failed!");  
   		  log.write("	!	writeToDB failed!");
		  e.printStackTrace(log.writeStack());			
	  }
	}
		
	/**
	 * Only NumberFormatException is caught, and it also covers null input; "42" gives true and
	 * "4.2" gives false.
	 */
	public static boolean isParsableToInteger(String string) {
	    try {
	        Integer.parseInt(string);
	        return true;
	    } catch (NumberFormatException ex) {
	        return false;
	    }	
	}
	
	/**
	 * Creates the table from the vendor's create_<table> query only when its check_<table> query
	 * returns no rows, then runs up to four optional index statements and commits. An existing
	 * table is left alone, so repeated calls only log that it exists. Any failure is logged and
	 * skips the commit.
	 */
	public static void createTable(String tablename) throws Exception {
	      if (con!=null) {
	    	try {  
	          int table_count=0;
	          String db_vendor = prop.get("db_vendor", "settings");	  
	          String check_query_string = prop.get(db_vendor+"_check_"+tablename, "queries");
	          String create_query_string = prop.get(db_vendor+"_create_"+tablename, "queries");
	          String create_query_indexes = "";
	          PreparedStatement check_tables = con.prepareStatement(check_query_string);
	          ResultSet get_tables = check_tables.executeQuery();
	  	      // Any row from the check query counts as the table existing.
	  	      while (get_tables.next()) {
	  		    table_count=1;
	  	      }
	  	      if (table_count==0) {				
	    		// The placeholder is replaced by an Oracle LOB storage clause for the queryparam
	    		// column in the configured lob_tablespace; if that setting is empty, the
	    		// placeholder is simply removed. Because the test is indexOf > 0, a placeholder at
	    		// the very start is not replaced.
	    		if (create_query_string.indexOf("tv_lob_tablespace_tv")>0) {
	    	      String LOB_TABLESPACE = prop.get("lob_tablespace","settings");
	    	      String LOB_STATEMENT1 = "lob (queryparam) store as clob_store ( "
	    	      		                  +"tablespace "+LOB_TABLESPACE+" "
	    	      	                      +"chunk 4096 "
	    	      	                      +"cache "
	    	      	                      +"storage (maxextents unlimited) "
	    	      	                      +"INDEX clob_index ( "
	    	      	                      +"tablespace "+LOB_TABLESPACE+" "
	    	      	                      +"storage (maxextents unlimited) "
	    	      		                  +"))";
	    	      if (LOB_TABLESPACE==null || LOB_TABLESPACE.equals("")) {
	    	    	  LOB_STATEMENT1 = "";
	    	      }
	    	      create_query_string = create_query_string.replaceAll("tv_lob_tablespace_tv",LOB_STATEMENT1);
	          }
	  	      check_tables.close();
	  	      check_tables = con.prepareStatement(create_query_string);
	  	      check_tables.executeUpdate();
	  	      // Each index key, _i1 to _i4, is optional: a lookup that throws leaves that index
	  	      // empty, and it is skipped below.
	  	      try {
	  	        create_query_indexes = prop.get(db_vendor+"_create_"+tablename+"_i1", "queries");
	  	      } catch (Exception e) {
	  	    	create_query_indexes = "";
	  	      }
	  	      String create_query_indexes2 = "";
	  	      try {
	  	        create_query_indexes2 = prop.get(db_vendor+"_create_"+tablename+"_i2", "queries");
	  	      } catch (Exception e) {
	  	    	create_query_indexes2 = "";
	  	      }
	  	      String create_query_indexes3 = "";
		  	  try {
		        create_query_indexes3 = prop.get(db_vendor+"_create_"+tablename+"_i3", "queries");
		      } catch (Exception e) {
		    	create_query_indexes3 = "";
		      }		    		  	      
	  	      String create_query_indexes4 = "";
	  	      try {
	  	        create_query_indexes4 = prop.get(db_vendor+"_create_"+tablename+"_i4", "queries");
	  	      } catch (Exception e) {
	  	    	create_query_indexes4 = "";
	  	      }	  	      
	  	      if (!create_query_indexes.equals("")) {
	  	    	// The previous statement is closed before the variable is reused for each index.
	  	    	check_tables.close();
	  	    	check_tables = con.prepareStatement(create_query_indexes);
		  	    check_tables.executeUpdate();			  
		  	    log.write("!	Index "+create_query_indexes+" created.");			  
	  	      }
	  	      if (!create_query_indexes2.equals("")) {
	  	    	check_tables.close();
	  	    	check_tables = con.prepareStatement(create_query_indexes2);
		  	    check_tables.executeUpdate();
		  	    log.write("!	Index "+create_query_indexes2+" created.");
		  	  }
		  	  if (!create_query_indexes3.equals("")) {
		  	    check_tables.close();
		  	    check_tables = con.prepareStatement(create_query_indexes3);
			  	check_tables.executeUpdate();
			  	log.write("!	Index "+create_query_indexes3+" created.");
			  }		      		  	  
		  	  if (!create_query_indexes4.equals("")) {
				check_tables.close();
				check_tables = con.prepareStatement(create_query_indexes4);
				check_tables.executeUpdate();
				log.write("!	Index "+create_query_indexes4+" created.");
			  }
	  	  	  log.write("!	Table "+tablename+" created.");
	  	      } else {
		      	log.write("!	Table "+tablename+" already exists.");
		      }	  	
	      get_tables.close();
	  	  check_tables.close();		  		
	  	  // Commits the DDL on con, since auto-commit is off.
	  	  con.commit();
	      } catch (Exception e) {
	      	log.write("!	prepareTable "+tablename+" failed!");
	      	e.printStackTrace(log.writeStack());
	      	System.out.println("!	prepareTable "+tablename+" failed!");
	      }		
	  }	
	}
	
	/**
	 * Runs the vendor's SQL for procname on con and commits. Every exception is ignored with no
	 * log entry, so a caller can't tell whether the procedure was created.
	 */
	public static void createProc(String procname) throws Exception {
	      if (con!=null) {
	    	try {  
	          String db_vendor = prop.get("db_vendor", "settings");	  
	          String procedure_string = prop.get(db_vendor+"_"+procname, "queries");	  
	          PreparedStatement check_tables = con.prepareStatement(procedure_string);
	  	      check_tables.executeUpdate();		  
	  	      log.write("!	Procedure "+procname+" created.");		    
	       	  check_tables.close();		  		
	  	      con.commit();
	      } catch (Exception e) {
	      
	      }		
	  }	
	}		
	
	/**
	 * Runs the vendor's session_expiration statement on con, not on the read-only conclar. Nothing
	 * is committed here, so the change becomes durable only at a later commit on con.
	 */
	public static void removeClaritySessions() throws Exception {
	  if (con!=null) {		    	
	    try {	    		    
		  PreparedStatement writeQuery = con.prepareStatement(prop.get(prop.get("db_vendor", "settings")+"_session_expiration","queries"));
		  writeQuery.executeUpdate();			 
		  writeQuery.close();
	    } catch (Exception e) {			        	    				        	
		  System.out.println("!	removeClaritySession failed!");
		  log.write("!	removeClaritySession failed!");
		  e.printStackTrace(log.writeStack());			  
		}
      }
	}	
}
