/*
 * Runs the flashback job end to end under Robolectric. MediaStore queries go to the Photos
 * provider, and each row's bytes come from a blank PNG file. start builds the profile, writes the
 * files, installs the provider, optionally grants READ_MEDIA_IMAGES and picks the flashback item
 * from the top bar's menu. Each test then reads what was stored through saved(year) and checks the
 * overlay dialog, the toast and the timeline. The three cases are a photo found, no photo in
 * range, and permission refused.
 */
package com.qualezo.fragio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import javax.imageio.ImageIO;

/** J19: the flashback started from the top bar's menu, with MediaStore answered by a test provider. */
@RunWith(RobolectricTestRunner.class)
public class FlashbackJobTest {
    /**
     * Date of the camera photo; the success test expects the one saved memory to carry exactly
     * this date.
     */
    private static final LocalDate TAKEN = LocalDate.of(2021, 6, 15);

    /**
     * MediaStore's images (id, date taken, name, album). Their bytes come from PNG files registered
     * with the resolver: a provider's ParcelFileDescriptor can't be closed here (Robolectric needs
     * java.io opened to it on Java 17).
     */
    public static final class Photos extends ContentProvider {
        /**
         * Only row 1 is ever expected to become a memory. The other rows sit in 2022 and 2019, and
         * the tests check that nothing is saved in 2021, 2022 or the current year when row 1 is
         * hidden.
         */
        static final Object[][] ROWS = {
                {1L, millis(TAKEN), "IMG_0001.png", "Camera"},
                {2L, millis(LocalDate.of(2022, 2, 2)), "Screenshot_20220202.png", "Screenshots"},
                {3L, millis(LocalDate.of(2019, 5, 5)), "IMG_0003.png", "Camera"},
        };
        /**
         * Static because the provider is created from its class by Robolectric; start sets it
         * before setupContentProvider so the next query sees it.
         */
        static boolean withCameraPhoto;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The selection is DATE_TAKEN >= args[0] AND DATE_TAKEN < args[1].
            for (Object[] row : ROWS) {
                long taken = (Long) row[1];
                // Half-open range on epoch millis passed as strings. A row taken exactly at
                // args[1] is skipped, one at args[0] is kept.
                if (taken < Long.parseLong(args[0]) || taken >= Long.parseLong(args[1])) continue;
                // Hiding row 1 leaves the 2021 range empty, which drives the no-photos path.
                if (row[0].equals(1L) && !withCameraPhoto) continue;
                // MatrixCursor's RowBuilder.add by column name ignores columns missing from the
                // projection, so any projection the job asks for works.
                cursor.newRow().add(MediaStore.Images.Media._ID, row[0]).add(MediaStore.Images.Media.DATE_TAKEN, taken)
                        .add(MediaStore.Images.Media.DISPLAY_NAME, row[2])
                        .add(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, row[3]);
            }
            return cursor;
        }

        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static long millis(LocalDate date) {
        // Noon local time puts the instant well inside the day, so turning it back into a local
        // date gives the same day.
        return date.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** A profile born in 2020, the MediaStore photos as real PNG files, and the app started. */
    private FragioActivity start(boolean withCameraPhoto, boolean granted) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Empty name, born 2020-01-01.
        ActivityDriver.profile("", LocalDate.of(2020, 1, 1));
        for (Object[] row : Photos.ROWS) {
            File file = new File(app.getCacheDir(), row[2].toString());
            // A 40×30 blank RGB image, named after the row's display name, gives the job real
            // decodable bytes.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, (Long) row[0]);
            // The supplier opens a fresh stream on each read. A missing file becomes an
            // AssertionError so the test fails at that point.
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException exception) {
                    throw new AssertionError(exception);
                }
            });
        }
        Photos.withCameraPhoto = withCameraPhoto;
        // Registered under MediaStore.AUTHORITY so the resolver's MediaStore queries reach Photos.
        Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
        // Without the grant the activity asks for the permission instead, which
        // refusedPermissionStartsNothing relies on.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        FragioActivity activity = ActivityDriver.start().get();
        // Opens the top bar's overflow and chooses the flashback item, which starts the job.
        ActivityDriver.tap(activity, activity.getString(R.string.entity_more));
        ActivityDriver.choose(activity, activity.getString(R.string.flashback_menu));
        return activity;
    }

    /**
     * Opens a separate store for each read and closes it in finally, even when list throws.
     */
    private static List<MemoryStore.Memory> saved(int year) {
        MemoryStore store = new MemoryStore(RuntimeEnvironment.getApplication());
        try {
            return store.list(year);
        } finally {
            store.close();
        }
    }

    @Test
    public void aPhotoBecomesAMemoryAndTheTimelineGoesToIt() throws Exception {
        FragioActivity activity = start(true, true);
        // The overlay is up right after the menu choice, before any waiting.
        assertTrue(ShadowDialog.getLatestDialog() instanceof FlashbackOverlay);
        // One second of looper time lets the job finish, after which the overlay is dismissed.
        ActivityDriver.waitFor(activity, Duration.ofSeconds(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        List<MemoryStore.Memory> memories = saved(2021);
        assertEquals(1, memories.size());
        assertEquals(TAKEN, memories.get(0).date);
        assertEquals(1, memories.get(0).photos.size());
        List<String> texts = ActivityDriver.texts(ActivityDriver.root(activity));
        // The message prints every text on screen so a failure shows what the timeline held.
        assertTrue(texts.toString(), texts.contains("2021") && texts.contains(TAKEN.toString()));
        assertEquals(1, ActivityDriver.all(ActivityDriver.root(activity), MemoryPhotoStackView.class).size());
        // Success shows no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoPhotosItSaysSoAndAddsNothing() throws Exception {
        FragioActivity activity = start(false, true);
        ActivityDriver.waitFor(activity, Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.flashback_no_photos), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Checks the camera photo's year, the screenshot's year and the current year.
        assertTrue(saved(2021).isEmpty() && saved(2022).isEmpty() && saved(LocalDate.now().getYear()).isEmpty());
        assertTrue(ActivityDriver.texts(ActivityDriver.root(activity)).contains(activity.getString(R.string.empty_timeline_year)));
    }

    @Test
    public void refusedPermissionStartsNothing() throws Exception {
        FragioActivity activity = start(true, false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);
        // Answers the activity's own request code with a denial, as the system would after the
        // dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        ActivityDriver.waitFor(activity, Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.flashback_permission_required), ShadowToast.getTextOfLatestToast());
        // No overlay was ever created, not even a dismissed one.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(saved(2021).isEmpty());
    }
}
