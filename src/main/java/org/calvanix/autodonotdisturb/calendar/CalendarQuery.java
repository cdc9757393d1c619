package org.calvanix.autodonotdisturb.calendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.calvanix.autodonotdisturb.activationConditions.individual.CalendarActivationCondition.CalendarNameAndID;
import org.calvanix.autodonotdisturb.logging.RollingLog;
import org.calvanix.autodonotdisturb.util2.MissingPermissionException;

/**
 * Reads calendars and event instances through CalendarContract. Both queries throw
 * MissingPermissionException when READ_CALENDAR is not granted. They return an empty list when the
 * query throws SQLiteException or yields no rows.
 */
public class CalendarQuery {
	
	
	/**
	 * One event instance as read from the calendar provider. Start and end must be set before any
	 * time method is called.
	 */
	public static class CalendarEvent {
		private String title;
		private Date start;
		private Date end;
		private boolean allDay;
		private String description;
		private int availability;
		private String calendarId;//Identifies the calendar this event belongs to
		private String calendarName;//Human readable name of calendar this event belongs to
		
		public CalendarEvent()
		{
		}
		
		/**
		 * Returns the absolute time in milliseconds between now and the event end. 
		 * @return The time in milliseconds
		 */
		public long timeUntilEnd() {
			return timeUntilEndOffset(0);
		}
		/**
		 * Returns the absolute time in milliseconds between now and the event start.
		 * @return The time in milliseconds
		 */
		public long timeUntilStart() {
			return timeUntilStartOffset(0);
		}
		
		public int getAvailability() {
			return availability;
		}
		public Date getStart() {
			return start;
		}
		public String getCalendarName() {
			return calendarName;
		}
		public String getCalendarId() {
			return calendarId;
		}
		public String getDescription() {
			return description;
		}
		public Date getEnd() {
			return end;
		}
		/**
		 * Returns the absolute number of milliseconds between now and the event end, with the end moved by the specified amount.
		 * @param offset The offset to apply
		 * @return The offset time.
		 */
		public long timeUntilEndOffset(long offset)
		{
			Date currentTime = Calendar.getInstance().getTime();
			// Math.abs gives the same value whether the end is past or future. For example, end
			// 10:00 and now 10:05 gives 5 min, just as now 9:55 would. Use hasEnded to tell them
			// apart.
			return Math.abs(this.getEnd().getTime()+offset-currentTime.getTime());
		}
		/**
		 * Returns the absolute number of milliseconds between now and the event start, with the start moved back by the specified amount.
		 * @param offset The offset to apply
		 * @return The offset time for the event
		 */
		public long timeUntilStartOffset(long offset)
		{
			Date currentTime = Calendar.getInstance().getTime();
			// Offset moves the start earlier. For example, start 10:00 with a 15 min offset and
			// now 9:40 gives 5 min.
			return Math.abs(this.getStart().getTime()-offset-currentTime.getTime());
		}
		public String getTitle() {
			return title;
		}
		/**
		 * Returns true if the event has ended, false if it has not.
		 * @return Whether the event has ended
		 */
		public boolean hasEnded()
		{
			return hasEndedWithOffset(0);
		}
		public boolean hasEndedWithOffset(long offset)
		{
			// Strict comparison, so at exactly end+offset the event has not ended yet.
			return (Calendar.getInstance().getTime().getTime() > this.getEnd().getTime()+offset);
		}
	
		public boolean isAllDay() {
			return allDay;
		}
		
		public boolean isHappeningNow()
		{
			return isHappeningNowWithOffset(0,0);
		}
		
		/**
		 * Returns true if the event IS active based on the given parameters.
		 * @param timeBefore The time in milliseconds before the event start at which it already counts as active
		 * @param timeAfter The time in milliseconds after the event end during which it still counts as active
		 * @return Whether the event is active
		 */
		public boolean isHappeningNowWithOffset(long timeBefore,long timeAfter)
		{
			Calendar cal = Calendar.getInstance();
		    cal.getTime();//This is our current time
		    Calendar startCal = Calendar.getInstance();
		    startCal.setTime(this.getStart());
		    Calendar endCal = Calendar.getInstance();
		    endCal.setTime(this.getEnd());
	
		    // All-day events ignore timeBefore and timeAfter and match by calendar day in the
		    // default time zone.
		    if (this.isAllDay())
		    {
		    	//All day events are compared by day:
		    	long day = cal.get(Calendar.DAY_OF_YEAR);
	            long year = cal.get(Calendar.YEAR);
	            
	            long startDay = startCal.get(Calendar.DAY_OF_YEAR);
	            long startYear = startCal.get(Calendar.YEAR);
	             
	            long endDay = endCal.get(Calendar.DAY_OF_YEAR);
	            
	            // The end day is exclusive, so a start and end on the same day would match
	            // nothing. Bumping the end by one makes that single day count.
	            if (endDay == startDay)
	            {
	                endDay = endDay + 1;
	            }
	       
	            long endYear = endCal.get(Calendar.YEAR);
	            
	            //Combine year and day so events spanning the new year are handled:
	            long today = year * 1000 + day;
	            // Day of year never exceeds 366, so year*1000+day keeps date order. For example,
	            // day 360 of year Y is Y*1000+360, which is below (Y+1)*1000+2, day 2 of the next
	            // year.
	            return (today >= startYear * 1000 + startDay && today < endYear * 1000 + endDay);
		    }
		    else {
		    	// Active from timeBefore ms before the start until timeAfter ms after the end.
		    	// Both bounds are inclusive.
		    	return startCal.getTimeInMillis() <= cal.getTimeInMillis()+timeBefore && cal.getTimeInMillis() <= endCal.getTimeInMillis()+timeAfter;
		    }
		}
		public void setAllDay(boolean allDay) {
			this.allDay = allDay;
		}	
		public void setAvailability(int availability) {
			this.availability = availability;
		}
		public void setStart(Date start) {
			this.start = start;
		}
		public void setCalendarName(String calendarName) {
			this.calendarName = calendarName;
		}
		public String toString()
		{
			return getTitle() + " " + getStart() + " " + getEnd() + " " + isAllDay() + " " + getDescription();
		}
		public void setCalendarId(String calendarId) {
			this.calendarId = calendarId;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		
		public void setEnd(Date end) {
			this.end = end;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public CalendarEvent(String title, Date start, Date end,boolean allDay,String description,int availability,String calendarId,String calendarName)
		{
			setTitle(title);
			setStart(start);
			setEnd(end);
			setAllDay(allDay);
			setDescription(description);
			setAvailability(availability);
			setCalendarId(calendarId);
			setCalendarName(calendarName);
		}
		
		 
	}

	/**
	 * Returns one entry per calendar, with its id as a decimal string.
	 */
	public static List<CalendarNameAndID> listCalendars(Context context) throws MissingPermissionException
	{
		List<CalendarNameAndID> result = new ArrayList<CalendarNameAndID>();
		//cancel if calendar access permission has been revoked:
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)!=PackageManager.PERMISSION_GRANTED)
		{
			throw new MissingPermissionException("Calendar access");
		}
		
		ContentResolver r = context.getContentResolver();
		Uri.Builder b = CalendarContract.Calendars.CONTENT_URI.buildUpon();
		Cursor  c = null;
		try {
			c = r.query(b.build(), new String[]{CalendarContract.Calendars._ID,CalendarContract.Calendars.CALENDAR_DISPLAY_NAME}, null, new String[]{}, null);
		} catch (SQLiteException e)
		{
			// A stack trace can be empty, so check its length before reading element 0.
			if (e.getStackTrace().length>0)
			{
				RollingLog.getInstance(context).logMessage("Error occured trying to read from calendar: " + e.getClass() + " - " + e.getMessage() + " at " + e.getStackTrace()[0].getMethodName() + ":" + e.getStackTrace()[0].getLineNumber() + " in " + e.getStackTrace()[0].getClassName(), false);
			}
			else {
				RollingLog.getInstance(context).logMessage("Error occured trying to read from calendar: " + e.getClass() + " - " + e.getMessage(),false);
			}
			e.printStackTrace();
			
		}

		try {
			if (c!=null)
			{
			//Make sure query didn't fail
				if (c.getCount() > 0) {
					c.moveToFirst();
					while (!c.isAfterLast())
					{
						String calId = "" + c.getInt(0);
						String calDisplayName = c.getString(1);
						result.add(new CalendarNameAndID(calId,calDisplayName));
						c.moveToNext();
					}
				}
			}
			
		} finally {
			// The cursor is closed even if reading a row throws.
			if (c!=null)
			{
				c.close();
			}
		}
		
		return result;
	}
	
	/**
	 * The window is now ± (days + hours). For example, days=1 and hours=6 gives 30 h on each side.
	 */
	public static List<CalendarEvent> loadEvents(Context context,int days,int hours) throws MissingPermissionException
	{
		List<CalendarEvent> result = new ArrayList<CalendarEvent>();
		//cancel if calendar access permission has been revoked:
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)!=PackageManager.PERMISSION_GRANTED)
		{
			throw new MissingPermissionException("Calendar access");
		}
		long now = java.util.Calendar.getInstance().getTime().getTime();
		// 1000L makes the product long. With days=30 the result is 2,592,000,000 ms, beyond
		// Integer.MAX_VALUE.
		long dayAsMilli = 1000L * 60 * 60 * 24 * days;
		long hoursAsMilli = 1000L * 60 * 60 * hours;
		ContentResolver r = context.getContentResolver();
		Uri.Builder b = CalendarContract.Instances.CONTENT_URI.buildUpon();
		// Instances URIs take the begin millis and then the end millis as path segments, in that
		// order.
		ContentUris.appendId(b, now - dayAsMilli - hoursAsMilli);
		ContentUris.appendId(b, now + dayAsMilli + hoursAsMilli);
		Cursor  c = null;
		try {
			// The column order fixes the indexes read below.
			c = r.query(b.build(), new String[]{"title","begin","end","allDay","availability","calendar_id","calendar_displayName","description"}, "event_id NOT NULL", new String[]{}, null);
		} catch (SQLiteException e)
		{
			if (e.getStackTrace().length>0)
			{
				RollingLog.getInstance(context).logMessage("Error occured trying to read from calendar: " + e.getClass() + " - " + e.getMessage() + " at " + e.getStackTrace()[0].getMethodName() + ":" + e.getStackTrace()[0].getLineNumber() + " in " + e.getStackTrace()[0].getClassName(), false);
			}
			else {
				RollingLog.getInstance(context).logMessage("Error occured trying to read from calendar: " + e.getClass() + " - " + e.getMessage(),false);
			}
			e.printStackTrace();
			
		}

		try {
			if (c!=null)
			{
			//Make sure query didn't fail
				if (c.getCount() > 0) {
					c.moveToFirst();
					while (!c.isAfterLast())
					{
						String title = c.getString(0);
						Date start = new Date(c.getLong(1));
						Date end = new Date(c.getLong(2));
						// Any value other than "0" counts as all-day.
						boolean allDay = !c.getString(3).equals("0");
						// The provider keeps an all-day event's days at UTC midnights; they become
						// the local midnights of the same dates, as the event is read everywhere.
						if (allDay) {
							start = new Date(start.getTime() - TimeZone.getDefault().getOffset(start.getTime()));
							end = new Date(end.getTime() - TimeZone.getDefault().getOffset(end.getTime()));
						}
						int availability = c.getInt(4);
						String calId = "" + c.getInt(5);
						String calDisplayName = c.getString(6);
						// The description is optional; a missing column or null becomes "".
						String desc = c.getColumnCount()>7 ? c.getString(7) : null;
						if (desc==null) {
							desc = "";
						}
						result.add(new CalendarEvent(title,start,end,allDay,desc,availability,calId,calDisplayName));
						c.moveToNext();
					}
				}
			}
			
		} finally {
			if (c!=null)
			{
				c.close();
			}
		}
		
		return result;
	}
}
