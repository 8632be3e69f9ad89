/*
 * Drives the clock controls and reads their effect from the clock text. The set-time button opens
 * a date dialog and then a time dialog. The step buttons move the shown day, the now button
 * returns to today, and the pause toggle runs the clock forward, stops it, then runs it backward.
 * The text is parsed with the same medium date, short time format, while clockDay and day compare
 * only the part before the first comma, such as "Jun 21" from "Jun 21, 2020". The set-time test
 * changes the default time zone and puts it back in a finally block so later tests are unaffected.
 */
package com.evbetix.yinyangapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ClockJobsTest extends AppHarness {

    /**
     * The formatter's zone is fixed when it is made, so a test that changes the default zone must
     * set it here as well.
     */
    private final DateFormat shown = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    private Date clockDate() throws Exception {
        // parse reads from the start of the string, so leading space must go; text after the date
        // is ignored.
        return shown.parse(((TextView) activity.findViewById(R.id.clockTextView)).getText().toString().trim());
    }

    private String clockDay() {
        return ((TextView) activity.findViewById(R.id.clockTextView)).getText().toString().split(",")[0].trim();
    }

    private static String day(Calendar cal) {
        // Gives the same day-and-month slice as clockDay, for comparing against an expected
        // Calendar.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(cal.getTime()).split(",")[0];
    }

    /**
     * West of the clock's zone, where its day starts in the local afternoon.
     */
    @Test
    public void setTimePicksDateThenTime() throws Exception {
        TimeZone machine = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        // The formatter was built under the machine's zone and would print a different hour
        // without this.
        shown.setTimeZone(TimeZone.getDefault());
        try {
            setTimePicksDateThenTimeHere();
        } finally {
            TimeZone.setDefault(machine);
        }
    }

    private void setTimePicksDateThenTimeHere() throws Exception {
        start(true);
        click(R.id.setTimeButton);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2020, Calendar.JUNE, 21);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the clock redraw before its text is read.
        idleFrames();
        // Once a date is picked, the clock shows that day at local midnight; seconds are not
        // shown, so the milliseconds left in the Calendar by set don't matter.
        Calendar midnight = Calendar.getInstance();
        midnight.set(2020, Calendar.JUNE, 21, 0, 0, 0);
        assertTrue(((TextView) activity.findViewById(R.id.clockTextView)).getText().toString().contains(shown.format(midnight.getTime())));
        TimePickerDialog time = null;
        // The time dialog is searched for among all shown dialogs, keeping the last
        // TimePickerDialog found.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof TimePickerDialog) time = (TimePickerDialog) dialog;
        }
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Calendar picked = Calendar.getInstance();
        picked.set(2020, Calendar.JUNE, 21, 10, 30, 0);
        idleUntil(() -> ((TextView) activity.findViewById(R.id.clockTextView)).getText().toString().contains(shown.format(picked.getTime())));

        // Clearing the dialogs means the check below sees only what the click on the clock text
        // opens.
        ShadowDialog.reset();
        activity.findViewById(R.id.clockTextView).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
    }

    @Test
    public void stepButtonsAndNowMoveTheClock() throws Exception {
        start(true);
        // expected follows the same steps: +1, +30, -1 and -60 days, a net 30 days back from now.
        Calendar expected = Calendar.getInstance();
        click(R.id.plus24HButton);
        expected.add(Calendar.DAY_OF_YEAR, 1);
        idleUntil(() -> clockDay().equals(day(expected)));
        click(R.id.plus30DButton);
        expected.add(Calendar.DAY_OF_YEAR, 30);
        idleUntil(() -> clockDay().equals(day(expected)));
        click(R.id.minus24HButton);
        expected.add(Calendar.DAY_OF_YEAR, -1);
        idleUntil(() -> clockDay().equals(day(expected)));
        click(R.id.minus30DButton);
        click(R.id.minus30DButton);
        expected.add(Calendar.DAY_OF_YEAR, -60);
        idleUntil(() -> clockDay().equals(day(expected)));

        click(R.id.nowButton);
        idleUntil(() -> clockDay().equals(day(Calendar.getInstance())));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Set to "));
    }

    @Test
    public void pauseToggleRunsForwardsStopsThenRunsBackwards() throws Exception {
        start(true);
        ToggleButton pause = activity.findViewById(R.id.pauseToggleButton);
        Date before = clockDate();
        click(R.id.pauseToggleButton);
        // The first press runs the clock forward, shown as FFWD.
        assertEquals("FFWD", pause.getText().toString());
        idleUntil(() -> {
            try {
                // More than an hour, 3600000 ms, ahead of the reading before the press; text that
                // does not parse just counts as not yet.
                return clockDate().getTime() > before.getTime() + 3600000;
            } catch (Exception e) {
                return false;
            }
        });
        click(R.id.pauseToggleButton);
        // Frames are run before and after the reading, and the clock must not move between them
        // while stopped.
        idleFrames();
        Date stopped = clockDate();
        idleFrames();
        assertEquals(stopped, clockDate());
        click(R.id.pauseToggleButton);
        // The third press runs the clock backward, shown as REW.
        assertEquals("REW", pause.getText().toString());
        idleUntil(() -> {
            try {
                return clockDate().getTime() < stopped.getTime() - 3600000;
            } catch (Exception e) {
                return false;
            }
        });
        assertFalse(clockDate().after(stopped));
    }
}
