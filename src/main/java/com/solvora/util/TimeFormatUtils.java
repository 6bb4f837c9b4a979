/*
 * Parses and formats timestamps for display and storage. Timestamps stored as strings use
 * DB_DATE_FORMAT, which get24HourTime, getDate, getFormattedDate and convertToWords parse and
 * getDBFormatTime produces; epoch values feed the other formatters. Each call builds its own
 * SimpleDateFormat in the default locale and time zone. Most methods catch failures and return a
 * fallback (the input, an empty string or null) instead of throwing.
 */
package com.solvora.util;

import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class TimeFormatUtils {
	
	public static final String DB_DATE_FORMAT = "dd-MM-yyyy HH:mm:ss:SSS";
	public static final String DB_TIME_FORMAT = "hh:mm aaa";
	public static final String WALL_7DAY_FORMAT = "EEE hh:mm aaa";
	public static final String WALL_DATE_FORMAT = "dd MMM yyyy";
	
    /**
     * DAY_MILLIS is 86,400,000, which still fits in an int; arithmetic against long values below
     * widens it.
     */
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

	/**
	 * Re-renders a stored timestamp as 24-hour HH:mm, so a stored 2:07 pm becomes "14:07"; an
	 * unparsable string is returned unchanged.
	 */
	public static String get24HourTime(String datestr) {

		String _time = datestr;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DB_DATE_FORMAT);
			Date d = sdf.parse(datestr);
			sdf = new SimpleDateFormat("HH:mm");
			_time = sdf.format(d);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return _time;
	}
	
    public static String getHeaderFormattedDate(long time) {
        String formattedDate = "";
        Date date;
        try {
            date = new Date(time);
            if(DateUtils.isToday(date.getTime())) {
                formattedDate = "Today";
            } else {
                formattedDate = new SimpleDateFormat("MMM dd, yyyy").format(date);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

	public static Date getDate(String datestr) {

		Date d = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DB_DATE_FORMAT);
			d = sdf.parse(datestr);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return d;
	}
	
	/**
	 * Compares calendar day, month and year in the default time zone and ignores the time of day;
	 * if either date is null the result is false.
	 */
	public static boolean isSameDay(Date date1, Date date2) {
		
		if(date2 == null || date1 == null) {
			return false;
		}
		Calendar cal = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal.setTime(date1);
		cal2.setTime(date2);
		if(cal.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH) && 
		   cal.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
		   cal.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
			return true;
		}
		return false;
	}
	
	public static String get12HourTime(long time) {
		Date date;
		String formattedTime = "";
		try {
			date = new Date(time);
			SimpleDateFormat format = new SimpleDateFormat("hh:mm a");
			formattedTime = format.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return formattedTime;
	}
	
	/**
	 * Today's stamps show as clock time like "3:05 PM", yesterday's as "Yesterday", and anything
	 * else as dd/MM/yyyy; on parse failure the input comes back unchanged.
	 */
	public static String getFormattedDate(String datestr) {

		String day = datestr;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DB_DATE_FORMAT);
			Date d = sdf.parse(datestr);
			long timeInMilliseconds = d.getTime();
			Calendar startCal = Calendar.getInstance();
			startCal.setTimeInMillis(timeInMilliseconds);
			Calendar curCa = Calendar.getInstance();
			Calendar yesterday = Calendar.getInstance();
			// Calendar.add rolls the month and year back, so on the first of a month "yesterday"
			// is the last day of the previous month.
			yesterday.add(Calendar.DAY_OF_MONTH, -1);
			// Whole dates are compared, so month and year changes count too.
			if (isSameDay(curCa.getTime(), startCal.getTime())) {
				day = DateFormat.format("h:mm aa", startCal).toString();
			} else if (isSameDay(yesterday.getTime(), startCal.getTime())) {
				day = "Yesterday";
			} else {
				day = DateFormat.format("dd/MM/yyyy", startCal).toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return day;
	}
	
	public static String convertToWords(String datestr) {
		String date = datestr;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DB_DATE_FORMAT);
			Date d = sdf.parse(datestr);
			Calendar cal = Calendar.getInstance();
			cal.setTime(d);
			date = DateUtils.getRelativeTimeSpanString(cal.getTimeInMillis()).toString();
		} catch (Exception e) {
		
		}
		return date;
	}
	
	/**
	 * Takes seconds, not milliseconds, and shortens DateUtils' relative phrase to its first token
	 * plus a unit suffix: "5 minutes ago" becomes "5m" and "3 days ago" becomes "3d".
	 */
	public static String convertUNIXToWords(long unixSeconds) {
		
		String date = "";
		try {
			unixSeconds *= SECOND_MILLIS;
			date = DateUtils.getRelativeTimeSpanString(unixSeconds).toString();
			
			if(date.contains("minutes")) {
				StringTokenizer st = new StringTokenizer(date, " ");
				// A future span such as "in 5 minutes" would otherwise take "in" as its number, so
				// it is shown as "0m" instead.
				if(date.startsWith("in ")) {
					date = "0m";
				} else {
					date = st.nextToken() + "m";
				}
			}
			// Each later check re-tests the string already shortened; a result like "5m" contains
			// none of the later unit words, so it passes through untouched.
			if(date.contains("hours")) {
				StringTokenizer st = new StringTokenizer(date, " ");
				date = st.nextToken() + "h";
			}
			if(date.contains("days")) {
				StringTokenizer st = new StringTokenizer(date, " ");
				date = st.nextToken() + "d";
			}
			if(date.contains("week")) {
				StringTokenizer st = new StringTokenizer(date, " ");
				date = st.nextToken() + "wk";
			}
			if(date.contains("month")) {
				StringTokenizer st = new StringTokenizer(date, " ");
				date = st.nextToken() + "mth";
			}
			if(date.contains("year")) {
				StringTokenizer st = new StringTokenizer(date, " ");
				date = st.nextToken() + "yr";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Gives the current time in DB_DATE_FORMAT, the string form that the parsing methods above
	 * read back.
	 */
	public static String getDBFormatTime() {

		Date d = Calendar.getInstance().getTime();
		String date = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DB_DATE_FORMAT);
			date = sdf.format(d);
		} catch (Exception e) {
		
		}
		return date;
	}
	
	public static String getDBFormatTime(long time) {

		Date d = new Date(time);
		String date = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DB_DATE_FORMAT);
			date = sdf.format(d);
		} catch (Exception e) {
		
		}
		return date;
	}
	
	/**
	 * Gives only the clock time of the current moment, on a 12-hour clock with an AM/PM marker.
	 */
	public static String getDBFormatTimeOnly() {
		
		Date d = Calendar.getInstance().getTime();
		String date = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DB_TIME_FORMAT);
			date = sdf.format(d);
		} catch (Exception e) {
		}
		return date;
	}
	
    /**
     * Buckets the elapsed time: 75 minutes is under 90, so it reads "An Hour Ago"; 200 minutes
     * gives 200/60 = "3 Hours Ago" by integer division; 30 hours is "Yesterday"; and 3 days shows
     * the weekday and time.
     */
    public static String getTimeAgo(long time) {

        // values below this are treated as seconds
        time = (time < 1000000000000L) ? time * SECOND_MILLIS : time;
        long now = System.currentTimeMillis();
        // Future and non-positive times yield null rather than text, so callers must handle null.
        if (time > now || time <= 0) {
            return null;
        }

        String _time = null;

        final long diff = now - time;
        if (diff < MINUTE_MILLIS) {
            _time = "Just Now";
        } else if (diff < 2 * MINUTE_MILLIS) {
            _time = "A Minute Ago";
        } else if (diff < 50 * MINUTE_MILLIS) {
           // Integer division truncates, so 49.9 minutes shows as "49 Minutes Ago".
           _time = diff / MINUTE_MILLIS + " Minutes Ago";
        } else if (diff < 90 * MINUTE_MILLIS) {
           _time = "An Hour Ago";
        } else if (diff < 24 * HOUR_MILLIS) {
          _time = diff / HOUR_MILLIS + " Hours Ago";
        } else if (diff < 48 * HOUR_MILLIS) {
           _time = "Yesterday";
        } else if (diff < 7 * DAY_MILLIS) {
        	_time = "";
        	try {
        		SimpleDateFormat formatter = new SimpleDateFormat(WALL_7DAY_FORMAT);
        		_time = formatter.format(Long.valueOf(time));
        	} catch(Exception e) {
        	
        	}
        } else {
        	try {
        		_time = "";
        		SimpleDateFormat formatter = new SimpleDateFormat(WALL_DATE_FORMAT);
        		_time = formatter.format(Long.valueOf(time));
        	} catch(Exception e) {
        	
        	}
        }
        return _time;
    }
}
