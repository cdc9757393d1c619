/*
 * Checks the time condition, both through its editor with the device clock shifted by time zone
 * and through TimeWindow directly. localTime swaps the JVM default time zone so that the real
 * current time reads as a chosen local hour. The zone saved at construction lets tearDown restore
 * it after every test.
 */
package org.calvanix.autodonotdisturb.activationConditions;

import static org.junit.Assert.*;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.TestSupport;
import org.calvanix.autodonotdisturb.activationConditions.individual.*;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.time.*;
import org.calvanix.autodonotdisturb.ui.MainActivity;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class TimeConditionTest
{
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp()
    {
        TestSupport.resetApp( RuntimeEnvironment.getApplication() );
    }

    @After
    public void tearDown()
    {
        TimeZone.setDefault( zone );
    }

    /** Puts the device in a time zone whose clock now reads about hour:minute. */
    private static void localTime( int hour, int minute )
    {
        long day = 24L * 3600000;
        // The UTC offset that turns the current instant into hour:minute, wrapped into -12 h to
        // +12 h; adding day keeps the % operand non-negative. Example at 10:00 UTC with target
        // 00:30: 1,800,000 − 36,000,000 + 86,400,000 + 43,200,000 = 95,400,000, which % day is
        // 9,000,000, and minus 43,200,000 gives −34,200,000, i.e. UTC−9:30. The seconds of the
        // current minute carry over, hence "about".
        long offset = ( hour * 3600000L + minute * 60000L - System.currentTimeMillis() % day + day + day / 2 ) % day - day / 2;
        TimeZone.setDefault( new SimpleTimeZone( (int) offset, "test" ) );
    }

    private static void pick( int hour, int minute )
    {
        // Takes the time picker the last click opened, sets it and confirms it.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime( hour, minute );
        dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
    }

    @Test
    public void editorSetsAnOvernightWindowThatMatchesAfterMidnight() throws Exception
    {
        localTime( 0, 30 );
        MainActivity activity = TestSupport.startMain();
        TimeActivationCondition condition = TimeActivationConditionDescriptor.INSTANCE.createCondition( activity );
        Profile profile = TestSupport.newProfile( activity, condition );

        condition.promptUser( profile, activity, 0 );
        TestSupport.idleMain();
        ( (Spinner) activity.findViewById( R.id.timeSpinner ) ).setSelection( 1 );
        ( (Spinner) activity.findViewById( R.id.daySpinner ) ).setSelection( 2 );
        // Lets the spinner callbacks run before the start and end fields are clicked.
        TestSupport.idleMain();
        activity.findViewById( R.id.timeStart ).performClick();
        pick( 22, 0 );
        activity.findViewById( R.id.timeEnd ).performClick();
        // An end before the start makes the window run past midnight.
        pick( 6, 0 );
        // today off: at 00:30 the window that began yesterday at 22:00 still runs
        int today = Weekday.getToday().ordinal();
        ListView days = activity.findViewById( R.id.dayList );
        days.performItemClick( null, today, today );

        // At 00:30 local, the previous day's 22:00–06:00 window is still running.
        assertTrue( TestSupport.checkMatches( activity, profile ) );
        localTime( 12, 0 );
        // At local noon the 22:00–06:00 window is not running, whichever day it is.
        assertFalse( TestSupport.checkMatches( activity, profile ) );
    }

    private static TimeOfDay t( int hour, int minute )
    {
        return new TimeOfDay( hour, minute, 0, 0 );
    }

    @Test
    public void windowsOverMidnightAndDayBoundaries()
    {
        // Friday only, 22:00 to 06:00: the hours after midnight fall on Saturday.
        TimeWindow night = new TimeWindow( new Days.DayList( 0, Weekday.FRIDAY ), false,
                t( 22, 0 ), t( 6, 0 ), false );
        assertTrue( night.isActiveAt( Weekday.FRIDAY, t( 23, 0 ) ) );
        assertTrue( night.isActiveAt( Weekday.SATURDAY, t( 5, 0 ) ) );
        // Saturday's own night is not selected.
        assertFalse( night.isActiveAt( Weekday.SATURDAY, t( 23, 0 ) ) );
        // Friday 05:00 would be the tail of Thursday's night, which is not selected.
        assertFalse( night.isActiveAt( Weekday.FRIDAY, t( 5, 0 ) ) );
        assertFalse( night.isActiveAt( Weekday.FRIDAY, t( 21, 59 ) ) );

        TimeWindow office = new TimeWindow( Days.WORK_DAYS, false, t( 9, 0 ), t( 17, 0 ), false );
        // The end minute is included: 17:00 matches, 17:01 does not.
        assertTrue( office.isActiveAt( Weekday.MONDAY, t( 17, 0 ) ) );
        assertFalse( office.isActiveAt( Weekday.MONDAY, t( 17, 1 ) ) );
        // Sunday is not in WORK_DAYS.
        assertFalse( office.isActiveAt( Weekday.SUNDAY, t( 12, 0 ) ) );
        // With no days or times and both flags true, the window is active even at Sunday midnight.
        assertTrue( new TimeWindow( null, true, null, null, true ).isActiveAt( Weekday.SUNDAY, TimeOfDay.MIDNIGHT ) );
    }
}
