package com.ralnoro.mkt.mobile.sdk.util;

import android.util.Log;

/**
 * Logs status of SAS Collector components. Wraps Android logging with the addition of the configurable level thresholds. To include
 * the SASCollector SDK log content in a system dump, include them in your system capture command like this:
 * 
 * adb logcat [other options here] SASCollector::*:V | [your desired command here]
 * 
 */
public class SLog {
	
	public static final String TAG_API = "SASCOLLECTOR_API";
	
	/**
	 * Levels are ordered. A message appears when the current level is at least its threshold, so
	 * NONE silences everything and ALL shows everything.
	 */
	public static final int NONE = 0;
	public static final int ERROR = 1;
	public static final int WARN=2;
	public static final int INFO=3;
	public static final int DEBUG=4;
	public static final int VERBOSE=5;
	public static final int ALL=6;
	/**
	 * By default only e() output appears, and fullException stays silent.
	 */
	private static int level = ERROR;
	
	
	/**
	 * Log an error.
	 * @param tag Log tag, prepended with SASCollector::
	 * @param s Log message, as format string and arguments.
	 * @param formatArgs Optional (possibly null) arguments to be inserted into s.
	 */
	public static void e(String tag, CharSequence s, Object... formatArgs) {
		if (level >= ERROR) {
	    Log.e("SASCollector::" + tag, formatMessage(s, formatArgs));
	  }
  }

	/**
	 * Log an error and a stack trace.
	 * @param tag Log tag, prepended with SASCollector::
	 * @param s Log message, as format string and arguments.
	 * @param formatArgs Optional (possibly null) arguments to be inserted into s.
	 */
	public static void e(Throwable t, String tag, CharSequence s, Object... formatArgs) {
		if (level >= ERROR) {
		    Log.e("SASCollector::" + tag, formatMessage(s, formatArgs), t);		 
	    }
    }

	/**
	 * Log a warning
	 * @param tag Log tag, prepended with SASCollector::
	 * @param s Log message, as format string and arguments.
	 * @param formatArgs Optional (possibly null) arguments to be inserted into s.
	 */
	public static void w(String tag, CharSequence s, Object... formatArgs) {
		if (level >= WARN) {
	    Log.w("SASCollector::" + tag, formatMessage(s, formatArgs));
	  }
  }

	/**
	 * Log an Informational message.
	 * @param tag Log tag, prepended with SASCollector::
	 * @param s Log message, as format string and arguments.
	 * @param formatArgs Optional (possibly null) arguments to be inserted into s.
	 */
	public static void i(String tag, CharSequence s, Object... formatArgs) {
		if (level >= INFO) {
	    Log.i("SASCollector::" + tag, formatMessage(s, formatArgs));
	  }
  }

	/**
	 * Formats a debugging message; the message is not written to the log.
	 * @param tag Log tag, prepended with SASCollector::
	 * @param s Log message, as format string and arguments.
	 * @param formatArgs Optional (possibly null) arguments to be inserted into s.
	 */
	public static void d(String tag, CharSequence s, Object... formatArgs) {
		// The tag and message are still built whenever the level is DEBUG or higher, even though
		// nothing is printed.
		if (level >= DEBUG) {
	    new StringBuilder().append("SASCollector::").append(tag);
	    formatMessage(s, formatArgs);
	  }
  }

	/**
	 * Formats a verbose message; the message is not written to the log.
	 * @param tag Log tag, prepended with SASCollector::
	 * @param s Log message, as format string and arguments.
	 * @param formatArgs Optional (possibly null) arguments to be inserted into s.
	 */
	public static void v(String tag, CharSequence s, Object... formatArgs) {
		if (level >= VERBOSE) {
	    new StringBuilder().append("SASCollector::").append(tag);
	    formatMessage(s, formatArgs);
	  }
  }


	/**
	 * The tag is used without the "SASCollector::" prefix. Output is at error priority but needs
	 * level DEBUG or higher.
	 */
	public static void fullException(String tag, String msg, Throwable t) {
		if (level >= DEBUG) {
		  Log.e(tag, msg, t);
	  }
  }
	
	/** 
	 * Logs a SASCollector SDK Library API call.  
	 * @param s  Log message, as format string and arguments.
	 * @param formatArgs Optional (possibly null) arguments to be inserted into s.
	 */
	public static void api(String s, Object... formatArgs) {
		if (level >= INFO) {
			// Builds one " %s" per argument and wraps the result: api("track", "a", 1) logs
			// "track: [ a 1]". Needs INFO, because i() is used.
			if (formatArgs.length > 0) {
				StringBuffer formatter = new StringBuffer();
				for (Object f : formatArgs) {
				  formatter.append(" %s");
				}
	          
                i(TAG_API, "%s: [%s]", s, formatMessage(formatter.toString(), formatArgs));
			} else {

				i(TAG_API, "%s", s);
			}
		}
	}

	/** 
	 * Logs a deprecated SASCollector SDK Library API call.
	 * @param s  Log message, as format string and arguments.
	 * @param formatArgs Optional (possibly null) arguments to be inserted into s.
	 */	
	public static void dapi(String s, Object... formatArgs) {
		// No gate here, but w() needs WARN. s becomes the first format argument, so a "%" inside s
		// is never interpreted. dapi("old", "x") logs "(DEPRECATED) old x".
		if (formatArgs.length>0) {
			StringBuffer formatter = new StringBuffer("(DEPRECATED) %s");
		    for (Object f : formatArgs) {
                formatter.append(" %s");
            }
		    Object[] allArgs = new Object[formatArgs.length + 1];
		    allArgs[0] = s;
		    System.arraycopy(formatArgs, 0, allArgs, 1, formatArgs.length);
		    w(TAG_API, formatter.toString(), allArgs);
		}
		else {
			w(TAG_API, "(DEPRECATED) %s", s);
		}
	}

	/**
	 * Does the actual formatting for the log convenience methods.
	 * @param s  Log message, as format string and arguments.	 
	 * @param formatArgs Optional (possibly null) arguments to be inserted into s.
	 * @return String with format arguments applied.
	 */
	private static String formatMessage(CharSequence s, Object... formatArgs) {
		String result = null;
		// Without arguments the text is logged literally, "%" included. A bad format yields a
		// fallback line with the argument count instead of throwing.
		if (formatArgs != null && formatArgs.length>0)
			try {
				result = String.format(s.toString(),formatArgs);
			} catch (Exception e) {
				result = "(format error) "+s+" args.length="+formatArgs.length;
			}
		else
			result = s.toString();
		return result;
  }

	/**
	 * Controls what types of logs appear.
	 * @param l Log level, one of NONE, ERROR, WARN, INFO, DEBUG, VERBOSE, or ALL.
	 */
	public static void setLevel(int l) {
		// Any int is accepted. Values above ALL act like ALL, and values below ERROR suppress all
		// output.
		level = l;
	}

	/**
	 * Retrieves log level.
	 * @return Current log level value.
	 */
	public static int getLevel() {
		return level;
	}

	
}
