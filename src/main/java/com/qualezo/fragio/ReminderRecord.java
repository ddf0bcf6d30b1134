/*
 * Works out, for a given instant and time zone, whether a reminder is due, completed or
 * highlighted, and when it should notify. Standard reminders use reminderTime, or dailyMinute when
 * repeating daily, minus a lead time. Countdown reminders use targetDate, dailyMinute and
 * intervalDays. Completions are matched by an occurrence key, so a daily reminder's completion
 * only counts for its own local day; undone completions stay in the list but are ignored.
 * displayOrder sorts reminders with the same completionDate logic, so every call should pass one
 * consistent zone.
 */
package com.qualezo.fragio;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class ReminderRecord {
    public enum RepeatRule {
        NEVER("never"),
        DAILY("daily");

        public final String raw;

        RepeatRule(String raw) {
            this.raw = raw;
        }

        /**
         * Any value other than "daily", including null, maps to NEVER. Calling equals on the
         * constant's string keeps a null argument from throwing.
         */
        public static RepeatRule of(String raw) {
            return DAILY.raw.equals(raw) ? DAILY : NEVER;
        }
    }

    public enum Kind {
        STANDARD("standard"),
        COUNTDOWN("countdown");

        public final String raw;

        Kind(String raw) {
            this.raw = raw;
        }

        /**
         * Any value other than "countdown", including null, falls back to STANDARD.
         */
        public static Kind of(String raw) {
            return COUNTDOWN.raw.equals(raw) ? COUNTDOWN : STANDARD;
        }
    }

    public final String id;
    public final long createdAt;
    public String memoryId;
    public String title = "";
    public Long reminderTime;
    public RepeatRule repeatRule = RepeatRule.NEVER;
    /**
     * Minutes since local midnight; 540 is 09:00. dueDate and countdownTime both read it this way.
     */
    public int dailyMinute = 9 * 60;
    /**
     * Subtracted in notificationDate for standard reminders only; countdown notifications ignore
     * it.
     */
    public int notificationLeadMinutes;
    public final List<Completion> completions = new ArrayList<>();
    public Kind kind = Kind.STANDARD;
    public boolean isEnabled = true;
    public LocalDate targetDate;
    /**
     * Divisor for countdown notification days; zero or a negative value turns countdown
     * notifications off.
     */
    public int intervalDays = 1;
    public String messageTemplate = "";

    public ReminderRecord() {
        this(UUID.randomUUID().toString(), System.currentTimeMillis());
    }

    public ReminderRecord(String id, long createdAt) {
        this.id = id;
        this.createdAt = createdAt;
    }

    public static final class Completion {
        public final String id;
        public final String reminderId;
        public final String occurrence;
        public final long completedAt;
        public Long undoneAt;

        /**
         * Takes an explicit id and undone state, so completions can be rebuilt from stored values.
         */
        Completion(String id, String reminderId, String occurrence,
                   long completedAt, Long undoneAt) {
            this.id = id;
            this.reminderId = reminderId;
            this.occurrence = occurrence;
            this.completedAt = completedAt;
            this.undoneAt = undoneAt;
        }

        public Completion(String reminderId, String occurrence, long completedAt) {
            this(UUID.randomUUID().toString(), reminderId, occurrence, completedAt, null);
        }
    }

    /**
     * Counts only completions whose undoneAt is null; undone entries stay in the list as history.
     */
    public int completionCount() {
        int count = 0;
        for (Completion completion : completions) {
            if (completion.undoneAt == null) {
                count++;
            }
        }
        return count;
    }

    // Daily standard reminders are keyed per local day; everything else has a single occurrence.
    public String occurrence(long atMillis, ZoneId zone) {
        if (kind == Kind.STANDARD && repeatRule == RepeatRule.DAILY) {
            return Instant.ofEpochMilli(atMillis).atZone(zone).toLocalDate().toString();
        }
        return "once";
    }

    /**
     * Returns the first completion that is not undone and whose key matches. For a daily standard
     * reminder the key is the local ISO day, so an earlier day's completion does not match. Every
     * other reminder uses "once", so one active completion counts at any time.
     */
    public Completion activeCompletion(long atMillis, ZoneId zone) {
        String key = occurrence(atMillis, zone);
        for (Completion completion : completions) {
            if (completion.occurrence.equals(key) && completion.undoneAt == null) {
                return completion;
            }
        }
        return null;
    }

    // Moment of dailyMinute on the given day, or null when dailyMinute is outside one day.
    private Long countdownTime(LocalDate day, ZoneId zone) {
        // A day has 1440 minutes, so values outside 0 to 1439 have no moment on that day.
        if (dailyMinute < 0 || dailyMinute >= 1440) {
            return null;
        }
        // Adds the minutes to local midnight before applying the zone, so on a daylight-saving
        // change day the zone's rules adjust the result.
        return day.atStartOfDay().plusMinutes(dailyMinute).atZone(zone).toInstant().toEpochMilli();
    }

    public Long countdownTarget(ZoneId zone) {
        if (targetDate == null) {
            return null;
        }
        // Local midnight of the target day. countdownEnd instead gives dailyMinute on that same
        // day.
        return targetDate.atStartOfDay(zone).toInstant().toEpochMilli();
    }

    public Integer countdownDaysLeft(long atMillis, ZoneId zone) {
        if (targetDate == null) {
            return null;
        }
        LocalDate today = Instant.ofEpochMilli(atMillis).atZone(zone).toLocalDate();
        // Negative once the target day has passed. toIntExact throws if the gap does not fit in an
        // int.
        return Math.toIntExact(ChronoUnit.DAYS.between(today, targetDate));
    }

    public Long countdownEnd(ZoneId zone) {
        return targetDate == null ? null : countdownTime(targetDate, zone);
    }

    /**
     * Notifies only on days when the days left are a multiple of intervalDays. For example, with
     * intervalDays 7, 14 days left notifies and 10 days left does not. The target day itself (0
     * left) always qualifies. The result is today's dailyMinute moment.
     */
    private Long countdownNotificationDate(long atMillis, ZoneId zone) {
        if (!isEnabled || intervalDays <= 0) {
            return null;
        }
        Integer days = countdownDaysLeft(atMillis, zone);
        if (days == null || days < 0 || days % intervalDays != 0) {
            return null;
        }
        return countdownTime(Instant.ofEpochMilli(atMillis).atZone(zone).toLocalDate(), zone);
    }

    public boolean countdownHasEnded(long atMillis, ZoneId zone) {
        if (kind != Kind.COUNTDOWN) {
            return false;
        }
        Long end = countdownEnd(zone);
        // A null end, from no target date or an out-of-range dailyMinute, means the countdown
        // never ends.
        return end != null && atMillis >= end;
    }

    /**
     * An active completion's time wins. Otherwise an ended countdown counts as completed at its
     * end moment.
     */
    private Long completionDate(long atMillis, ZoneId zone) {
        Completion active = activeCompletion(atMillis, zone);
        if (active != null) {
            return active.completedAt;
        }
        return countdownHasEnded(atMillis, zone) ? countdownEnd(zone) : null;
    }

    public boolean isCompleted(long atMillis, ZoneId zone) {
        return completionDate(atMillis, zone) != null;
    }

    /**
     * A countdown is due only on its target day, and only while enabled. A one-off reminder is due
     * on reminderTime's day. A daily reminder is due on every day from its creation day onward.
     */
    public boolean isDue(long atMillis, ZoneId zone) {
        LocalDate current = Instant.ofEpochMilli(atMillis).atZone(zone).toLocalDate();
        if (kind == Kind.COUNTDOWN) {
            if (!isEnabled) {
                return false;
            }
            Long target = countdownTarget(zone);
            return target != null && Instant.ofEpochMilli(target).atZone(zone).toLocalDate().equals(current);
        }
        if (repeatRule == RepeatRule.NEVER) {
            if (reminderTime == null) {
                return false;
            }
            return Instant.ofEpochMilli(reminderTime).atZone(zone).toLocalDate().equals(current);
        }
        LocalDate start = Instant.ofEpochMilli(createdAt).atZone(zone).toLocalDate();
        return !current.isBefore(start);
    }

    public Long dueDate(long atMillis, ZoneId zone) {
        if (kind == Kind.COUNTDOWN) {
            return countdownEnd(zone);
        }
        // A daily reminder still needs reminderTime set, even though its due moment comes from
        // dailyMinute.
        if (reminderTime == null) {
            return null;
        }
        if (repeatRule != RepeatRule.DAILY) {
            return reminderTime;
        }
        LocalDate today = Instant.ofEpochMilli(atMillis).atZone(zone).toLocalDate();
        LocalDateTime next = today.atStartOfDay().plusMinutes(dailyMinute);
        long candidate = next
                .atZone(zone)
                .toInstant()
                .toEpochMilli();
        // Uses today's dailyMinute if it has not passed, otherwise tomorrow's. With dailyMinute
        // 540, at 08:00 the result is 09:00 today, and at 10:00 it is 09:00 tomorrow.
        return candidate >= atMillis ? candidate : today.plusDays(1)
                .atStartOfDay()
                .plusMinutes(dailyMinute)
                .atZone(zone)
                .toInstant()
                .toEpochMilli();
    }

    public Long notificationDate(long atMillis, ZoneId zone) {
        if (kind == Kind.COUNTDOWN) {
            return countdownNotificationDate(atMillis, zone);
        }
        Long due = dueDate(atMillis, zone);
        // The long literal keeps the multiplication from overflowing int. A lead of 15 gives
        // 900000 ms earlier.
        return due == null ? null : due - notificationLeadMinutes * 60_000L;
    }

    /**
     * Highlights from the notification moment onward until the reminder is completed or disabled.
     */
    public boolean shouldHighlight(long atMillis, ZoneId zone) {
        if (!isEnabled || isCompleted(atMillis, zone)) {
            return false;
        }
        Long notification = notificationDate(atMillis, zone);
        return notification != null && atMillis >= notification;
    }

    // Open reminders first by creation, then completed ones by completion time; ties fall back to id.
    public static List<ReminderRecord> displayOrder(List<ReminderRecord> reminders, long now, ZoneId zone) {
        List<ReminderRecord> sorted = new ArrayList<>(reminders);
        // Computes completionDate on every comparison, so the single shared now keeps results
        // consistent throughout the sort.
        sorted.sort((lhs, rhs) -> {
            Long lhsCompleted = lhs.completionDate(now, zone);
            Long rhsCompleted = rhs.completionDate(now, zone);
            if (lhsCompleted == null && rhsCompleted == null) {
                if (lhs.createdAt != rhs.createdAt) {
                    return Long.compare(lhs.createdAt, rhs.createdAt);
                }
                return lhs.id.compareTo(rhs.id);
            }
            // A mix of open and completed reminders puts the open one first.
            if (lhsCompleted == null) return -1;
            if (rhsCompleted == null) return 1;
            if (lhsCompleted.equals(rhsCompleted)) return lhs.id.compareTo(rhs.id);
            return Long.compare(lhsCompleted, rhsCompleted);
        });
        return sorted;
    }

    public static LocalDate parseTargetDate(String value) {
        // Accepts only 10-character ISO yyyy-MM-dd text. Any parse failure returns null instead of
        // throwing.
        if (value == null || value.length() != 10) return null;
        try {
            return LocalDate.parse(value);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Writes the ISO form that parseTargetDate reads back.
     */
    public String storedTargetDate() {
        return targetDate == null ? null : targetDate.toString();
    }
}
