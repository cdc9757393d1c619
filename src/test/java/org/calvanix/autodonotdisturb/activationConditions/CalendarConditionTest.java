/*
 * Exercises the calendar condition under Robolectric. A content provider registered under the
 * calendar authority serves two fixed calendars and one event, and both the condition's editor and
 * CalendarQuery read them through the content resolver. Other checks drive NotificationFilter
 * directly with events timed relative to the clock, or hand events to the condition through a
 * ConditionContext. Tests that read the provider must grant READ_CALENDAR and register it first.
 * The static holiday field is state shared with the provider, so the test that sets it also clears
 * it.
 */
package org.calvanix.autodonotdisturb.activationConditions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.*;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.*;

import java.util.*;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.TestSupport;
import org.calvanix.autodonotdisturb.activationConditions.individual.CalendarActivationCondition;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.calendar.CalendarQuery;
import org.calvanix.autodonotdisturb.calendar.CalendarQuery.CalendarEvent;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.time.NotificationFilter;
import org.calvanix.autodonotdisturb.ui.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class CalendarConditionTest
{
    /**
     * One minute in milliseconds; event times, lead times and grace times below are all built from
     * it.
     */
    private static final long MINUTE = 60000;

    /** The device's calendar: two calendars, and a busy stand-up in "Work" starting in five minutes. */
    public static class Calendars extends ContentProvider
    {
        /** When set, the only event is an all-day one on the day that starts at this UTC midnight. */
        static Long holiday;

        /**
         * Ignores selection, arguments and sort order and answers by URI prefix alone.
         * MatrixCursor rejects a row whose length differs from the projection's column count, so
         * callers must ask calendars for exactly two columns and events for exactly eight, read in
         * the order added here.
         */
        @Override
        public Cursor query( Uri uri, String[] projection, String selection, String[] args, String order )
        {
            MatrixCursor cursor = new MatrixCursor( projection );
            // Read on every query, so the stand-up always starts five minutes after the moment it
            // is loaded.
            long now = System.currentTimeMillis();
            // Any calendars URI, with or without an appended path, yields the two calendars; every
            // other URI yields the single event.
            if( uri.toString().startsWith( CalendarContract.Calendars.CONTENT_URI.toString() ) )
            {
                cursor.addRow( new Object[]{ 1, "Work" } );
                cursor.addRow( new Object[]{ 2, "Home" } );
            }
            else if( holiday != null )
                cursor.addRow( new Object[]{ "Holiday", holiday, holiday + 24 * 60 * MINUTE, "1",
                        CalendarContract.Events.AVAILABILITY_BUSY, 1, "Work", "" } );
            else
                cursor.addRow( new Object[]{ "Daily Standup", now + 5 * MINUTE, now + 20 * MINUTE, "0",
                        CalendarContract.Events.AVAILABILITY_BUSY, 1, "Work", "" } );
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType( Uri u ) { return null; }
        @Override public Uri insert( Uri u, ContentValues v ) { return null; }
        @Override public int delete( Uri u, String s, String[] a ) { return 0; }
        @Override public int update( Uri u, ContentValues v, String s, String[] a ) { return 0; }
    }

    @Before
    public void setUp()
    {
        TestSupport.resetApp( RuntimeEnvironment.getApplication() );
    }

    @Test
    public void editorSetsAFilterThatMatchesDuringTheEventAndItsLeadTime() throws Exception
    {
        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.READ_CALENDAR );
        // Routes every CalendarContract query in this test to Calendars.
        Robolectric.setupContentProvider( Calendars.class, CalendarContract.AUTHORITY );
        MainActivity activity = TestSupport.startMain();
        CalendarActivationCondition condition = new CalendarActivationCondition();
        Profile profile = TestSupport.newProfile( activity, condition );

        condition.promptUser( profile, activity, 0 );
        TestSupport.idleMain();
        ( (Spinner) activity.findViewById( R.id.h1 ) ).setSelection( 1 );
        ( (Spinner) activity.findViewById( R.id.Z0 ) ).setSelection( 1 );
        // Runs the spinners' posted selection callbacks before the fields below are set.
        TestSupport.idleMain();
        ( (EditText) activity.findViewById( R.id.k1 ) ).setText( "standup" );
        ( (CheckBox) activity.findViewById( R.id.l4 ) ).setChecked( true );
        ( (EditText) activity.findViewById( R.id.d1 ) ).setText( "10" );
        // "standup" finds "Daily Standup" regardless of case, and with 10 the event five minutes
        // away lies within the lead time.
        assertTrue( TestSupport.checkMatches( activity, profile ) );

        ( (EditText) activity.findViewById( R.id.d1 ) ).setText( "0" );
        // With 0 the event has not started yet, so the same filter stops matching.
        assertFalse( TestSupport.checkMatches( activity, profile ) );
    }

    @Test
    public void editorReopenedAfterItsConditionWasDroppedTakesTheCaseSwitch() throws Exception
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup();
        TestSupport.settle();
        CalendarActivationCondition condition = new CalendarActivationCondition();
        Profile profile = TestSupport.newProfile( controller.get(), condition );
        condition.promptUser( profile, controller.get(), 0 );
        TestSupport.idleMain();
        // Delivers a denied result for request code 70, as when calendar access is refused.
        controller.get().onRequestPermissionsResult( 70, new String[] { "" }, new int[] { PackageManager.PERMISSION_DENIED } );
        assertFalse( profile.hasCalendarCondition() ); // calendar access denied: the condition is dropped
        controller.recreate(); // e.g. turned: the screen comes back without its condition
        TestSupport.idleMain();

        ( (CheckBox) controller.get().findViewById( R.id.m4 ) ).setChecked( true );
        assertFalse( profile.hasCalendarCondition() );
    }

    /**
     * Builds a timed event in calendar "1" named "Work"; start and end are millisecond offsets
     * from now, and negative ones lie in the past.
     */
    private static CalendarEvent event( String title, String description, int availability, long startsIn, long endsIn )
    {
        long now = System.currentTimeMillis();
        return new CalendarEvent( title, new Date( now + startsIn ), new Date( now + endsIn ), false, description,
                availability, "1", "Work" );
    }

    @Test
    public void filtersPlainOrRegexOnTitleOrDescriptionBusyAndCalendar()
    {
        CalendarEvent event = event( "Team sync 1:1", "Room 4.2\nBring notes", CalendarContract.Events.AVAILABILITY_BUSY, 0, MINUTE );
        // A plain, case-insensitive substring of the title: "SYNC 1:1" is found in "Team sync
        // 1:1".
        NotificationFilter filter = new NotificationFilter( "SYNC 1:1", false, false, false, false, 0, 0, false, false, null );
        assertTrue( filter.matches( event ) );
        // Without regex the dot is literal, so "1.1" is not in the title.
        filter.setPattern( "sync 1.1" );
        assertFalse( filter.matches( event ) );
        // As a regex the dot matches the colon.
        filter.setRegex( true );
        assertTrue( filter.matches( event ) );
        filter.setPattern( "^\\S+ SYNC" );
        assertTrue( filter.matches( event ) );
        // A complete match needs the whole title to fit, and "^\S+ SYNC" leaves " 1:1" over.
        filter.setCompleteMatch( true );
        assertFalse( filter.matches( event ) );

        // From here only the description is searched: "notes" is there, while "sync" appears only
        // in the title.
        filter.setDescMatch( true );
        filter.setRegex( false );
        filter.setCompleteMatch( false );
        filter.setPattern( "notes" );
        assertTrue( filter.matches( event ) );
        filter.setPattern( "sync" );
        assertFalse( filter.matches( event ) );

        // Match-all ignores the pattern, so the failing "sync" no longer matters.
        filter.setMatchAll( true );
        assertTrue( filter.matches( event ) );
        filter.setRequireSpecificCalendar( true );
        // The event is in calendar "1", so requiring calendar "2" rejects it.
        filter.setCalendar( new CalendarActivationCondition.CalendarNameAndID( "2", "Home" ) );
        assertFalse( filter.matches( event ) );
        filter.setRequireSpecificCalendar( false );
        filter.setRequireBusy( true );
        // With the calendar requirement off again, a free event still fails the busy requirement.
        assertFalse( filter.matches( event( "Lunch", "", CalendarContract.Events.AVAILABILITY_FREE, 0, MINUTE ) ) );
    }

    @Test
    public void allDayEventMatchesOnItsOwnDateWestOfUtc() throws Exception
    {
        TimeZone zone = TimeZone.getDefault();
        // New York lies behind UTC, so the UTC midnight of today's date falls on the previous
        // local evening.
        TimeZone.setDefault( TimeZone.getTimeZone( "America/New_York" ) );
        try
        {
            Calendar today = Calendar.getInstance(), utc = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
            utc.clear(); // the provider keeps an all-day event at UTC midnights
            // Copies today's local date into the UTC calendar, giving that date's UTC midnight.
            utc.set( today.get( Calendar.YEAR ), today.get( Calendar.MONTH ), today.get( Calendar.DAY_OF_MONTH ) );
            Calendars.holiday = utc.getTimeInMillis();
            shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.READ_CALENDAR );
            Robolectric.setupContentProvider( Calendars.class, CalendarContract.AUTHORITY );
            CalendarEvent holiday = CalendarQuery.loadEvents( RuntimeEnvironment.getApplication(), 1, 0 ).get( 0 );
            // This holds at any local hour only because the event is treated as covering the local
            // date; its raw UTC span would end this local evening.
            assertTrue( holiday.isHappeningNow() );
            assertFalse( holiday.hasEnded() ); // the day ends at local midnight
        }
        finally
        {
            TimeZone.setDefault( zone );
            Calendars.holiday = null;
        }
    }

    @Test
    public void graceTimeKeepsAnEndedEventMatching()
    {
        Context context = RuntimeEnvironment.getApplication();
        CalendarActivationCondition condition = new CalendarActivationCondition();
        NotificationFilter filter = new NotificationFilter( "", false, true, false, false, 0, 10 * MINUTE, false, false, null );
        // The condition keeps this same filter object, which is why changing its grace time below
        // changes the next check.
        condition.setCalendarPeriod( context, filter );
        ConditionContext events = new ConditionContext();
        // Events are handed over directly under CALENDAR_EVENTS, so no provider or permission is
        // involved; this one ended five minutes ago.
        events.put( TypedKey.CALENDAR_EVENTS, Arrays.asList( event( "Review", "", 0, -60 * MINUTE, -5 * MINUTE ) ) );
        Profile profile = TestSupport.newProfile( context );

        // Five minutes after the end is within the 10-minute grace time.
        assertEquals( MatchState.MATCHED, condition.checkState( context, events, profile, new ProfileChecker.CheckState( context ) ).getState() );
        filter.setGraceTimeMS( 4 * MINUTE );
        // With 4 minutes of grace the event ended one minute too long ago.
        assertEquals( MatchState.NOT_MATCHED, condition.checkState( context, events, profile, new ProfileChecker.CheckState( context ) ).getState() );
    }
}
