/*
 * Small string and date helpers: numeric parsing that drops non-digit characters, placeholder
 * substitution in message templates, and cleanup of date text. The shared formatters supply the
 * year-to-minute fields written into time breakdown rows.
 */
package TV;

import java.text.SimpleDateFormat;

public class data {

	/**
	 * Static instances shared by every caller, formatting in the JVM's default time zone; each
	 * yields one zero-padded field, e.g. "MM" gives 03 for March.
	 */
	public static SimpleDateFormat yearFormatter   = new SimpleDateFormat("yyyy");
	public static SimpleDateFormat monthFormatter  = new SimpleDateFormat("MM");
	public static SimpleDateFormat dayFormatter    = new SimpleDateFormat("dd");
	public static SimpleDateFormat hourFormatter   = new SimpleDateFormat("HH");
	public static SimpleDateFormat minuteFormatter = new SimpleDateFormat("mm");
	public static SimpleDateFormat secondFormatter = new SimpleDateFormat("ss");
	
	/**
	 * Keeps only digits and dots and parses the result, so "abc12.5x" gives 12.5 and "-3" gives 3;
	 * text with no digits, or with two dots, makes Double.valueOf throw NumberFormatException.
	 */
	public static double remove_non_num_chars_v2(String s, boolean allow_sign_chars) throws Exception {
	    if (s == null) 
	    	return 0; 
	    StringBuffer sb = new StringBuffer(); 
	    for (int i = 0; i < s.length(); i++) { 
	        char c = s.charAt(i); 
	        if (Character.isDigit(c) || (c=='.')) sb.append(c); 

	    } 
	    return Double.valueOf(sb.toString()).doubleValue(); 
	}

	/**
	 * Digit-only variant: "v1.2" gives 12, while an empty result or a value beyond int range
	 * throws.
	 */
	public static int remove_non_num_chars_v2(String s) throws Exception {
	    if (s == null) 
	    	return 0; 
	    StringBuffer sb = new StringBuffer(); 
	    for (int i = 0; i < s.length(); i++) { 
	        char c = s.charAt(i); 
	        if (Character.isDigit(c)) sb.append(c); 

	    } 
	    return Integer.parseInt(sb.toString()); 
	}	
	
	public static boolean isInt(String string) throws Exception {
	    // Any parse failure, null included, yields false.
	    try { Integer.parseInt(string); return true; } catch( Exception e ) { return false; }
	}		
	
	/**
	 * Same filter as the double variant, but it returns the kept characters, and "" when none
	 * survive.
	 */
	public static String remove_non_num_chars_v3(String s, boolean allow_sign_chars) throws Exception {
	    if (s == null) 
	    	return null; 
	    StringBuffer sb = new StringBuffer(); 
	    for (int i = 0; i < s.length(); i++) { 
	        char c = s.charAt(i); 
	        if (Character.isDigit(c) || (c=='.')) sb.append(c); 

	    } 
	    return sb.toString(); 
	}	
	
	  /**
	   * Replaces the key with value, e.g. "{db_name} down" with "{db_name}" and "CRM" gives "CRM
	   * down". A text without the key comes back unchanged; a null samplestring gives "".
	   */
	  public static String infixValue(String samplestring, String key, String value) throws Exception {		  
		  int klength = key.length();
		  String returnstring = "";
		  
		  String leftstring;
		  String rightstring;
		  
		  try {			  
			  if (samplestring != null) {
				  returnstring = samplestring;
				  for (int i=klength; i<=samplestring.length(); i++) {
					  if (samplestring.substring(i-klength, i).equals(key)) {
						  leftstring = samplestring.substring(0, i-klength);
						  rightstring = samplestring.substring(i, samplestring.length());
						  samplestring = leftstring + value + rightstring;
						  returnstring = samplestring;  
						  // The scan goes on after the inserted value, so a value that holds the key stays as it is.
						  i = leftstring.length() + value.length() + klength - 1;
					  }
				  }
			  }
		  } catch (Exception e) {
			  // On an index error the text from the last completed replacement is returned.
			  e.printStackTrace(log.writeStack());	    	  		 
		  } 
		  return returnstring;	  
	  }	
	  
	  /**
	   * Escapes every & as &amp; and drops a trailing ".0", e.g. "a&b 10:00:00.0" becomes "a&amp;b
	   * 10:00:00". Null input, or fewer than two characters after trimming, throws.
	   */
	  public static String processDate(String datestring) {
		  String returnstring = null;
		  datestring = datestring.trim();
		  for (int i=1; i<=datestring.length(); i++) {
			  // The scan resumes at the 'a' of the inserted "&amp;", so the new entity is not
			  // escaped a second time.
			  if (datestring.substring(i-1, i).equals("&")) {
				  datestring = datestring.substring(0, i-1) + "&amp;" + datestring.substring(i, datestring.length());
			  }
		  }
		  if (datestring.substring(datestring.length()-2, datestring.length()).equals(".0")) {
			  returnstring = datestring.substring(0, datestring.length()-2);
		  }
		  if (returnstring==null) {
			  returnstring=datestring;
		  }		  
		  return returnstring;		  
	  }	  
	
}
