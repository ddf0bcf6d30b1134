/*
 * Checks ReminderRecord's date rules with every instant built in a fixed Tokyo zone, so occurrence
 * keys, due days and countdown day counts follow that zone's local calendar. Completions are
 * matched to the occurrence key of the instant asked about, and undone ones stop counting. Due,
 * notification and highlight moments come from reminderTime, dailyMinute, lead minutes, or a
 * countdown's target and interval. The last two tests cover display ordering and the strict ISO
 * form of stored target dates.
 */
package com.qualezo.fragio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ReminderRecordTest {
    private static final ZoneId ZONE = ZoneId.of("Asia/Tokyo");

    /**
     * Turns a Tokyo wall-clock time into epoch milliseconds; Tokyo keeps UTC+9 all year, so each
     * local time names exactly one instant.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        return LocalDateTime.of(year, month, day, hour, minute).atZone(ZONE).toInstant().toEpochMilli();
    }

    private static ReminderRecord reminder(String id, long created) {
        return new ReminderRecord(id, created);
    }

    @Test
    public void occurrenceAndCompletionFollowTheLocalDayOfDailyReminders() {
        ReminderRecord daily = reminder("d", at(2024, 5, 1, 8, 0));
        daily.repeatRule = ReminderRecord.RepeatRule.DAILY;
        // 23:30 UTC on May 1 is already May 2 in Tokyo.
        long lateUtc = LocalDateTime.of(2024, 5, 1, 23, 30).atZone(ZoneId.of("UTC")).toInstant().toEpochMilli();
        assertEquals("2024-05-02", daily.occurrence(lateUtc, ZONE));
        daily.completions.add(new ReminderRecord.Completion("d", "2024-05-02", lateUtc));
        ReminderRecord.Completion undone = new ReminderRecord.Completion("d", "2024-05-03", lateUtc);
        // An undone completion keeps its record but no longer counts, so the next day stays open
        // and completionCount sees only one.
        undone.undoneAt = lateUtc + 1;
        daily.completions.add(undone);
        assertTrue(daily.isCompleted(at(2024, 5, 2, 20, 0), ZONE));
        assertFalse(daily.isCompleted(at(2024, 5, 3, 9, 0), ZONE));
        assertEquals(1, daily.completionCount());

        ReminderRecord once = reminder("o", 0);
        // Without a repeat rule the key is the fixed "once", so one completion covers every later
        // instant, years on included.
        assertEquals("once", once.occurrence(lateUtc, ZONE));
        once.completions.add(new ReminderRecord.Completion("o", "once", 5));
        assertTrue(once.isCompleted(at(2030, 1, 1, 0, 0), ZONE));
        ReminderRecord dailyCountdown = reminder("c", 0);
        dailyCountdown.kind = ReminderRecord.Kind.COUNTDOWN;
        dailyCountdown.repeatRule = ReminderRecord.RepeatRule.DAILY;
        // The countdown kind wins over the daily rule and still yields the single key.
        assertEquals("once", dailyCountdown.occurrence(lateUtc, ZONE));

        // Unknown or null stored names fall back to NEVER and STANDARD rather than throwing.
        assertEquals(ReminderRecord.RepeatRule.NEVER, ReminderRecord.RepeatRule.of("weekly"));
        assertEquals(ReminderRecord.Kind.STANDARD, ReminderRecord.Kind.of(null));
    }

    @Test
    public void dueRulesPerKindAndRepeat() {
        ReminderRecord once = reminder("o", at(2024, 5, 1, 8, 0));
        assertFalse(once.isDue(at(2024, 5, 1, 9, 0), ZONE));
        assertNull(once.dueDate(at(2024, 5, 1, 9, 0), ZONE));
        once.reminderTime = at(2024, 5, 3, 18, 0);
        once.notificationLeadMinutes = 15;
        // A one-off reminder is due on the whole local day of its reminderTime, from 00:05 on, but
        // not on the following day.
        assertTrue(once.isDue(at(2024, 5, 3, 0, 5), ZONE));
        assertFalse(once.isDue(at(2024, 5, 4, 0, 5), ZONE));
        assertEquals(once.reminderTime, once.dueDate(at(2024, 5, 1, 0, 0), ZONE));
        // Fifteen lead minutes are 15 × 60,000 = 900,000 ms, and highlighting begins at that
        // moment, 17:45, not a minute earlier.
        assertEquals(Long.valueOf(once.reminderTime - 900_000L), once.notificationDate(at(2024, 5, 1, 0, 0), ZONE));
        assertFalse(once.shouldHighlight(at(2024, 5, 3, 17, 44), ZONE));
        assertTrue(once.shouldHighlight(at(2024, 5, 3, 17, 45), ZONE));

        ReminderRecord daily = reminder("d", at(2024, 5, 2, 12, 0));
        daily.repeatRule = ReminderRecord.RepeatRule.DAILY;
        daily.dailyMinute = 540;
        assertNull(daily.dueDate(at(2024, 5, 2, 8, 0), ZONE));
        daily.reminderTime = 0L;
        // Being due starts on the local day of creation, even at midnight before the 12:00
        // creation time, and not the day before.
        assertFalse(daily.isDue(at(2024, 5, 1, 23, 0), ZONE));
        assertTrue(daily.isDue(at(2024, 5, 2, 0, 0), ZONE));
        // Minute 540 is 09:00: at exactly 09:00 the due date is that day, and at 10:00 it moves to
        // the next day's 09:00.
        assertEquals(Long.valueOf(at(2024, 5, 3, 9, 0)), daily.dueDate(at(2024, 5, 3, 9, 0), ZONE));
        assertEquals(Long.valueOf(at(2024, 5, 4, 9, 0)), daily.dueDate(at(2024, 5, 3, 10, 0), ZONE));
        daily.completions.add(new ReminderRecord.Completion("d", "2024-05-03", at(2024, 5, 3, 9, 5)));
        assertFalse(daily.shouldHighlight(at(2024, 5, 3, 9, 10), ZONE));
        daily.isEnabled = false;
        assertFalse(daily.shouldHighlight(at(2024, 5, 4, 9, 0), ZONE));
    }

    @Test
    public void countdownTargetsEndsAndNotifiesOnIntervalDays() {
        ReminderRecord countdown = reminder("c", 0);
        countdown.kind = ReminderRecord.Kind.COUNTDOWN;
        assertNull(countdown.countdownDaysLeft(0, ZONE));
        assertFalse(countdown.isDue(0, ZONE));
        countdown.targetDate = LocalDate.of(2024, 6, 10);
        // Minute 450 is 07:30; the notifications below fall on days with 6 or 0 days left, but not
        // with 5, nor at −3 after the target.
        countdown.dailyMinute = 450;
        countdown.intervalDays = 3;
        assertEquals(Long.valueOf(at(2024, 6, 10, 0, 0)), countdown.countdownTarget(ZONE));
        assertEquals(Long.valueOf(at(2024, 6, 10, 7, 30)), countdown.dueDate(0, ZONE));
        // Days left counts local calendar days: from 23:00 on the 4th only about five days and an
        // hour remain, yet the answer is 6.
        assertEquals(Integer.valueOf(6), countdown.countdownDaysLeft(at(2024, 6, 4, 23, 0), ZONE));
        assertEquals(Integer.valueOf(-1), countdown.countdownDaysLeft(at(2024, 6, 11, 1, 0), ZONE));
        assertEquals(Long.valueOf(at(2024, 6, 4, 7, 30)), countdown.notificationDate(at(2024, 6, 4, 1, 0), ZONE));
        assertNull(countdown.notificationDate(at(2024, 6, 5, 1, 0), ZONE));
        assertEquals(Long.valueOf(at(2024, 6, 10, 7, 30)), countdown.notificationDate(at(2024, 6, 10, 1, 0), ZONE));
        assertNull(countdown.notificationDate(at(2024, 6, 13, 1, 0), ZONE));
        assertTrue(countdown.isDue(at(2024, 6, 10, 23, 59), ZONE));
        assertFalse(countdown.isDue(at(2024, 6, 9, 23, 59), ZONE));
        // The countdown completes by itself at its end moment, target day plus 07:30, with no
        // completion record; at 07:29 it is still open.
        assertFalse(countdown.isCompleted(at(2024, 6, 10, 7, 29), ZONE));
        assertTrue(countdown.countdownHasEnded(at(2024, 6, 10, 7, 30), ZONE));
        assertTrue(countdown.isCompleted(at(2024, 6, 10, 7, 30), ZONE));
        countdown.isEnabled = false;
        assertFalse(countdown.isDue(at(2024, 6, 10, 12, 0), ZONE));
        assertNull(countdown.notificationDate(at(2024, 6, 4, 1, 0), ZONE));
        // Minute 1440 is a whole day, past the last minute 1439, and yields no end moment.
        countdown.dailyMinute = 1440;
        assertNull(countdown.countdownEnd(ZONE));
    }

    @Test
    public void displayOrderPutsOpenByCreationThenCompletedByCompletionTime() {
        long now = at(2024, 5, 1, 12, 0);
        // b and a share creation time 20, so their order shows how the tie is broken: a before b.
        ReminderRecord openLate = reminder("b", 20), openEarly = reminder("z", 10), openTie = reminder("a", 20);
        ReminderRecord doneLate = reminder("d", 1), doneEarly = reminder("e", 2);
        // Completion times 400 and 500 run opposite to creation times 1 and 2, so the expected
        // order proves completed items sort by completion time.
        doneLate.completions.add(new ReminderRecord.Completion("d", "once", 500));
        doneEarly.completions.add(new ReminderRecord.Completion("e", "once", 400));
        ReminderRecord ended = reminder("f", 3);
        ended.kind = ReminderRecord.Kind.COUNTDOWN;
        ended.targetDate = LocalDate.of(2024, 4, 1);
        ended.dailyMinute = 0;
        List<ReminderRecord> input = Arrays.asList(doneLate, openLate, ended, doneEarly, openTie, openEarly);
        List<ReminderRecord> sorted = ReminderRecord.displayOrder(input, now, ZONE);
        StringBuilder ids = new StringBuilder();
        for (ReminderRecord record : sorted) ids.append(record.id);
        // The ended countdown completed at its end moment (2024-04-01), long after the stored completions.
        assertEquals("zabedf", ids.toString());
        // The input list keeps its order, so displayOrder leaves its argument unsorted.
        assertEquals("d", input.get(0).id);
    }

    @Test
    public void targetDateStorageAcceptsOnlyIsoDays() {
        // Parsing accepts only real, zero-padded yyyy-MM-dd days and returns null, not an
        // exception, for a missing leap day, an unpadded form or null.
        assertEquals(LocalDate.of(2024, 2, 29), ReminderRecord.parseTargetDate("2024-02-29"));
        assertNull(ReminderRecord.parseTargetDate("2023-02-29"));
        assertNull(ReminderRecord.parseTargetDate("2024-2-9"));
        assertNull(ReminderRecord.parseTargetDate(null));
        ReminderRecord record = reminder("r", 0);
        assertNull(record.storedTargetDate());
        record.targetDate = LocalDate.of(2024, 1, 5);
        assertEquals(record.targetDate, ReminderRecord.parseTargetDate(record.storedTargetDate()));
    }
}
