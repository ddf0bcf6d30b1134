/*
 * Picks one random non-screenshot photo from MediaStore taken within a range of local dates,
 * copies it through PhotoStorage.importUri, and returns the copy's path with the photo's local
 * date. The query streams rows once and chooses by reservoir sampling. Cancellation is checked
 * before the query, on each row and around the import. An empty result throws NoPhotosException,
 * and PreparedPhoto.discard deletes the copy.
 */
package com.qualezo.fragio;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Random;

public final class FlashbackPhotoService {
    private FlashbackPhotoService() {}

    public static PreparedPhoto prepare(Context context, LocalDate start, LocalDate end,
                                 CancellationSignal cancellationSignal) throws IOException {
        ZoneId zone = ZoneId.systemDefault();
        long startMillis = start.atStartOfDay(zone).toInstant().toEpochMilli();
        // End is exclusive at the following midnight, so the whole end date is included; both
        // bounds use the default time zone.
        long endMillis = end.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        // Choose uniformly while streaming. This keeps memory bounded even in
        // large camera collections without biasing toward newer photos.
        Uri selected = null;
        long selectedDateTaken = 0;
        int eligible = 0;
        Random random = new Random();
        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };
        cancellationSignal.throwIfCanceled();
        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Images.Media.DATE_TAKEN + ">=? AND "
                        + MediaStore.Images.Media.DATE_TAKEN + "<?",
                new String[]{Long.toString(startMillis), Long.toString(endMillis)},
                null,
                cancellationSignal)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    cancellationSignal.throwIfCanceled();
                    long dateTaken = cursor.getLong(1);
                    // Rows with a null or zero DATE_TAKEN are skipped.
                    if (cursor.isNull(1) || dateTaken == 0) continue;
                    if (FlashbackPhotoPolicy.isScreenshot(
                            cursor.getString(2), cursor.getString(3))) {
                        continue;
                    }
                    eligible++;
                    // Reservoir sampling of one gives a uniform choice without
                    // materializing the complete MediaStore result set.
                    if (random.nextInt(eligible) == 0) {
                        selected = ContentUris.withAppendedId(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                cursor.getLong(0)
                        );
                        selectedDateTaken = dateTaken;
                    }
                }
            }
        }
        // A distinct IOException subtype, so callers can tell an empty range from a failed read.
        if (selected == null) throw new NoPhotosException();
        cancellationSignal.throwIfCanceled();
        String path = PhotoStorage.importUri(context, selected);
        // If cancellation arrives during the import, the copy is deleted before the throw.
        if (cancellationSignal.isCanceled()) {
            new File(path).delete();
            cancellationSignal.throwIfCanceled();
        }
        // Uses the same zone as the query bounds, so the date falls between start and end.
        LocalDate actual = Instant.ofEpochMilli(selectedDateTaken).atZone(zone).toLocalDate();
        return new PreparedPhoto(actual, path);
    }

    public static final class PreparedPhoto {
        public final LocalDate date;
        public final String path;

        PreparedPhoto(LocalDate date, String path) {
            this.date = date;
            this.path = path;
        }

        public void discard() {
            // Deletes the imported copy at path.
            new File(path).delete();
        }
    }

    public static final class NoPhotosException extends IOException {}
}
