/*
 * Holds presentation helpers with no view dependency: a timestamp format enum with stored ids and
 * menu labels, timestamp formatting, and two small width and visibility rules.
 */
package com.qualezo.fragio;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** View-independent card presentation rules. */
public final class MemoryCardPresentation {
    private MemoryCardPresentation() {}

    public enum TimeFormat {
        /**
         * The id is what gets stored in preferences; the label is the text shown in the menu.
         */
        DATE("date", "YYYY.MM.DD"),
        DATE_TIME("dateTime", "YYYY.MM.DD hh:mm:ss"),
        TIME("time", "hh:mm:ss");

        public final String id;
        public final String label;

        TimeFormat(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public static TimeFormat fromId(String id) {
            for (TimeFormat format : values()) if (format.id.equals(id)) return format;
            // A null or unknown id falls back to DATE.
            return DATE;
        }
    }

    public static String timestamp(LocalDate date, long createTime,
            ZoneId zone, TimeFormat format) {
        // The date part comes from the memory's LocalDate and does not depend on the zone; the
        // clock part comes from createTime in the given zone, as a 24-hour time.
        String stableDate = date.format(DateTimeFormatter.ofPattern("uuuu.MM.dd", Locale.ROOT));
        String clock = Instant.ofEpochMilli(createTime).atZone(zone)
                .format(DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT));
        switch (format) {
            case DATE_TIME: return stableDate + " " + clock;
            case TIME: return clock;
            default: return stableDate;
        }
    }

    public static boolean showDrawer(int commentCount) {
        return commentCount > 0;
    }

    public static int avatarWidth(int avatarCount, int avatarSize, int availableWidth) {
        if (avatarCount <= 0) return 0;
        // Overlapping avatars add half a size each; for example, three 40px avatars give 40 +
        // 2*40/2 = 80. The long arithmetic guards against overflow.
        long width = avatarSize + (long) (avatarCount - 1) * avatarSize / 2L;
        // The cap is at least one avatar wide; for example, with 80 needed but only 60 available,
        // the result is 60.
        return (int) Math.min(Math.max(avatarSize, availableWidth), width);
    }
}
