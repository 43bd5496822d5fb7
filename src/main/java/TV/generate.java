/*
 * Derives data on the primary connection: the next free ID for a table, one time breakdown row per
 * minute across the logged range, and the latest gc timestamp for a log file. The con field is
 * copied from db.con when this class is initialized, so db.open() has to succeed first, or every
 * method here returns its default.
 */
package TV;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class generate {

	private static Connection con=db.con;	
	
	/**
	 * Reads max(id)+1, so a max of 41 gives 42. On an empty table the NULL result reads as 0
	 * through getInt and is then mapped to 1. A null con or a SQLException returns 0.
	 */
	public static int generateMaxID(String tablename) throws Exception {
		int id=0;
		if (con!=null) {	
		  try {
		    PreparedStatement get_max_id = con.prepareStatement("select max(id)+1 as max_id from " + tablename);
		    ResultSet rs = get_max_id.executeQuery();
		    while (rs.next()){
			  id = rs.getInt("max_id");
			  if (id==0) {
				id=1;
			  }
		    }
		    get_max_id.close();
		  } catch (SQLException e) {
  		    e.printStackTrace(log.writeStack());
		  }
		}
		return id;		       
	}
	
	/**
	 * Inserts breakdown rows one minute apart, from the earliest logged millisecond timestamp up
	 * to but excluding the latest, and resumes one minute past the newest existing row. For a min
	 * of 1,000,000, a max of 1,180,000 and a stored max of 1,060,000, the start becomes 1,120,000
	 * and one row is written. Nothing is committed here.
	 */
	public static void generateTimeBreakdown() throws Exception {
		if (con!=null) {
        System.out.println(".	Building / Updating Time Breakdown Table...");  
        log.write(".	Building / Updating Time Breakdown Table...");  
        try { 
        long startTimestamp = 0;
        long endTimestamp   = 0;
        long oneMinute 	= 60000;
		
		PreparedStatement get_all_timestamps = con.prepareStatement(prop.get(prop.get("db_vendor", "settings")+"_get_minmax_timestamp","queries"));
		ResultSet rs = get_all_timestamps.executeQuery();
		while (rs.next()){
			startTimestamp = rs.getLong("min");
			endTimestamp   = rs.getLong("max");
		}
		get_all_timestamps.close();

        PreparedStatement get_timeBreakdown_end = con.prepareStatement(prop.get(prop.get("db_vendor", "settings")+"_get_max_breakdown_timestamp","queries"));
		ResultSet rs2 = get_timeBreakdown_end.executeQuery();
		
		while (rs2.next()) {
		  long timeTableStart = rs2.getLong("max");
		  // An empty breakdown table reads as 0, so the start stays at the logged minimum unless
		  // that minimum is below one minute.
		  if (timeTableStart+oneMinute>=startTimestamp) {
			startTimestamp = timeTableStart+oneMinute;
		  } 
		}
		get_timeBreakdown_end.close();
		
		PreparedStatement writeQuery = con.prepareStatement(prop.get(prop.get("db_vendor", "settings")+"_insert_z_time_breakdown","queries"));
		  
		while (startTimestamp<endTimestamp) {
		  Timestamp timestamp = new Timestamp(startTimestamp);

		  writeQuery.setLong(1, startTimestamp);
		  // Year through minute come from the shared formatters in the default time zone. The
		  // start is not rounded to a whole minute, so every row keeps the minimum's sub-minute
		  // offset.
		  writeQuery.setObject(2, data.yearFormatter.format(timestamp));
		  writeQuery.setObject(3, data.monthFormatter.format(timestamp));
		  writeQuery.setObject(4, data.dayFormatter.format(timestamp));	
		  writeQuery.setObject(5, data.hourFormatter.format(timestamp));							  
		  writeQuery.setObject(6, data.minuteFormatter.format(timestamp));
		  writeQuery.setTimestamp(7,timestamp);
		  writeQuery.setLong(8, startTimestamp);
		  writeQuery.executeUpdate();
		  startTimestamp=startTimestamp+oneMinute;
		}
	    writeQuery.close();
	    System.out.println(".		Finished.");
	    log.write(".		Finished.");
	  } catch (Exception e) {
		  log.write("	!	generateTimeBreakdown failed!");
		  e.printStackTrace(log.writeStack());
	  }
		}
	}		
	
	/**
	 * Returns the latest num_timestamp in z_gc_entries for the given log file, or 0 when the file
	 * has no rows, con is null or the query fails.
	 */
	public static long generateMaxTimestamp(String logfile) throws Exception {
		long num_timestamp=0;
			if (con!=null) {	
			try {
			PreparedStatement check_table;
			check_table = con.prepareStatement("select max(num_timestamp) as num_timestamp from z_gc_entries where logfile = ?");
			check_table.setString(1, logfile);
			ResultSet check_result = check_table.executeQuery();
			while (check_result.next()){
			    num_timestamp = check_result.getLong("num_timestamp");
			}
		    check_table.close();	
			} catch (SQLException e) {
		  		e.printStackTrace(log.writeStack());
			}
			}
		 return num_timestamp;		       
	}		
	
}
