/*
 * Lays out a year as calendar rows of seven Sunday-first days, built one month at a time, with a
 * count of memories for each day. rows builds the list that weekOf, selectedDate and nearestDay
 * then read. Week numbers are the 1-based positions in that list, so a week that spans two months
 * appears as two rows with different numbers.
 */
package com.qualezo.fragio;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

public final class WeekRulerLogic {
    private WeekRulerLogic() {}

    /**
     * One row of a single month: days outside the month are null, and counts holds the number of
     * memories for each column.
     */
    public static final class Row {
        public final int week;
        public final int month;
        public final LocalDate[] days;
        public final int[] counts = new int[7];

        Row(int week, int month, LocalDate[] days) {
            this.week = week;
            this.month = month;
            this.days = days;
        }

        /**
         * Rows built by rows always hold at least one date, so this throws only for an all-null
         * days array.
         */
        public LocalDate firstDay() {
            for (LocalDate day : days) if (day != null) return day;
            throw new IllegalStateException("empty calendar row");
        }
    }

    public static List<Row> rows(int year, List<MemoryStore.Memory> memories) {
        List<Row> rows = new ArrayList<>();
        for (int month = 1; month <= 12; month += 1) {
            YearMonth ym = YearMonth.of(year, month);
            // Columns start on Sunday.
            int before = ym.atDay(1).getDayOfWeek().getValue() % 7;
            int length = ym.lengthOfMonth();
            // before is the number of blank cells ahead of day 1, because the ISO values Monday 1
            // to Sunday 7 taken mod 7 give Sunday 0 and Saturday 6. Rows step by 7 until they
            // cover before+length cells, so a 31-day month starting on a Wednesday has before 3
            // and rows at 0, 7, 14, 21 and 28, five rows in all.
            for (int first = 0; first < before + length; first += 7) {
                LocalDate[] days = new LocalDate[7];
                for (int column = 0; column < 7; column += 1) {
                    // Converts a cell to its day of the month; cells outside 1..length stay null.
                    int day = first + column - before + 1;
                    if (day >= 1 && day <= length) days[column] = ym.atDay(day);
                }
                Row row = new Row(rows.size() + 1, month, days);
                for (int column = 0; column < 7; column += 1) {
                    if (days[column] == null) continue;
                    // Counts the memories whose date equals the cell's date, scanning every memory
                    // for each cell.
                    for (MemoryStore.Memory memory : memories) if (memory.date.equals(days[column])) row.counts[column] += 1;
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Returns -1 when no row holds the date, for example a date from another year.
     */
    public static int weekOf(List<Row> rows, LocalDate date) {
        for (Row row : rows) for (LocalDate day : row.days) if (date.equals(day)) return row.week;
        return -1;
    }

    /**
     * First clamps the week into the list, then raises it to the birthday's week and lowers it to
     * today's week when each falls in the rows' year, so today wins a conflict. A valid non-empty
     * column picks that day; otherwise the row's first date is used, or today when the column is
     * null and the row is today's week. The result is then kept on or after the birthday and never
     * after today, with today again winning.
     */
    public static LocalDate selectedDate(List<Row> rows, int week, Integer column, LocalDate birthday, LocalDate today) {
        // With no rows there is nothing to pick from, so today is returned.
        if (rows.isEmpty()) return today;
        week = Math.max(1, Math.min(rows.size(), week));
        if (birthday != null && birthday.getYear() == rows.get(0).firstDay().getYear()) week = Math.max(week, weekOf(rows, birthday));
        if (today.getYear() == rows.get(0).firstDay().getYear()) week = Math.min(week, weekOf(rows, today));
        Row row = rows.get(week - 1);
        LocalDate next = column != null && column >= 0 && column < 7 && row.days[column] != null
                ? row.days[column] : row.firstDay();
        if (column == null && today.getYear() == next.getYear() && week == weekOf(rows, today)) next = today;
        if (birthday != null && next.isBefore(birthday)) next = birthday;
        if (next.isAfter(today)) next = today;
        return next;
    }

    /**
     * Searches outward from preferred, clamped to 0..6, checking the earlier column before the
     * later one at each distance. With dates only in columns 3 to 6, preferred 1 gives 3; with
     * dates only at 1 and 5, preferred 3 gives 1. Returns 0 when the row has no dates.
     */
    public static int nearestDay(Row row, int preferred) {
        int start = Math.max(0, Math.min(6, preferred));
        for (int offset = 0; offset < 7; offset += 1) {
            int before = start - offset;
            if (before >= 0 && row.days[before] != null) return before;
            int after = start + offset;
            if (after < 7 && row.days[after] != null) return after;
        }
        return 0;
    }
}
