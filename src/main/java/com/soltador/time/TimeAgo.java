/*
 * Turns an epoch time in seconds into a phrase like "3 Days ago", naming only the largest nonzero
 * unit.
 */
package com.soltador.time;

import java.util.Date;

public class TimeAgo {
	// The given time is in seconds; the elapsed time is measured from now.
	public static String format(long seconds) {	
		
		long delta = (new Date().getTime() / 1000) - seconds;		
		long minutes = delta/60;
		long hours = minutes/60;
		long days = hours/24;
		long weeks = days/7;
		// Months are 30-day blocks and years 360 days; 59 days gives weeks 8 and months 1, so "1
		// Month ago" wins.
		long months = days/30;
		long years = months/12;
		return years>0 ? years + " Year"+(years==1 ? "" : "s")+" ago"
				:months>0 ? months + " Month"+(months==1 ? "" : "s")+" ago"
				:weeks>0 ? weeks + " Week"+(weeks==1 ? "" : "s")+" ago"
				:days> 0 ? days + " Day"+(days==1 ? "" : "s")+" ago"
				:hours> 0 ? hours + " hour"+(hours==1 ? "" : "s")+" ago"
				:minutes> 0 ? minutes + " Minute"+(minutes==1 ? "" : "s")+" ago"
				: delta + " Seconds ago";
	}
}
