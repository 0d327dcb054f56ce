/*
 * Parses date-time strings against a simple pattern. Each run of the letters y, L, d, H, m, s, Z
 * or E becomes one field parser, and other characters add none. parse runs the parsers in order,
 * each scanning forward from the previous end offset for a digit run or a space-delimited word,
 * and stores values in the shared fields year through second. Month names and per-zone calendars
 * are cached, so an instance keeps state between calls.
 */
package fi.solnotec.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class FastDateParser {

	/**
	 * Calendars keyed by time zone ID, created on demand by getFastDateParser and reused by later
	 * parses.
	 */
	private HashMap<String, Calendar> mCalendars = new HashMap<String, Calendar>();
	/**
	 * Maps the locale's standalone short month names to zero-based Calendar month indexes.
	 */
	private HashMap<String, Integer> mMonthNames = new HashMap<String, Integer>();

	private FieldParser mFieldParsers[] = null;

	private String mFormat;
	private Locale mLocale;

	// Cached calendar
	private Calendar calendar;

	// Temporary storage for parsed fields
	private int year, month, day;
	private int hour, minute, second;

	public FastDateParser(String format, Locale locale) {

		mFormat = format;
		mLocale = locale;

		if (format.contains("LLL")) {
			// Parse month names for given locale
			SimpleDateFormat monthFormatter = new SimpleDateFormat("LLL", locale);
			Calendar cal = new GregorianCalendar(locale);

			for (int i = 0; i < 12; i++) {
				// Day 10 of 2010 is just a fixed date inside each month; index i is zero-based
				// like Calendar.MONTH, so January maps to 0.
				cal.set(2010, i, 10);
				mMonthNames.put(monthFormatter.format(cal.getTime()), i);
			}
		}

		// Build field parser array
		char ch, lastChar = 0;
		ArrayList<FieldParser> parserArray = new ArrayList<FieldParser>();
		// A run of one letter yields one parser, so "yyyy-LLL-dd" gives year, month and day
		// parsers. '-' adds none but ends the run, while spaces leave lastChar unchanged, so "y y"
		// gives a single year parser.
		for (int i = 0; i < format.length(); i++) {
			ch = format.charAt(i);
			if (lastChar != ch) {
				if (ch != ' ') {
					if (ch == 'y')
						parserArray.add(new YearParser());
					else if (ch == 'L')
						parserArray.add(new MonthParser());
					else if (ch == 'd')
						parserArray.add(new DayParser());
					else if (ch == 'H')
						parserArray.add(new HourParser());
					else if (ch == 'm')
						parserArray.add(new MinuteParser());
					else if (ch == 's')
						parserArray.add(new SecondParser());
					else if (ch == 'Z')
						parserArray.add(new TimeZoneParser());
					else if (ch == 'E')
						parserArray.add(new IgnoreWordParser());

					lastChar = ch;
				}
			}
		}

		mFieldParsers = parserArray.toArray(new FieldParser[parserArray.size()]);
	}

	public String getFormat() {
		return mFormat;
	}

	public Locale getLocale() {
		return mLocale;
	}

	public boolean isValid() {
		if (mFieldParsers == null || mFieldParsers.length <= 0 || mMonthNames == null
				|| mMonthNames.size() < 12)
			return false;

		return true;
	}

	/**
	 * Returns the calendar cached for the time zone ID, creating and storing it on first use.
	 */
	protected Calendar getFastDateParser(String tz) {
		Calendar cal = mCalendars.get(tz);
		if (cal == null) {
			// Create new instance for given time zone
			cal = new GregorianCalendar(TimeZone.getTimeZone(tz), Locale.US);
			mCalendars.put(tz, cal);
		}

		return cal;
	}

	public Date parse(String date) {
		if (date == null || date.length() == 0)
			return null;

		Date dt = null;
		int offset = 0;
		try {
			// Each parser consumes from offset through the end of its token, skipped separators
			// included: for "2013 Mar 05 14:30:00" with "yyyy LLL dd HH:mm:ss" in an English
			// locale, the year takes 4 characters, the month 4 (" Mar"), then day, hour, minute
			// and second 3 each.
			for (FieldParser parser : mFieldParsers) {
				int len = parser.parseField(date, offset);
				if (len < 0)
					return null;
				offset += len;
			}

			// Check if time of day is valid
			if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59)
				return null;

			TimeZone tz = TimeZone.getDefault();
			// The default zone's calendar is taken only when no Z field has set one, and it stays
			// cached for later calls.
			if (calendar == null && tz != null)
				calendar = getFastDateParser(tz.getID());

			// Reset calendar
			calendar.clear();
			calendar.set(year, month, day, hour, minute, second);

			dt = calendar.getTime();

		} catch (Exception e) {
		}

		return dt;
	}

	private abstract class FieldParser {

		protected int from = -1;
		protected int to = -1;

		abstract int parseField(String date, int offset);

		/**
		 * Finds the next space-delimited word at or after offset, leaving from at its first
		 * character and to just past its end, or at the string's end when no space follows.
		 */
		protected void findWord(String str, int offset) {
			to = from = -1;

			for (int n = offset; n < str.length(); n++) {
				char ch = str.charAt(n);
				if (from == -1) {
					if (ch != ' ') {
						from = n;
					}
				} else {
					if (to == -1) {
						if (ch == ' ') {
							to = n;
							return;
						}
					}
				}
			}

			if (from != str.length())
				to = str.length();
			else
				from = to = -1;
		}

		/**
		 * Same scan as findWord, but the token is a run of ASCII digits, so any non-digit
		 * characters before it are skipped as separators.
		 */
		protected void findRange(String str, int offset) {
			to = from = -1;

			for (int n = offset; n < str.length(); n++) {
				char ch = str.charAt(n);
				if (from == -1) {
					if (ch >= '0' && ch <= '9') {
						from = n;
					}
				} else {
					if (to == -1 && (ch < '0' || ch > '9')) {
						// Save end position and stop looking
						to = n;
						return;
					}
				}
			}

			if (from != str.length())
				to = str.length();
			else
				from = to = -1;
		}
	}

	private class DayParser extends FieldParser {

		private DayParser() {
		}

		@Override
		public int parseField(String date, int offset) {
			int len = -1;
			findRange(date, offset);
			if (this.from != -1 && this.to != -1) {
				day = Integer.parseInt(date.substring(from, to));
				len = this.to - offset;
			}
			return len;
		}
	}

	private class HourParser extends FieldParser {

		private HourParser() {
		}

		@Override
		public int parseField(String date, int offset) {
			int len = -1;
			findRange(date, offset);
			if (this.from != -1 && this.to != -1) {
				hour = Integer.parseInt(date.substring(from, to));
				len = this.to - offset;
			}
			return len;
		}
	}

	private class MonthParser extends FieldParser {

		private MonthParser() {
		}

		@Override
		public int parseField(String date, int offset) {
			int len = -1;
			findWord(date, offset);
			if (this.from != -1 && this.to != -1) {
				// An unknown name gives a null lookup whose unboxing throws, which parse turns
				// into null.
				month = mMonthNames.get(date.substring(from, to));
				len = this.to - offset;
			}
			return len;
		}
	}

	private class MinuteParser extends FieldParser {

		private MinuteParser() {
		}

		@Override
		public int parseField(String date, int offset) {
			int len = -1;
			findRange(date, offset);
			if (this.from != -1 && this.to != -1) {
				minute = Integer.parseInt(date.substring(from, to));
				len = this.to - offset;
			}
			return len;
		}
	}

	private class SecondParser extends FieldParser {

		private SecondParser() {
		}

		@Override
		public int parseField(String date, int offset) {
			int len = -1;
			findRange(date, offset);
			if (this.from != -1 && this.to != -1) {
				second = Integer.parseInt(date.substring(from, to));
				len = this.to - offset;
			}
			return len;
		}
	}

	private class YearParser extends FieldParser {

		private YearParser() {
		}

		@Override
		public int parseField(String date, int offset) {
			int len = -1;
			findRange(date, offset);
			if (this.from != -1 && this.to != -1) {
				year = Integer.parseInt(date.substring(from, to));
				len = this.to - offset;
			}
			return len;
		}
	}

	private class TimeZoneParser extends FieldParser {

		private TimeZoneParser() {
		}

		@Override
		public int parseField(String date, int offset) {
			int len = -1;
			findWord(date, offset);
			if (this.from != -1 && this.to != -1) {
				// Time zone found, cache the calendar
				calendar = getFastDateParser(date.substring(from, to));
				len = this.to - offset;
			}

			return len;
		}
	}

	private class IgnoreWordParser extends FieldParser {

		private IgnoreWordParser() {
		}

		@Override
		public int parseField(String date, int offset) {
			findWord(date, offset);
			// Consumes a word such as a weekday name without storing anything.
			return (this.from != -1 && this.to != -1) ? this.to - offset : -1;
		}
	}
}
