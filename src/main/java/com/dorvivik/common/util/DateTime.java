/*
 * Converts between Date values and the text forms used by feeds and the UI: a relative age label,
 * and the US pattern M/d/yyyy h:mm[:ss] a for parsing and formatting.
 */
package com.dorvivik.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTime {

	public static String getHumanFormattedDateTime(Date start){
		Date now = new Date();

		long diff = now.getTime() - start.getTime();

		long min = diff/(60*1000);
		long hours = diff/(60*60*1000);
		long days = diff/(24*60*60*1000);
		String humanDate;


		Calendar cal = Calendar.getInstance();
		cal.setTime(start);

		// Truncation to whole units picks the band: a 26-hour gap gives days=1 and "uploaded
		// yesterday", 6 days falls back to the locale's short date, and 90 minutes with days=0
		// gives "1 hour ago".
		if(days > 0){
			Log.i(DateTime.class, "Days: " + days);
			if(days <= 5){
				if(days > 1){
					humanDate=String.format("%d days ago",days);
				}
				else {
					humanDate="uploaded yesterday";
				}
			}
			else{
				DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
				humanDate = df.format(start);
			}
		}
		else if(hours < 24 && hours >= 1){
			humanDate=String.format("%d hour%s ago",hours, hours>1?"s":"");
		}
		else if(min < 60 && min >= 1){
			humanDate=String.format("%d minute%s ago",min, min>1?"s":"");
		}
		else{
			humanDate="just uploaded";
		}

		return humanDate;

	}
	
	/**
	 * Feed dates are written the US way, with AM and PM, whatever the device's language.
	 */
	public static Date getDateFromString(String date) throws ParseException{
		 SimpleDateFormat df;
		 // Counting colons chooses the pattern: "3/4/2015 2:05 PM" splits into two pieces and
		 // parses without seconds, while any other count uses the pattern with seconds.
		 String[] timeSplit = date.split(":");
		 if (timeSplit.length == 2){
			 df = new SimpleDateFormat("M/d/yyyy h:mm a", Locale.US);
		 } else{
			 df = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
		 }
		return df.parse(date.trim());
	}
	
	public static String getStringDate(Date date){
		SimpleDateFormat df = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
		return df.format(date);
	}

}
